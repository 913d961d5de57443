/*
 * Binds a phone number to the account. The user enters a number, requests a code for it, and
 * submits the code. Before either button acts, the number must pass the same 11-character check
 * used in Phone1Activity. Only the code is sent to setMobile, and the number itself is used just
 * for getUserCode. On success the activity finishes without a toast, and it registers with no
 * application group.
 */
package com.evvania.app.index2;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evvania.app.R;
import com.evvania.app.base.BaseViewActivity;
import com.evvania.app.entity.JsonData;

import app.picture.timer.VerifyCodeTimer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Phone2Activity extends BaseViewActivity {
    public EditText phoneEdit;
    public EditText codeEdit;
    /**
     * This view is also passed to VerifyCodeTimer, which drives the resend countdown on it.
     */
    public TextView codeButton;
    
    /**
     * 获取手机号码输入，并校验格式
     * @return 有效的手机号码，如果格式不正确返回null
     */
    public final String getPhoneInput() {
        // Both click handlers call this method, and phoneEdit must already be bound by bindViews.
        String phone = phoneEdit.getText().toString();
        // Any 11-character entry passes; empty, shorter or longer entries show a toast and return
        // null.
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            showToast("请输入正确的手机号码");
            return null;
        }
        return phone;
    }
    
    @Override
    public void initView() {
        setTitle("绑定手机号");
        super.initView();
        bindViews();
    }

    public final void bindViews() {
        // 初始化UI组件
        phoneEdit = this.findViewById(R.id.phone_edit);
        codeEdit = this.findViewById(R.id.code_edit);
        codeButton = this.findViewById(R.id.code_text);
        
        // 发送验证码按钮点击
        codeButton.setOnClickListener(v -> {
            String phone = getPhoneInput();
            if (!TextUtils.isEmpty(phone)) {
                sendCode(phone);
            }
        });
        
        // 提交按钮点击
        this.findViewById(R.id.post_text).setOnClickListener(v -> {
            String phone = getPhoneInput();
            // A null result means getPhoneInput has already shown its toast.
            if (TextUtils.isEmpty(phone)) {
                return;
            }
            
            String code = codeEdit.getText().toString();
            if (TextUtils.isEmpty(code)) {
                showToast("请输入验证码");
                return;
            }
            // Submission still requires a valid-length number in the field, even though only the
            // code is sent.
            bindPhone(code);
        });
    }
    public final void bindPhone(String code) {
        getApi().setMobile(code).enqueue(new Callback<JsonData<Object>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<Object>> call,
                    @NonNull Response<JsonData<Object>> response) {
                if (response.body() != null) {
                    if (response.body().isSuccessful()) {
                        // Success finishes the screen silently, and a null body from a non-2xx
                        // reply shows nothing.
                        Phone2Activity.this.finish();
                    } else {
                        showToast(response.body().getMessage());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<Object>> call, @NonNull Throwable t) {
                showToast("绑定手机号码失败");
            }
        });
    }

    public final void sendCode(String phone) {
        // The timer is started before the request, so it runs whatever the result is.
        VerifyCodeTimer timeCount = new VerifyCodeTimer(codeButton);//构造倒计时对象
        timeCount.start();//开始计时
        getApi().getUserCode(phone).enqueue(new Callback<JsonData<Object>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<Object>> call,
                                   @NonNull Response<JsonData<Object>> response) {
                if (response.body() != null) {
                    if (response.body().isSuccessful()) {
                        showToast("验证码已发送");
                    } else {
                        showToast(response.body().getMessage());
                    }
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
        return R.layout.activity_phone2;
    }
}
