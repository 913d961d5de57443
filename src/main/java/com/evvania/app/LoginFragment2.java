/*
 * Provides the password login page in LoginActivity's pager and a link to Password1Activity. The
 * login button checks the phone, the password and the agreement flag mirrored from LoginCheckOK
 * events. It then calls login with a LoginCallback bound to this fragment.
 */
package com.evvania.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvania.app.base.AbsBaseFragment;
import com.evvania.app.event.LoginCheckOK;
import com.evvania.app.index2.Password1Activity;

import app.picture.core.LoginCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginFragment2 extends AbsBaseFragment implements View.OnClickListener{

    public TextView phoneEdit;
    public EditText passwordEdit;

    /**
     * Mirrors the activity's check box through onLoginCheckOk; starts true.
     */
    public boolean agreed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login2,container,false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginCheckOk(LoginCheckOK event) {
        agreed = event.isCheck();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    public final void initViews(View v){
        phoneEdit =  v.findViewById(R.id.phone_edit);
        // The password is read from the view with id code_edit in fragment_login2.
        passwordEdit = v.findViewById(R.id.code_edit);

        v.findViewById(R.id.password_text).setOnClickListener(this);
        // Checks stop at the first failure: empty phone, then empty password, then agreement not
        // given; the request is queued only when all pass.
        v.findViewById(R.id.login_text).setOnClickListener(view -> {
            String phone = phoneEdit.getText().toString();
            if(TextUtils.isEmpty(phone)){
                showToast("请输入手机号");
                return;
            }
            String password = passwordEdit.getText().toString();
            if(TextUtils.isEmpty(password)){
                showToast("请输入密码");
                return;
            }
            if(!agreed){
                showToast("请先同意用户协议再登录");
                return;
            }
            TsApplication.getInstance().getApi().login(phone,password).enqueue(new LoginCallback(this));
        });
    }

    @Override
    public void onClick(View v) {
        // Only password_text is routed to this listener, so the switch has a single case.
        switch (v.getId()){
            case R.id.password_text:
                openActivity(Password1Activity.class);
                break;
        }
    }
}
