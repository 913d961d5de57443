/*
 * Account management screen. Once its title bar is set up, it fetches the user detail, shows the
 * masked phone and remembers whether a password exists. It marks WeChat, Weibo and QQ as bound
 * when the server returns a nickname for them. Clicks use that state to pick the next screen, or
 * to start a ShareSDK authorization for an unbound platform. That platform's profile is sent to
 * the binding API, and then the detail is loaded again. EventBus registration lasts from onCreate
 * to onDestroy, so a phone saved on another screen updates the row.
 */
package com.evvania.app.index2;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.evvania.app.R;
import com.evvania.app.TsApplication;
import com.evvania.app.base.BaseViewActivity;
import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.UserDetail;
import com.evvania.app.entity.UserList;
import com.evvania.app.event.SaveUserPhoneOK;
import com.evvania.app.event.UserLogoutOK;

import app.picture.util.PhoneUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 账号信息
 */
public class AccInfoActivity extends BaseViewActivity implements View.OnClickListener {

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.pass_text:
        // Both password screens need a phone number, so without one the click only shows a toast
        // and nothing opens.
        if (TextUtils.isEmpty(phone)) {
          showToast("请先设置手机号");
          return;
        }
        // A null or empty password, as loaded from the server, leads to Password4Activity; a
        // stored password leads to Password0Activity, which asks for the old one first.
        Intent intent = new Intent(this,
          TextUtils.isEmpty(password) ? Password4Activity.class : Password0Activity.class);
        startActivity(intent);
        break;
      case R.id.logout_button:
        logout();
        break;
      case R.id.phone_text:
      case R.id.accinfo1:
        // With no phone yet, Phone2Activity opens with no extra; otherwise Phone0Activity gets the
        // current number under the "phone" key.
        Intent phoneIntent = new Intent(this,
          TextUtils.isEmpty(phone) ? Phone2Activity.class : Phone0Activity.class);
        if (!TextUtils.isEmpty(phone)) {
          phoneIntent.putExtra("phone", phone);
        }
        startActivity(phoneIntent);
        break;
      case R.id.weibo_text:
        // Bound rows ignore clicks; these flags are only ever set to true, and only by
        // loadUserDetail.
        if (!weiboBound) {
          authorizePlatform(SinaWeibo.NAME);
        }
        break;
      case R.id.weixin_text:
        if (!weixinBound) {
          authorizePlatform(Wechat.NAME);
        }
        break;
      case R.id.qq_text:
        if (!qqBound) {
          authorizePlatform(QQ.NAME);
        }
        break;
      default:
        break;
    }
  }

  // 手机号码
  public String phone = null;
  // 密码
  public String password = null;

  // 微信绑定
  public boolean weixinBound = false;
  // 微博绑定
  public boolean weiboBound = false;
  // QQ绑定
  public boolean qqBound = false;

  /**
   * Set in initTitleBar; until then it is null, which updatePhoneText checks before writing.
   */
  public TextView phoneText = null;

  @Override
  public void initTitleBar() {
    setTitle("账号管理");
    super.initTitleBar();
    findViewById(R.id.accinfo1).setOnClickListener(this);
    phoneText = findViewById(R.id.phone_text);
    phoneText.setOnClickListener(this);
    findViewById(R.id.pass_text).setOnClickListener(this);
    findViewById(R.id.weixin_text).setOnClickListener(this);
    findViewById(R.id.weibo_text).setOnClickListener(this);
    findViewById(R.id.qq_text).setOnClickListener(this);
    findViewById(R.id.logout_button).setOnClickListener(this);
    // Loading starts only after phoneText is assigned, so a response can write the masked phone
    // into it.
    loadUserDetail();
  }

  public final void loadUserDetail() {
    showLoading();
    Call<JsonData<UserDetail>> call = TsApplication.getInstance()
      .getApiService()
      .getUserDetail();
    call.enqueue(new Callback<JsonData<UserDetail>>() {
      @Override
      public void onResponse(@NonNull Call<JsonData<UserDetail>> call, @NonNull Response<JsonData<UserDetail>> response) {
        hideLoading();
        // All four checks must pass: HTTP success, a body, body-level success and non-null data.
        // If any fails, the screen keeps its current values and shows no message.
        if (response.isSuccessful() && response.body() != null &&
          response.body().isSuccessful() && response.body().getData() != null) {
          UserDetail userDetail = response.body().getData();
          if (userDetail != null && userDetail.getInfo() != null) {
            // An empty mobile leaves the current phone untouched, so a number already received
            // through onSavePhoneOK is not cleared.
            if (!TextUtils.isEmpty(userDetail.getInfo().getUMobile())) {
              phone = userDetail.getInfo().getUMobile();
              updatePhoneText();
            }
            // Stored even when null or empty, because that emptiness is what sends a pass_text
            // click to Password4Activity.
            password = userDetail.getInfo().getUPassword();
            if (userDetail.getList() != null) {
              UserList userList = userDetail.getList();
              // A platform counts as bound only if its entry has a non-empty nickname. The row
              // then shows that nickname in black and hides its arrow (right_arraw3, 4 and 5 for
              // WeChat, Weibo and QQ), and the flag blocks further authorization.
              if (userList.getWX() != null &&
                !TextUtils.isEmpty(userList.getWX().getNickname())) {
                TextView weixinText = findViewById(R.id.weixin_text);
                weixinText.setTextColor(Color.BLACK);
                weixinText.setText(userList.getWX().getNickname());
                findViewById(R.id.right_arraw3).setVisibility(View.GONE);
                weixinBound = true;
              }
              if (userList.getWB() != null &&
                !TextUtils.isEmpty(userList.getWB().getNickname())) {
                TextView weiboText = findViewById(R.id.weibo_text);
                weiboText.setTextColor(Color.BLACK);
                weiboText.setText(userList.getWB().getNickname());
                findViewById(R.id.right_arraw4).setVisibility(View.GONE);
                weiboBound = true;
              }
              if (userList.getQQ() != null &&
                !TextUtils.isEmpty(userList.getQQ().getNickname())) {
                TextView qqText = findViewById(R.id.qq_text);
                qqText.setTextColor(Color.BLACK);
                qqText.setText(userList.getQQ().getNickname());
                findViewById(R.id.right_arraw5).setVisibility(View.GONE);
                qqBound = true;
              }
            }
          }
        }
      }

      @Override
      public void onFailure(@NonNull Call<JsonData<UserDetail>> call, @NonNull Throwable t) {
        hideLoading();
        showToast("数据加载失败");
      }
    });
  }

  /**
   * Writes PhoneUtils.maskPhone of the number; does nothing while the view is unbound or the phone
   * is empty.
   */
  public final void updatePhoneText() {
    if (phoneText != null && !TextUtils.isEmpty(phone)) {
      phoneText.setText(PhoneUtils.maskPhone(phone));
    }
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_accinfo;
  }

  public final void logout() {
    // Any HTTP response, whatever its status, counts as logged out: UserLogoutOK is posted before
    // finishing, and Index2Fragment resets its header on it. A network failure only finishes.
    getApi().userLogout().enqueue(new Callback<JsonData<Object>>() {
      @Override
      public void onResponse(@NonNull Call<JsonData<Object>> call, @NonNull Response<JsonData<Object>> response) {
        EventBus.getDefault().post(new UserLogoutOK());
        finish();
      }

      @Override
      public void onFailure(@NonNull Call<JsonData<Object>> call, @NonNull Throwable t) {
        finish();
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  /**
   * Delivered on the main thread because it touches phoneText. The event's phone replaces the
   * field as it is, and updatePhoneText skips an empty one.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSavePhoneOK(SaveUserPhoneOK saveUserPhoneOK) {
    this.phone = saveUserPhoneOK.getPhone();
    updatePhoneText();
  }

  public final void authorizePlatform(String name) {
    // A platform name that ShareSDK does not return leaves the click with no effect.
    Platform platform = ShareSDK.getPlatform(name);
    if (platform == null) {
      return;
    }
    // Dropping any stored authorization first makes each bind attempt authorize again instead of
    // reusing an earlier account.
    platform.removeAccount(true);
    platform.SSOSetting(false);
    platform.setPlatformActionListener(new PlatformActionListener() {
      @Override
      public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        onPlatformComplete(platform, action, hashMap);
      }

      @Override
      public void onError(Platform platform, int action, Throwable throwable) {
      }

      @Override
      public void onCancel(Platform platform, int action) {
      }
    });
    // Requesting the current user's own profile (null user) starts authorization when needed. A
    // successful result reaches onComplete and is handed to onPlatformComplete.
    platform.showUser(null);
  }

  public void onPlatformComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
    if (action == Platform.ACTION_USER_INFOR) {
      PlatformDb platDB = platform.getDb();   //获取平台数据DB
      // Fields that a platform branch does not fill are sent as empty strings; unionBind is never
      // filled here.
      String openId = "";
      String nickName = "";
      String userIcon = "";
      String userSex = "";
      String unionBind = "";
      String typeAccount = "";
      //通过DB获取各种数据
      if (platform.getName().equals(Wechat.NAME)) {
        // For WeChat, sex is taken from the result map only when it is an Integer, for example 1
        // becomes "1"; any other type leaves it empty.
        openId = platDB.getUserId();
        nickName = platDB.getUserName();
        userIcon = platDB.getUserIcon();
        if (hashMap != null && hashMap.containsKey("sex")) {
          Object gender = hashMap.get("sex");
          if (gender instanceof Integer) {
            userSex = String.valueOf(gender);
          }
        }
        typeAccount = "WX";
      } else if (platform.getName().equals(SinaWeibo.NAME)) {
        // Weibo and QQ read the nickname, gender and icon from the result map using the same keys.
        openId = platDB.getUserId();
        nickName = hashMap.get("nickname").toString();
        userSex = hashMap.get("gender").toString();
        userIcon = hashMap.get("figureurl_qq_2").toString();
        typeAccount = "WB";
      } else if (platform.getName().equals(QQ.NAME)) {
        openId = platDB.getUserId();
        nickName = hashMap.get("nickname").toString();
        userSex = hashMap.get("gender").toString();
        userIcon = hashMap.get("figureurl_qq_2").toString();
        typeAccount = "QQ";
      }
      // The type codes WX, WB and QQ match the UserList entries that loadUserDetail reads back
      // through getWX, getWB and getQQ.
      bindAccount(typeAccount, openId, nickName, userIcon, userSex, unionBind);
    }
  }

  public final void bindAccount(final String typeAccount, String openId, String nickName, String userIcon, String userSex, String unionBind) {
    getApi().userBinding(typeAccount, openId, nickName, userIcon, userSex, unionBind)
      .enqueue(new Callback<JsonData<Object>>() {
        @Override
        public void onResponse(@NonNull Call<JsonData<Object>> call, @NonNull Response<JsonData<Object>> response) {
          // On body-level success the detail is reloaded so the new binding shows; otherwise the
          // server's message is shown. A missing body or a network failure leaves the screen
          // unchanged.
          if (response.body() != null) {
            if (response.body().isSuccessful()) {
              loadUserDetail();
            } else {
              showToast(response.body().getMessage());
            }
          }
        }

        @Override
        public void onFailure(@NonNull Call<JsonData<Object>> call, @NonNull Throwable t) {

        }
      });
  }
}
