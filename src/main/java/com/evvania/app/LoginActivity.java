/*
 * Hosts the login screen: a two-page pager for the SMS-code and password forms, an agreement check
 * box, and WeChat, QQ and Weibo sign-in through ShareSDK. Third-party sign-in starts in authorize,
 * which either reuses a still-valid stored authorization or asks ShareSDK to authorize and fetch
 * the profile. handleAuthResult then normalizes the profile fields, and loginThird sends them to
 * the userJoint endpoint. The check box state is kept in agreed and broadcast as LoginCheckOK so
 * both form fragments keep their own copy. Any UserLoginOK on the EventBus, whether from this
 * class or a fragment, closes the activity.
 */
package com.evvania.app;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.evvania.app.base.AbsBaseActivity;
import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.event.LoginCheckOK;
import com.evvania.app.event.UserLoginOK;
import com.evvania.app.view.PagerTabStrip;

import app.picture.util.ScreenUtils;
import app.picture.core.widget.LinkSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AbsBaseActivity implements View.OnClickListener {

    /**
     * Gate checked by authorize before any platform work; starts true and is overwritten by the
     * check box listener.
     */
    public boolean agreed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setImmersiveStatusBar(this);
        setContentView(R.layout.activity_login);
        // Registered before initView so the subscription exists before the check box can post
        // anything; unregistered in onDestroy so the bus stops holding this activity.
        EventBus.getDefault().register(this);
        initView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Posted by loginThird here and by the SMS fragment on success; delivered on the main thread,
     * so finish runs on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLoginOk(UserLoginOK event) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.weixin_text:
                authorize(Wechat.NAME);
                break;
            case R.id.qq_text:
                authorize(QQ.NAME);
                break;
            case R.id.weibo_text:
                authorize(SinaWeibo.NAME);
                break;
            case R.id.close_image:
                finish();
                break;
        }
    }

    /**
     * 执行授权,获取用户信息
     *
     * @param type Wechat.NAME ；SinaWeibo.NAME ; QQ.NAME
     */
    public final void authorize(final String type) {
        log( "auth thirdAuthorize " + type);
        if (!agreed) {
            showToast("请先同意用户协议再登录");
            return;
        }
        Platform plat = ShareSDK.getPlatform(type);
        if (plat == null) {
            showToast("平台获取失败");
            return;
        }
        // A still-valid stored authorization with a user id skips the platform UI and logs in from
        // the cached profile, passing gender as stored without the m→1/2 mapping of
        // handleAuthResult; with no id it falls through to a fresh authorization.
        if (plat.isAuthValid()) {
            log("auth thirdAuthorize isAuthValid" + type);
            PlatformDb platDB = plat.getDb();// 获取数平台数据DB
            // 通过DB获取各种数据
            String openId = platDB.getUserId();
            String nickName = platDB.getUserName();
            String gender = platDB.getUserGender();
            String figureurl = platDB.getUserIcon();
            if (openId != null) {
                loginThird(type, openId, nickName, figureurl, gender, "");
                return;
            }
        }
        plat.SSOSetting(false);
        // The listener must be set before showUser, which starts authorization and delivers the
        // profile to onComplete; errors and cancellations are only logged, so the user sees
        // nothing.
        plat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                log("auth thirdAuthorize onComplete1 "  + "" + action);
                StringBuilder stringBuilder = new StringBuilder();
                for (String key : res.keySet()) {
                    stringBuilder.append(key).append(":").append(res.get(key)).append(";");
                }
                log("auth thirdAuthorize onComplete2 "  + stringBuilder.toString());
                handleAuthResult(plat, action, res);
            }

            @Override
            public void onError(Platform plat, int action, Throwable t) {
                log("auth thirdAuthorize onError" + plat);
            }

            @Override
            public void onCancel(Platform plat, int action) {
                log("auth thirdAuthorize onCancel" + plat);
            }
        });
        log("auth thirdAuthorize showUser "+ type);
        plat.showUser(null);// 授权并获取用户信息
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout.
     */
    public final void initView(){
        final ViewPager viewPager = findViewById(R.id.viewpager);
        PagerTabStrip tabs = findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>(2);
        titles.add("验证码登录");
        titles.add("密码登录");
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(),titles);
        viewPager.setAdapter(adapter);
        tabs.setViewPager(viewPager);

        CheckBox loginCheck = findViewById(R.id.login_check);
        // Makes the clickable spans set below respond to taps inside the check box text.
        loginCheck.setMovementMethod(LinkMovementMethod.getInstance());
        // Each toggle updates this flag and posts LoginCheckOK so LoginFragment1 and
        // LoginFragment2 mirror it.
        loginCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            agreed = isChecked;
            EventBus.getDefault().post(new LoginCheckOK(isChecked));
        });
        SpannableStringBuilder builder = new SpannableStringBuilder("登录代表您已同意[天天涂色]用户协议和隐私政策");
        // Offsets are character indices with an exclusive end: 14–18 covers indices 14 to 17 and
        // 19–23 covers 19 to 22, the two four-character agreement titles, so editing the text
        // means recounting them.
        builder.setSpan(new LinkSpan(this,"用户协议","https://app.coloring.example/agreement"),14,18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new LinkSpan(this,"隐私政策","https://app.coloring.example/privacy"),19,23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginCheck.setText(builder);

        findViewById(R.id.weixin_text).setOnClickListener(this);
        findViewById(R.id.qq_text).setOnClickListener(this);
        findViewById(R.id.weibo_text).setOnClickListener(this);
        findViewById(R.id.close_image).setOnClickListener(this);
    }

    /**
     * Only ACTION_USER_INFOR results lead to loginThird. WeChat data comes from the platform DB,
     * with gender "m"→"1" and anything else, null included, →"2". QQ and Weibo take nickname,
     * gender and avatar from the result map. A platform name matching none of the three is still
     * sent, with every field except the name left empty.
     */
    public void handleAuthResult(Platform plat, int action, HashMap<String, Object> res) {
        String openId = "";
        String nickname = "";
        String figureurl = "";
        String gender = "";
        String platformName = plat.getName();
        if (action == Platform.ACTION_USER_INFOR) {
            PlatformDb platDB = plat.getDb();// 获取数平台数据DB
            // 通过DB获取各种数据
            if (platformName.equals(Wechat.NAME)) {
                openId = platDB.getUserId();
                nickname = platDB.getUserName();
                String tempgender = platDB.getUserGender();
                figureurl = platDB.getUserIcon();
                gender = ("m".equals(tempgender)) ? "1" : "2";
            } else if (platformName.equals(QQ.NAME)) {
                openId = platDB.getUserId();
                nickname = res.get("nickname").toString();
                gender = res.get("gender").toString();
                figureurl = res.get("figureurl_qq_2").toString();
            } else if (platformName.equals(SinaWeibo.NAME)) {
                openId = platDB.getUserId();
                nickname = res.get("nickname").toString();
                gender = res.get("gender").toString();
                figureurl = res.get("figureurl_qq_2").toString();
            }
            loginThird(platformName, openId, nickname, figureurl, gender, "");
        }
    }

    /**
     * Maps ShareSDK platform names to the server's short codes, e.g. Wechat.NAME→"WX"; any other
     * name is sent unchanged. The call is asynchronous and success comes back through EventBus.
     */
    public final void loginThird(final String platformName,String openId,String nickname,String figureurl,String gender,String unionid){
        log("auth userJoint1 " + openId);
        String type = platformName;
        if(Wechat.NAME.equals(platformName)){
            type = "WX";
        }else if(QQ.NAME.equals(platformName)){
            type = "QQ";
        } else if(SinaWeibo.NAME.equals(platformName)){
            type = "WB";
        }
        getApi().userJoint(type,openId,nickname,figureurl,gender,unionid).enqueue(new Callback<JsonData<UserInfo>>() {
            @Override
            public void onResponse(@NonNull Call<JsonData<UserInfo>> call, @NonNull Response<JsonData<UserInfo>> response) {
                log("auth userJoint2 " + openId);
                // UserLoginOK, which finishes this activity, is posted only when the HTTP response
                // succeeds and the body reports success with data. A body reporting failure shows
                // its message, while an HTTP error, a null body or a network failure shows
                // nothing.
                if(response.isSuccessful() && response.body()!=null){
                    if(response.body().isSuccessful() && response.body().getData()!=null) {
                        EventBus.getDefault().post(new UserLoginOK(response.body().getData()));
                    }else{
                        showToast(response.body().getMessage());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonData<UserInfo>> call, @NonNull Throwable t) {
                log("auth userJoint3 " + openId);
            }
        });
    }

    /**
     * Pages are created on first request and cached by position: 0 gets LoginFragment1 and every
     * other position gets LoginFragment2.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter {

        public Fragment[] fragments;

        public List<String> titles;

        public TabPagerAdapter(FragmentManager fm, List<String> titles) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.titles = titles;
            // The array is sized to the title list; with no titles it stays null and getCount
            // reports 0, so the pager asks for no pages.
            if (titles.size() > 0) {
                fragments = new Fragment[titles.size()];
            }
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            Fragment fragment = fragments[position];
            if (fragment == null) {
                if (position == 0) {
                    fragment = new LoginFragment1();
                } else {
                    fragment = new LoginFragment2();
                }
                fragments[position] = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return titles == null ? 0 : titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }

}
