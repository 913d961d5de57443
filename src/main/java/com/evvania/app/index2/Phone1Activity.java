/*
 * Replaces the account's phone number. It shows the old number masked, enables the code button
 * only while the new number is 11 characters long, sends a verification code to the new number,
 * and submits the number and code to changeMobile. On success it posts a SaveUserPhoneOK event
 * carrying the new number on the default EventBus, finishes the activities registered under
 * "phone", and then finishes itself. getPhoneInput is the shared gate for both buttons: when the
 * length is wrong it shows a toast and returns null.
 */
package com.evvania.app.index2;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evvania.app.R;
import com.evvania.app.TsApplication;
import com.evvania.app.base.BaseViewActivity;
import com.evvania.app.entity.JsonData;
import com.evvania.app.event.SaveUserPhoneOK;

import app.picture.util.PhoneUtils;
import app.picture.timer.VerifyCodeTimer;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Phone1Activity extends BaseViewActivity {
    public TextView codeButton;
    public EditText codeEdit;
    public EditText phoneEdit;
    /**
     * This is taken from the "phone" extra and is used only for the masked display.
     */
    public String originalPhone = ""; // 原手机号


    @Override
    public void initView() {
        setTitle("更换手机号");
        super.initView();
        originalPhone = getIntent().getStringExtra("phone");
        bindViews();
    }

    
    /**
     * 获取手机号码输入，并校验格式
     * @return 有效的手机号码，如果格式不正确返回null
     */
    public final String getPhoneInput() {
        String phone = phoneEdit.getText().toString();
        // Only the length is checked, so any 11-character string is returned, digits or not; an
        // entry of 10 characters is rejected.
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            showToast("请输入正确的手机号码");
            return null;
        }
        return phone;
    }
    
    /**
     * 初始化UI和事件监听器
     */
    public final void bindViews() {
        // 初始化UI组件
        TextView oldPhoneText = findViewById(R.id.old_text1);
        String maskedPhone = PhoneUtils.maskPhone(originalPhone);
        oldPhoneText.setText(maskedPhone);
        
        phoneEdit = findViewById(R.id.phone_edit);
        codeEdit = findViewById(R.id.code_edit);
        codeButton = findViewById(R.id.code_text);
        
        // 手机号输入监听
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit, so the button becomes enabled with color1 at exactly
                // 11 characters and disabled with color2 otherwise; until the first edit, the
                // button keeps its layout state.
                boolean isValid = s.toString().length() == 11;
                codeButton.setEnabled(isValid);
                codeButton.setTextColor(getResources().getColor(
                        isValid ? R.color.color1 : R.color.color2));
            }
        });
        
        // 发送验证码按钮点击
        codeButton.setOnClickListener(view -> {
            String phone = getPhoneInput();
            // When getPhoneInput returns null it has already shown its toast, so nothing more is
            // shown here.
            if (!TextUtils.isEmpty(phone)) {
                sendCode(phone);
            }
        });
        
        // 提交按钮点击
        findViewById(R.id.post_text).setOnClickListener(view -> {
            String phone = getPhoneInput();
            if (TextUtils.isEmpty(phone)) {
                return;
            }
            
            // The code is only checked for emptiness; whether a code was actually requested is not
            // tracked.
            String code = codeEdit.getText().toString();
            if (TextUtils.isEmpty(code)) {
                showToast("请先获取验证码");
                return;
            }
            changePhone(phone, code);
        });
    }

    public final void changePhone(String phone, String code) {
        getApi().changeMobile(phone, code).enqueue(new Callback<JsonData<Object>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<Object>> call,
                    @NonNull Response<JsonData<Object>> response) {
                if (response.body() != null) {
                    if (response.body().isSuccessful()) {
                        showToast("手机号码更换成功");
                        
                        // 发布手机号码变更事件
                        EventBus.getDefault().post(new SaveUserPhoneOK(phone));
                        // This closes Phone0Activity, which registered under "phone", so neither
                        // screen still shows the old number.
                        TsApplication.getInstance().finishActivities("phone");
                        Phone1Activity.this.finish();
                    } else {
                        showToast(response.body().getMessage());
                    }
                } else {
                    // Unlike the other callbacks in this file, a null body from a non-2xx reply
                    // still produces a failure toast here.
                    showToast("手机号码更换失败");
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<Object>> call, @NonNull Throwable t) {
                showToast("手机号码更换失败");
            }
        });
    }

    public final void sendCode(String phone) {
        // The countdown starts before the request is made and runs independently of the request's
        // outcome.
        VerifyCodeTimer timeCount = new VerifyCodeTimer(codeButton);//构造倒计时对象
        timeCount.start();//开始计时
        getApi().getUserCode(phone).enqueue(new Callback<JsonData<Object>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<Object>> call,
                                   @NonNull Response<JsonData<Object>> response) {
                if (response.body() != null && response.body().isSuccessful()) {
                    showToast("验证码已发送");
                } else {
                    // With a null body, the fixed failure text is shown in place of a server
                    // message.
                    showToast(response.body() != null ? response.body().getMessage() : "验证码发送失败");
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<Object>> call, @NonNull Throwable t) {
                showToast("验证码发送失败");
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_phone1;
    }
}
