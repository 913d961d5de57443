/*
 * First step of password recovery by phone. It checks the number, requests a verification code
 * and, once the server accepts, opens Password2Activity with that number. The activity registers
 * itself with TsApplication under the key "password".
 */
package com.evvania.app.index2;

import android.content.Intent;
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

/**
 * 通过手机号码找回密码－第一步
 */
public class Password1Activity extends BaseViewActivity {

  public EditText phoneEdit = null;
  @Override
  public void initTitleBar() {
    setTitle("通过手机号码找回密码");
    super.initTitleBar();
    TsApplication.getInstance().addActivity("password", this);
    phoneEdit = findViewById(R.id.phone_edit);
    findViewById(R.id.next_text).setOnClickListener(view -> {
      String phone = phoneEdit.getText().toString();
      // Only the length is checked: any 11 characters pass, so 10 digits are refused but 11
      // letters are not.
      if (TextUtils.isEmpty(phone) || phone.length() != 11) {
        showToast("请输入正确的手机号码");
      } else {
        sendVerifyCode(phone);
      }
    });
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_password1;
  }

  public final void sendVerifyCode(String phone) {
    showLoading();
    // The loading indicator is hidden in both callbacks.
    getApi().getUserCode(phone)
      .enqueue(new Callback<JsonData<Object>>() {
        @Override
        public void onResponse(@NonNull Call<JsonData<Object>> call, @NonNull Response<JsonData<Object>> response) {
          hideLoading();
          // Without a body, only the loading indicator goes away.
          if (response.body() != null) {
            if (response.body().isSuccessful()) {
              Intent intent = new Intent(
                Password1Activity.this,
                Password2Activity.class);
              // The number goes to the next step under "phone", and that step opens with a fade
              // instead of the default transition.
              intent.putExtra("phone", phone);
              startActivity(intent);
              overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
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
}
