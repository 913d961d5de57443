/*
 * Profile tab header. It shows the user's name and circular avatar, first from UserManager when
 * the view is created and then from the login, profile-update and logout events on EventBus.
 * Tapping the account row, the avatar or the name opens the account or user-info screen when the
 * user is logged in, and the login screen otherwise; settings and feedback open directly.
 * Registration spans onCreate to onDestroy, so events write to whichever views bindViews stored
 * last.
 */
package com.evvania.app.index2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.evvania.app.LoginActivity;
import com.evvania.app.R;
import com.evvania.app.base.AbsBaseFragment;
import com.evvania.app.entity.User;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.event.UserInfoUpdateOK;
import com.evvania.app.event.UserLoginOK;
import com.evvania.app.event.UserLogoutOK;

import app.picture.UserManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Index2Fragment extends AbsBaseFragment implements View.OnClickListener {

  // 头像
  public SimpleDraweeView avatarView = null;
  // 昵称
  public TextView nicknameView = null;
  @Override
  public void onDestroy() {
    // Unregistered before the base teardown, which pairs with the registration in onCreate.
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_index2, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Views must be bound before loadCurrentUser, because updateUserView writes to them.
    bindViews(view);
    loadCurrentUser();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.getDefault().register(this);
  }

  /**
   * 绑定视图事件
   *
   * @param bindView 视图容器
   */
  public final void bindViews(View bindView) {
    bindView.findViewById(R.id.account).setOnClickListener(this);
    bindView.findViewById(R.id.settings).setOnClickListener(this);
    bindView.findViewById(R.id.feedback).setOnClickListener(this);
    avatarView = bindView.findViewById(R.id.avatar);
    nicknameView = bindView.findViewById(R.id.nickname);
    avatarView.setOnClickListener(this);
    nicknameView.setOnClickListener(this);
  }

  /**
   * 加载已经登录的用户数据并渲染视图
   */
  public final void loadCurrentUser() {
    User user = UserManager.getUser();
    // With no stored user, nothing is written to the header here.
    if (user != null) {
      updateUserView(user.getPhone(), user.getNickname(), user.getPhoto());
    }
  }

  @Override
  public void onClick(View v) {
    // Clicks are ignored while the fragment has no activity.
    if (getActivity() == null) {
      return;
    }
    switch (v.getId()) {
      case R.id.account:
        openActivity(UserManager.isLoggedIn() ? AccInfoActivity.class : LoginActivity.class);
        break;
      case R.id.settings:
        openActivity(SettingsActivity.class);
        break;
      case R.id.feedback:
        openActivity(FeedbackActivity.class);
        break;
      case R.id.avatar:
      case R.id.nickname:
        openActivity(UserManager.isLoggedIn() ? UserInfoActivity.class : LoginActivity.class);
        break;
      default:
        break;
    }
  }

  /**
   * The name falls back from nickname to phone to a prompt. An empty nickname with a phone set
   * shows the phone in black; when both are empty, the prompt appears in color1.
   */
  public final void updateUserView(String phone, String nick, String photo) {
    // 更新昵称
    String showName = null;
    if (!TextUtils.isEmpty(nick)) {
      showName = nick;
    } else if (!TextUtils.isEmpty(phone)) {
      showName = phone;
    }
    if (!TextUtils.isEmpty(showName)) {
      nicknameView.setText(showName);
      nicknameView.setTextColor(Color.BLACK);
    } else {
      nicknameView.setText("点击登录");
      nicknameView.setTextColor(getResources().getColor(R.color.color1));
    }
    avatarView.setImageURI(photo);
    // Existing rounding settings are reused so only the circle flag changes; new params are
    // created when none are set, and the circle is applied on every update.
    RoundingParams roundingParams = avatarView.getHierarchy().getRoundingParams();
    if (roundingParams == null) {
      roundingParams = new RoundingParams();
    }
    roundingParams.setRoundAsCircle(true);
    avatarView.getHierarchy().setRoundingParams(roundingParams);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUserUpdateOk(UserInfoUpdateOK updateOK) {
    if (updateOK != null && updateOK.getInfo() != null) {
      UserInfo info = updateOK.getInfo();
      // Profile updates and logins carry the same UserInfo fields (mobile, nickname and photo) and
      // render the same way.
      updateUserView(info.getUMobile(), info.getUNickname(), info.getUPhoto());
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUserLoginOk(UserLoginOK loginOK) {
    if (loginOK != null && loginOK.getInfo() != null) {
      UserInfo info = loginOK.getInfo();
      updateUserView(info.getUMobile(), info.getUNickname(), info.getUPhoto());
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onUserLogoutOk(UserLogoutOK userLogoutOK) {
    // Passing all nulls makes the header show the login prompt.
    updateUserView(null, null, null);
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }
}
