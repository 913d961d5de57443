/*
 * Final step of the phone-based password recovery. It reads the token stored under "tk" by
 * Password2Activity, validates the two password fields locally, and posts the new password with
 * that token. On success it asks the application object to finish every activity registered under
 * "password", and then it finishes itself.
 */
package com.evvania.app.index2;

import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.evvania.app.R;
import com.evvania.app.TsApplication;
import com.evvania.app.base.BaseViewActivity;
import com.evvania.app.entity.JsonData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Password3Activity extends BaseViewActivity {
    /**
     * The empty default is replaced in initView by the "tk" extra, which may be null if that extra
     * is missing.
     */
    public String token = "";

    @Override
    public void initView() {
        setTitle("密码重置");
        super.initView();
        token = getIntent().getStringExtra("tk");
        //提交按钮结果处理
        this.findViewById(R.id.post_text).setOnClickListener(v -> {
            String pwd = ((EditText) this.findViewById(R.id.old_edit)).getText().toString();
            // Six characters is the minimum: a five-character entry is rejected and a
            // six-character one passes.
            if (TextUtils.isEmpty(pwd) || pwd.length() < 6) {
                showToast("请输入6位以上的密码");
                return;
            }
            String pwd2 = ((EditText) this.findViewById(R.id.new_edit)).getText().toString();
            if (TextUtils.isEmpty(pwd2) || pwd2.length() < 6) {
                showToast("请输入6位以上的确认密码");
                return;
            }
            // Equality is compared only after both lengths pass, so a mismatch message never hides
            // a too-short entry.
            if (!pwd.equals(pwd2)) {
                showToast("密码和确认密码不一致");
                return;
            }
            // Only pwd is sent, because it has just been confirmed equal to pwd2.
            submitNewPassword(pwd);
        });
    }

    public final void submitNewPassword(String pwd) {
        showLoading();
        getApi().resetPassword(pwd,token).enqueue(new Callback<JsonData<Object>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<Object>> call, @NonNull Response<JsonData<Object>> response) {
                hideLoading();
                if (response.body() != null) {
                    if (response.body().isSuccessful()) {
                        showToast("密码重置成功");
                        // This closes the earlier recovery screens registered under "password";
                        // this activity never registered itself, so it is finished separately on
                        // the next line.
                        TsApplication.getInstance().finishActivities("password");
                        Password3Activity.this.finish();

                    } else {
                        showToast(response.body().getMessage());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<Object>> call, @NonNull Throwable t) {
                hideLoading();
                showToast("密码重置失败");
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_password3;
    }

}
