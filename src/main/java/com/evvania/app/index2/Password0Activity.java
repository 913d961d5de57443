/*
 * Change-password form, opened from the account screen when a password exists. It checks the old,
 * new and confirm fields in that order, stops at the first problem with a toast, and only then
 * calls the changePassword API. The screen stays open whatever the outcome.
 */
package com.evvania.app.index2;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.evvania.app.R;
import com.evvania.app.base.BaseViewActivity;
import com.evvania.app.entity.JsonData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Password0Activity extends BaseViewActivity implements View.OnClickListener {

  @Override
  public void initTitleBar() {
    setTitle("修改密码");
    super.initTitleBar();
    findViewById(R.id.post_text).setOnClickListener(this);
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_password0;
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.post_text) {
      submitPassword();
    }
  }

  public final void submitPassword() {
    String oldpass = ((EditText) findViewById(R.id.old_edit))
      .getText()
      .toString();
    String newpass1 = ((EditText) findViewById(R.id.new_edit))
      .getText()
      .toString();
    String newpass2 = ((EditText) findViewById(R.id.new_edit1))
      .getText()
      .toString();
    if (TextUtils.isEmpty(oldpass)) {
      showToast("请输入原密码");
      return;
    }
    if (TextUtils.isEmpty(newpass1)) {
      showToast("请输入新密码");
      return;
    }
    if (TextUtils.isEmpty(newpass2)) {
      showToast("请输入确认密码");
      return;
    }
    // Exact string comparison, so a difference in case or spacing counts as a mismatch.
    if (!newpass1.equals(newpass2)) {
      showToast("新密码和确认密码不一致");
      return;
    }
    changePassword(oldpass, newpass1);
  }

  public final void changePassword(String oldpass, String newpass) {
    getApi().changePassword(oldpass, newpass).enqueue(new Callback<JsonData<Object>>() {
      @Override
      public void onResponse(@NonNull Call<JsonData<Object>> call, @NonNull Response<JsonData<Object>> response) {
        // An HTTP error status shows nothing; a parsed body shows either success or the server's
        // message.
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
        showToast("密码修改失败");
      }
    });
  }
}
