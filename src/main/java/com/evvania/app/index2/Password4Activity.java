/*
 * Sets a password from two fields. The entry must be non-empty, then the confirmation must be
 * non-empty, then the two must be equal; these are checked in that order, and the first failure
 * shows a toast and returns. Unlike the recovery screens, both values are sent to changePassword,
 * no loading indicator is shown, and the screen stays open after success.
 */
package com.evvania.app.index2;

import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.evvania.app.R;
import com.evvania.app.base.BaseViewActivity;
import com.evvania.app.entity.JsonData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Password4Activity extends BaseViewActivity {
    @Override
    public void initView() {
        setTitle("设置密码");
        super.initView();
        //提交按钮结果处理
        this.findViewById(R.id.post_text).setOnClickListener(v -> validateAndSubmit());
    }
    
    public final void validateAndSubmit() {
        // The fields are read fresh from the views on each click and are not cached.
        String newPwd = ((EditText) this.findViewById(R.id.old_edit)).getText().toString();
        String confirmPwd = ((EditText) this.findViewById(R.id.new_edit)).getText().toString();
        
        // No minimum length is enforced here, so a one-character password passes if both fields
        // match.
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入密码");
            return;
        }
        
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        
        if (!newPwd.equals(confirmPwd)) {
            showToast("密码和确认密码不一致");
            return;
        }
        
        // 密码验证通过，提交修改
        submitPasswordChange(newPwd, confirmPwd);
    }

    public final void submitPasswordChange(String newPwd, String confirmPwd) {
        getApi().changePassword(newPwd, confirmPwd).enqueue(new Callback<JsonData<Object>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<Object>> call, @NonNull Response<JsonData<Object>> response) {
                // The HTTP status is also checked, so a non-2xx reply or a null body produces no
                // toast at all.
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().isSuccessful()) {
                        showToast("密码修改成功");
                    } else {
                        showToast(response.body().getMessage());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<Object>> call, @NonNull Throwable t) {
                // Only transport failures reach this callback; server-side rejections are reported
                // through onResponse with the server's message.
                showToast("密码修改失败");
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_password4;
    }
}
