/*
 * Robolectric tests drive the login screen's SMS tab, password tab and platform buttons against
 * the shared stub server, then check the user held by UserManager and the activities each control
 * starts. openLogin starts the server and a MainActivity before building LoginActivity, and tabs
 * pulls the two login pages out of the ViewPager's adapter so a test can set their fields and
 * click their views directly. Each test starts with a new default EventBus because activities from
 * earlier tests are never destroyed. Server replies arrive on other threads, so the tests poll
 * with TestSupport.waitFor, which idles the main looper between checks.
 */
package com.evvania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.widget.CheckBox;

import androidx.viewpager.widget.ViewPager;

import com.evvania.app.entity.User;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.index2.AccInfoActivity;
import com.evvania.app.index2.Index2Fragment;
import com.evvania.app.index2.Password1Activity;
import com.evvania.app.index2.UserInfoActivity;
import com.evvania.app.index2.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.picture.UserManager;
import app.picture.core.widget.LinkSpan;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void freshEventBus() {
        // Runs before every test, so subscribers left by earlier tests' live activities don't
        // receive this test's events.
        TestSupport.freshEventBus();
    }


    /**
     * Ensures the server is running, then returns a LoginActivity already taken through
     * Robolectric's setup lifecycle.
     */
    public static LoginActivity openLogin() {
        TestSupport.server();
        Robolectric.buildActivity(MainActivity.class).setup();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    public static AbsFragments tabs(LoginActivity login) {
        // The pages come from the adapter's getItem at positions 0 and 1 and are cast to the SMS
        // and password fragments, so these casts throw ClassCastException if the adapter's order
        // changes.
        LoginActivity.TabPagerAdapter adapter = (LoginActivity.TabPagerAdapter) ((ViewPager) login.findViewById(R.id.viewpager)).getAdapter();
        return new AbsFragments((LoginFragment1) adapter.getItem(0), (LoginFragment2) adapter.getItem(1));
    }

    /**
     * Pairs the two login pages under readable names; both fields are final and set once in the
     * constructor.
     */
    public static class AbsFragments {
        public final LoginFragment1 sms;
        public final LoginFragment2 password;

        public AbsFragments(LoginFragment1 sms, LoginFragment2 password) {
            this.sms = sms;
            this.password = password;
        }
    }

    /**
     * The code is requested with a countdown on the button, the server's code signs in and
     * the user is stored; the agreement's links open their pages.
     */
    @Test
    public void signInBySmsCode() {
        // The server reference is kept to read the code it generated for this phone.
        StubServer server = TestSupport.server();
        LoginActivity login = openLogin();
        LoginFragment1 sms = tabs(login).sms;
        sms.phoneEdit.setText("13900000013");
        sms.codeText.performClick();
        // Drains the main looper so the click's effects, such as disabling the button for the
        // countdown, are applied before the assertion.
        TestSupport.idle();
        assertFalse(sms.codeText.isEnabled());
        // The sent-code toast only appears once the reply arrives from another thread, so the test
        // polls instead of asserting at once.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("验证码已发送", TestSupport.lastToast());
        // The server stores each generated code in its codes map keyed by phone, and the test
        // types it in as a user would.
        sms.codeEdit.setText(server.codes.get("13900000013"));
        sms.getView().findViewById(R.id.login_text).performClick();
        TestSupport.waitFor(UserManager::isLoggedIn);
        assertEquals("13900000013", UserManager.getUser().getPhone());
        // A successful sign-in finishes LoginActivity.
        assertTrue(login.isFinishing());

        CheckBox agreement = login.findViewById(R.id.login_check);
        // Collects every LinkSpan across the agreement's whole text; the first is expected to open
        // WebViewActivity with the user-agreement title extra.
        LinkSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.getText().length(), LinkSpan.class);
        links[0].onClick(agreement);
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("用户协议", page.getStringExtra("title"));
    }

    /**
     * Empty phone, empty code and an unchecked agreement are refused with their toasts; the
     * countdown gives the button back after a minute.
     */
    @Test
    public void smsRefusalsAndCountdown() {
        LoginActivity login = openLogin();
        LoginFragment1 sms = tabs(login).sms;
        // With no phone entered, the phone check fires first; the next click, with a phone but no
        // code, reaches the code check.
        sms.getView().findViewById(R.id.login_text).performClick();
        assertEquals("请输入手机号", TestSupport.lastToast());
        sms.phoneEdit.setText("13900000014");
        sms.getView().findViewById(R.id.login_text).performClick();
        assertEquals("请输入验证码", TestSupport.lastToast());
        ((CheckBox) login.findViewById(R.id.login_check)).setChecked(false);
        sms.codeEdit.setText("123456");
        sms.getView().findViewById(R.id.login_text).performClick();
        assertEquals("请先同意用户协议再登录", TestSupport.lastToast());

        sms.codeText.performClick();
        TestSupport.idle();
        assertFalse(sms.codeText.isEnabled());
        // Sixty-one one-second steps move the main looper past a full minute, after which the
        // button is enabled again with its first label and nobody is signed in.
        for (int second = 0; second < 61; second++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertTrue(sms.codeText.isEnabled());
        assertEquals("获取验证码", sms.codeText.getText().toString());
        assertFalse(UserManager.isLoggedIn());
    }

    /**
     * The password signs in; a wrong one shows the server's message; "forgot" opens the
     * reset flow.
     */
    @Test
    public void signInByPassword() {
        StubServer server = TestSupport.server();
        // Creates the account by requesting a code and signing in with it straight through
        // server.api, then sets a known password on the server's record for this phone.
        server.api("user/code", Map.of("mobile", "13900000015"));
        server.api("user/smsLogin", Map.of("mobile", "13900000015", "code", server.codes.get("13900000015")));
        server.byMobile("13900000015").password = "secret1";
        LoginActivity login = openLogin();
        LoginFragment2 password = tabs(login).password;
        password.phoneEdit.setText("13900000015");
        password.passwordEdit.setText("wrong");
        // A wrong password gets the server's error message as a toast, and the user stays signed
        // out for the next attempt.
        password.getView().findViewById(R.id.login_text).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("手机号或密码错误", TestSupport.lastToast());
        password.passwordEdit.setText("secret1");
        password.getView().findViewById(R.id.login_text).performClick();
        TestSupport.waitFor(UserManager::isLoggedIn);
        assertEquals("13900000015", UserManager.getUser().getPhone());

        // The forgot-password text starts Password1Activity.
        password.getView().findViewById(R.id.password_text).performClick();
        assertEquals(Password1Activity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * WeChat and QQ sign in through the ShareSDK stand-in's accounts and user/joint.
     */
    @Test
    public void signInWithPlatforms() {
        StubServer server = TestSupport.server();
        LoginActivity login = openLogin();
        // The WeChat button signs in with the account that platform reports; the stored nickname
        // and sex come from that account.
        login.findViewById(R.id.weixin_text).performClick();
        TestSupport.waitFor(UserManager::isLoggedIn);
        assertEquals("微信用户", UserManager.getUser().getNickname());
        assertEquals("1", UserManager.getUser().getSex());
        // Signs out so the next waitFor on isLoggedIn waits for the QQ sign-in and not the earlier
        // one.
        UserManager.logout();

        // A new LoginActivity is needed because the first one finished after its successful
        // sign-in.
        LoginActivity again = openLogin();
        again.findViewById(R.id.qq_text).performClick();
        TestSupport.waitFor(UserManager::isLoggedIn);
        assertEquals("QQ用户", UserManager.getUser().getNickname());
        // Checks that some stored server user now carries a QQ binding with the expected id, the
        // record that user/joint keeps.
        assertTrue(server.users.values().stream().anyMatch(u -> u.bindings.containsKey("QQ")
                && "qq-openid-2002".equals(u.bindings.get("QQ").get("id"))));
    }

    /**
     * The header shows "点击登录" and opens login when signed out; the stored user's
     * nickname or phone and avatar once signed in, and a tap then opens the profile.
     */
    @Test
    public void profileHeader() {
        TestSupport.server();
        // Selects the third tab and idles so its fragment exists before the test reads it from the
        // fragments list at the same index.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.bottomBar.selectTab(2);
        TestSupport.idle();
        Index2Fragment me = (Index2Fragment) main.bottomBar.fragments.get(2);
        assertEquals("点击登录", me.nicknameView.getText().toString());
        me.nicknameView.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // signIn posts UserLoginOK and idles, so the header shows the phone, since this user has
        // no nickname yet.
        UserInfo info = TestSupport.signIn("13900000016");
        assertEquals("13900000016", me.nicknameView.getText().toString());
        // Overwrites the stored user and reloads it, so the nickname replaces the phone and the
        // avatar URL gives the image view a controller.
        UserManager.saveUser(new User("13900000016", "http://127.0.0.1:18080/files/avatar.png", "小画家", "2", ""));
        me.loadCurrentUser();
        assertEquals("小画家", me.nicknameView.getText().toString());
        assertTrue(me.avatarView.hasController());
        me.avatarView.performClick();
        assertEquals(UserInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        me.getView().findViewById(R.id.account).performClick();
        assertEquals(AccInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Saving the User object does not replace the token obtained at sign-in.
        assertEquals(info.getUToken(), UserManager.getToken());
    }
}
