/*
 * Second step of recovering a password by phone. It takes the phone number from the launching
 * Intent, starts the resend countdown on the code button as soon as the screen opens, and lets the
 * user request a new code or submit the typed one. A successful check returns a token, which is
 * passed to Password3Activity under the extra "tk". The activity registers itself with the
 * application object under the key "password", so the reset step can later close this group of
 * screens together.
 */
package com.evvania.app.index2;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evvania.app.R;
import com.evvania.app.TsApplication;
import com.evvania.app.base.BaseViewActivity;
import com.evvania.app.entity.Capture;
import com.evvania.app.entity.JsonData;

import app.picture.timer.VerifyCodeTimer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Password2Activity extends BaseViewActivity {
    public EditText codeEdit;
    public TextView codeText;
    public String phone;
    @Override
    public void initView() {
        setTitle("通过手机号码找回密码");
        super.initView();
        TsApplication.getInstance().addActivity("password", this);
        // This may be null if the launcher omitted the extra; the value is only forwarded
        // unchanged to sendCode.
        phone = getIntent().getStringExtra("phone");
        bindViews();
        // The timer is started on codeText before any code is requested here, and bindViews must
        // run first because the timer is built on that view.
        startCountDown();
    }

    public final void bindViews() {
        // UI组件初始化
        codeEdit = this.findViewById(R.id.code_edit);
        codeText = this.findViewById(R.id.code_text);
        codeText.setOnClickListener(v -> sendCode(phone));
        this.findViewById(R.id.next_text).setOnClickListener(v -> {
            String code = codeEdit.getText().toString();
            // Only emptiness is checked, and no other rule on the code is applied before it is
            // sent.
            if (TextUtils.isEmpty(code)) {
                showToast("请先获取验证码");
            } else {
                verifyCode(code);
            }
        });
    }

    public final void startCountDown() {
        VerifyCodeTimer timeCount = new VerifyCodeTimer(codeText, "重新获取");//构造倒计时对象
        timeCount.start();//开始计时
    }
    public final void sendCode(String phone) {
        // The countdown restarts before the request is made, so it runs whether the send succeeds
        // or fails.
        startCountDown();
        showLoading();
        getApi().getUserCode(phone).enqueue(new Callback<JsonData<Object>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<Object>> call, @NonNull Response<JsonData<Object>> response) {
                hideLoading();
                // A null body, which Retrofit returns for a non-2xx status, only hides the loader
                // and shows no message.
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
                hideLoading();
                showToast("验证码发送失败");
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_password2;
    }

    public final void verifyCode(final String code) {
        showLoading();
        getApi().userCapture(code).enqueue(new Callback<JsonData<Capture>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<Capture>> call, @NonNull Response<JsonData<Capture>> response) {
                hideLoading();
                if (response.body() != null) {
                    if (response.body().isSuccessful()) {
                        Intent intent = new Intent(Password2Activity.this, Password3Activity.class);
                        // The token from the response data is the only state carried to the next
                        // step, where it is sent together with the new password.
                        intent.putExtra("tk", response.body().getData().getTk());
                        startActivity(intent);
                    } else {

                        showToast(response.body().getMessage());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<Capture>> call, @NonNull Throwable t) {
                hideLoading();
                showToast("验证码验证失败");
            }
        });

    }

}
