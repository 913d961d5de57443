/*
 * Provides the SMS-code login page inside LoginActivity's pager. One button requests a code for
 * the entered phone and starts a countdown on itself. The login button checks the phone, the code
 * and the mirrored agreement flag before calling loginBySms. A successful login is posted as
 * UserLoginOK, and LoginActivity handles it by finishing.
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
import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.event.LoginCheckOK;
import com.evvania.app.event.UserLoginOK;

import app.picture.core.UserCodeCallback;
import app.picture.timer.VerifyCodeTimer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment1  extends AbsBaseFragment{

    public TextView phoneEdit;
    public TextView codeText;
    public EditText codeEdit;

    /**
     * Copy of the activity's agreement state, changed only by LoginCheckOK events posted after
     * this fragment registers; starts true like the activity's flag.
     */
    public boolean agreed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so the subscription spans the
        // whole fragment life, across view recreation.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login1,container,false);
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
        codeEdit = v.findViewById(R.id.code_edit);
        codeText = v.findViewById(R.id.code_text);
        // Requesting a code checks only for a non-empty phone, not the agreement flag; the
        // countdown on codeText starts before the request is queued.
        codeText.setOnClickListener(view -> {
            String phone = phoneEdit.getText().toString();
            if(TextUtils.isEmpty(phone)){
                showToast("请输入手机号");
                return;
            }
            new VerifyCodeTimer(codeText).start();
            TsApplication.getInstance().getApi().getUserCode(phone).enqueue(new UserCodeCallback(this));
        });

        v.findViewById(R.id.login_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (phone, then code, then agreement), and each stops at its
                // own toast.
                String phone = phoneEdit.getText().toString();
                if(TextUtils.isEmpty(phone)){
                    showToast("请输入手机号");
                    return;
                }
                String code = codeEdit.getText().toString();
                if(TextUtils.isEmpty(code)){
                    showToast("请输入验证码");
                    return;
                }
                if(!agreed){
                    showToast("请先同意用户协议再登录");
                    return;
                }
                TsApplication.getInstance().getApi().loginBySms(phone,code).enqueue(new Callback<JsonData<UserInfo>>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonData<UserInfo>> call,@NonNull Response<JsonData<UserInfo>> response) {
                        // A null body, as Retrofit gives for an HTTP error, is ignored. A body
                        // reporting failure shows the server message; otherwise its data is posted
                        // as UserLoginOK. Only a network-level failure shows the generic failure
                        // toast.
                        if(response.body()!=null) {
                            if(!response.body().isSuccessful()){
                                showToast(response.body().getMessage());
                                return;
                            }
                            EventBus.getDefault().post(new UserLoginOK(response.body().getData()));
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonData<UserInfo>> call,@NonNull Throwable t) {
                        showToast("登录失败");
                    }
                });
            }
        });
    }
}
