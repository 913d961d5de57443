/*
 * Robolectric tests that drive the account screens against a stub server object: profile editing
 * and avatar upload, sex mapping, account details and logout, forgotten, changed and set
 * passwords, changing and binding a phone, settings and feedback. Each test gets a fresh EventBus
 * in @Before and starts from TestSupport.server(), signing in where needed. It types into fields,
 * clicks by view id, waits for asynchronous replies with TestSupport.waitFor, then checks both the
 * screens and the server's own records.
 */
package com.evvania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvania.app.entity.UserInfo;
import com.evvania.app.index2.AccInfoActivity;
import com.evvania.app.index2.FeedbackActivity;
import com.evvania.app.index2.Index2Fragment;
import com.evvania.app.index2.Password0Activity;
import com.evvania.app.index2.Password1Activity;
import com.evvania.app.index2.Password2Activity;
import com.evvania.app.index2.Password3Activity;
import com.evvania.app.index2.Password4Activity;
import com.evvania.app.index2.Phone0Activity;
import com.evvania.app.index2.Phone1Activity;
import com.evvania.app.index2.Phone2Activity;
import com.evvania.app.index2.SettingsActivity;
import com.evvania.app.index2.UserInfoActivity;
import com.evvania.app.index2.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TimeZone;

import app.picture.AppUtils;
import app.picture.UserManager;
import app.picture.util.PhoneUtils;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Runs before each test, so activities built by earlier tests do not take part in this test's
     * events.
     */
    @Before
    public void freshEventBus() {
        TestSupport.freshEventBus();
    }


    /**
     * Builds the screen through Robolectric's full setup (create, start, resume, visible); a null
     * intent is replaced by a plain one that names the screen.
     */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent == null ? new Intent(RuntimeEnvironment.getApplication(), screen) : intent).setup().get();
    }

    /**
     * Sets the text directly; any TextWatcher on the field fires just as it would for typing.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Every click in these tests goes through here, so each one is followed by TestSupport.idle
     * before the test checks toasts or started activities.
     */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle();
    }

    /**
     * The server's record of the signed-in user, looked up by the id in the sign-in reply; tests
     * read and even change its fields directly.
     */
    public static StubServer.User me(UserInfo info) {
        return TestSupport.server().users.get(info.getUId());
    }

    /**
     * The avatar row, then the gallery in its popup.
     */
    public static void pickAvatar(UserInfoActivity profile) {
        // Opens the photo popup from the avatar row. Child 1 of the latest popup's content is the
        // gallery item, following SelectPhotoPopup's order.
        click(profile, R.id.userinfo1);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(1).performClick();
    }

    /**
     * Nickname, sex, birthday from the picker and a new avatar are saved by user/update;
     * the stored user and the header follow.
     */
    @Test
    public void editProfile() throws Exception {
        StubServer server = TestSupport.server();
        // MainActivity registers the login handler that stores the user. Selecting tab 2 puts the
        // me-tab fragment in place, so its nickname can be checked at the end.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.bottomBar.selectTab(2);
        UserInfo info = TestSupport.signIn("13700000017");
        // Writes a 40 by 30 green PNG to the public Pictures folder before the profile opens, to
        // serve as the image for the avatar picks.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "photo.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        UserInfoActivity profile = open(UserInfoActivity.class, null);
        // Nickname and sex are only set on the form here; they reach the server when post_text is
        // clicked near the end.
        type(profile, R.id.nick_text, "小画家");
        ((RadioButton) profile.findViewById(R.id.sex_button2)).setChecked(true);
        // Clicking the birthday field opens a date picker dialog, held as profile.birthPicker.
        click(profile, R.id.birth_text);
        // DatePicker months count from 0, so month 2 is March and the field shows 2001-03-05.
        profile.birthPicker.datePicker.updateDate(2001, 2, 5);
        // Confirms the picker through the latest AlertDialog's positive button, which writes the
        // date into birth_text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("2001-03-05", ((TextView) profile.findViewById(R.id.birth_text)).getText().toString());
        pickAvatar(profile);
        TestSupport.waitFor(() -> profile.user.getPhoto() != null);
        // The photo address is server.base, a slash, then the file key. Dropping base.length() + 1
        // characters leaves the key under which the stub server stored the upload.
        assertTrue(server.files.containsKey(profile.user.getPhoto().substring(server.base.length() + 1)));

        // west of UTC, a key that expired an hour ago is replaced before the upload
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one behind UTC and restored in finally, so the tests
        // that follow run in the original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            String before = profile.user.getPhoto();
            // Stores a key whose expiry is 3600 seconds in the past. The photo must still change,
            // so this stored key can't be the one the upload used.
            AppUtils.saveUploadKey(TestSupport.closedPortKey(-3600));
            pickAvatar(profile);
            TestSupport.waitFor(() -> !before.equals(profile.user.getPhoto()));
            // The new address again lies under the stub server's base.
            assertTrue(profile.user.getPhoto().startsWith(server.base));
        } finally {
            TimeZone.setDefault(zone);
        }
        // a put that fails keeps the photo and says so
        String kept = profile.user.getPhoto();
        // This key has 3600 seconds left, so it is kept as stored, and the upload made with it
        // fails.
        AppUtils.saveUploadKey(TestSupport.closedPortKey(3600));
        pickAvatar(profile);
        // Polls until a toast exists and it is the avatar-failure message, then checks the photo
        // address is unchanged.
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null && "头像上传失败".equals(TestSupport.lastToast()));
        assertEquals(kept, profile.user.getPhoto());
        // Saving sends nickname, sex, birthday and photo together; the screen finishes once the
        // reply is handled.
        click(profile, R.id.post_text);
        TestSupport.waitFor(profile::isFinishing);

        // The server's record, the stored user and the me tab's header must all agree after the
        // save.
        assertEquals("小画家", me(info).nickname);
        assertEquals("2", me(info).sex);
        assertEquals("2001-03-05", me(info).birthday);
        assertEquals(profile.user.getPhoto(), UserManager.getUser().getPhoto());
        assertEquals("小画家", ((Index2Fragment) main.bottomBar.fragments.get(2)).nicknameView.getText().toString());
    }

    /**
     * The profile's sex mapping: "1" and "2" check their buttons and are sent back; neither sends "0".
     */
    @Test
    public void sexMapping() {
        StubServer server = TestSupport.server();
        Robolectric.buildActivity(MainActivity.class).setup();
        UserInfo info = TestSupport.signIn("13700000018");
        // Stores a user with sex "2" before the profile opens, so the form is filled from that
        // value.
        UserManager.saveUser(new com.evvania.app.entity.User("13700000018", null, "a", "2", null));
        UserInfoActivity profile = open(UserInfoActivity.class, null);
        assertTrue(((RadioButton) profile.findViewById(R.id.sex_button2)).isChecked());
        ((RadioButton) profile.findViewById(R.id.sex_button1)).setChecked(true);
        // Saving with sex_button1 checked must change the server's record from "2" to "1".
        click(profile, R.id.post_text);
        TestSupport.waitFor(profile::isFinishing);
        assertEquals("1", me(info).sex);

        // A stored value other than "1" or "2", here "x", leaves both buttons unchecked on a
        // freshly opened profile.
        UserManager.saveUser(new com.evvania.app.entity.User("13700000018", null, "a", "x", null));
        UserInfoActivity none = open(UserInfoActivity.class, null);
        assertFalse(((RadioButton) none.findViewById(R.id.sex_button1)).isChecked());
        assertFalse(((RadioButton) none.findViewById(R.id.sex_button2)).isChecked());
        click(none, R.id.post_text);
        TestSupport.waitFor(none::isFinishing);
        assertEquals("0", me(info).sex);
    }

    /**
     * The masked phone and bound platforms from user/detail; binding a platform; logout.
     */
    @Test
    public void account() {
        StubServer server = TestSupport.server();
        Robolectric.buildActivity(MainActivity.class).setup();
        UserInfo info = TestSupport.signIn("13700000019");
        AccInfoActivity account = open(AccInfoActivity.class, null);
        // The mask keeps the first three and last four digits, so 13700000019 shows as
        // 137****0019.
        TestSupport.waitFor(() -> "137****0019".equals(account.phoneText.getText().toString()));
        // Tapping an unbound platform binds it. The row then shows the platform's user name, and
        // the server holds a binding under "WB".
        click(account, R.id.weibo_text);
        TestSupport.waitFor(() -> account.weiboBound);
        assertEquals("微博用户", ((TextView) account.findViewById(R.id.weibo_text)).getText().toString());
        assertTrue(me(info).bindings.containsKey("WB"));
        // pass_text must start Password4Activity; only the started intent is checked, and that
        // screen isn't built.
        click(account, R.id.pass_text);
        assertEquals(Password4Activity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        // Logout closes the account screen. After idle, the local token is gone and the server no
        // longer knows it.
        click(account, R.id.logout_button);
        TestSupport.waitFor(account::isFinishing);
        TestSupport.idle();
        assertFalse(UserManager.isLoggedIn());
        assertFalse(server.tokens.containsKey(info.getUToken()));
    }

    /**
     * Forgot password: the code is sent, checked for a tk, and the new password set; the
     * three screens close. Short input and a confirmation that differs are refused.
     */
    @Test
    public void forgotPassword() {
        StubServer server = TestSupport.server();
        // Registers 13700000020 with the server by requesting a code and signing in with it by
        // SMS, without going through any screen.
        server.api("user/code", Map.of("mobile", "13700000020"));
        server.api("user/smsLogin", Map.of("mobile", "13700000020", "code", server.codes.get("13700000020")));
        Password1Activity first = open(Password1Activity.class, null);
        // Ten digits are refused with the phone-number toast before any request is made; the
        // eleven-digit number is then accepted.
        type(first, R.id.phone_edit, "1370000002");
        click(first, R.id.next_text);
        assertEquals("请输入正确的手机号码", TestSupport.lastToast());
        type(first, R.id.phone_edit, "13700000020");
        click(first, R.id.next_text);
        TestSupport.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        // Each next screen is built from the intent the previous one started, so the extras it
        // passes, such as the tk, carry over.
        Password2Activity second = Robolectric.buildActivity(Password2Activity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        type(second, R.id.code_edit, server.codes.get("13700000020"));
        click(second, R.id.next_text);
        TestSupport.waitFor(() -> shadowOf(second).peekNextStartedActivity() != null);
        Password3Activity third = Robolectric.buildActivity(Password3Activity.class, shadowOf(second).getNextStartedActivity()).setup().get();
        // Five characters fail the at-least-six rule, and "newpass1" against "newpass2" fails the
        // match check; each failure has its own toast.
        type(third, R.id.old_edit, "12345");
        click(third, R.id.post_text);
        assertEquals("请输入6位以上的密码", TestSupport.lastToast());
        type(third, R.id.old_edit, "newpass1");
        type(third, R.id.new_edit, "newpass2");
        click(third, R.id.post_text);
        assertEquals("密码和确认密码不一致", TestSupport.lastToast());
        type(third, R.id.new_edit, "newpass1");
        click(third, R.id.post_text);
        TestSupport.waitFor(third::isFinishing);
        // Ending the flow closes all three screens, not only the one that sent the request.
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        assertEquals("newpass1", server.byMobile("13700000020").password);
    }

    /**
     * Change a password (Password0) and set one (Password4); empty and mismatched fields
     * are refused.
     */
    @Test
    public void changeAndSetPassword() {
        StubServer server = TestSupport.server();
        Robolectric.buildActivity(MainActivity.class).setup();
        UserInfo info = TestSupport.signIn("13700000021");
        Password4Activity set = open(Password4Activity.class, null);
        // With both fields empty, the set screen refuses with the please-enter-password toast and
        // sends nothing.
        click(set, R.id.post_text);
        assertEquals("请输入密码", TestSupport.lastToast());
        type(set, R.id.old_edit, "first1");
        type(set, R.id.new_edit, "first1");
        click(set, R.id.post_text);
        TestSupport.waitFor(() -> "first1".equals(me(info).password));

        // Password0 needs the current password, here the one just set, plus the new one twice;
        // second3 against second2 is refused before any request.
        Password0Activity change = open(Password0Activity.class, null);
        type(change, R.id.old_edit, "first1");
        type(change, R.id.new_edit, "second2");
        type(change, R.id.new_edit1, "second3");
        click(change, R.id.post_text);
        assertEquals("新密码和确认密码不一致", TestSupport.lastToast());
        type(change, R.id.new_edit1, "second2");
        click(change, R.id.post_text);
        TestSupport.waitFor(() -> "密码修改成功".equals(TestSupport.lastToast()));
        assertEquals("second2", me(info).password);
    }

    /**
     * Change the phone from the account screen; the 11-digit rule and the mask.
     */
    @Test
    public void changePhone() {
        StubServer server = TestSupport.server();
        Robolectric.buildActivity(MainActivity.class).setup();
        UserInfo info = TestSupport.signIn("13700000022");
        AccInfoActivity account = open(AccInfoActivity.class, null);
        // Waits for the account details to load the phone before opening the change screens from
        // them.
        TestSupport.waitFor(() -> account.phone != null);
        click(account, R.id.phone_text);
        // Phone0 is built from the account's started intent and shows the masked current number.
        Phone0Activity old = Robolectric.buildActivity(Phone0Activity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        assertEquals("137****0022", ((TextView) old.findViewById(R.id.phone_text)).getText().toString());
        click(old, R.id.change_phone);
        Phone1Activity change = Robolectric.buildActivity(Phone1Activity.class, shadowOf(old).getNextStartedActivity()).setup().get();
        // With ten digits the code button stays disabled and saving is refused with the
        // phone-number toast.
        type(change, R.id.phone_edit, "1370000012");
        assertFalse(change.codeButton.isEnabled());
        click(change, R.id.post_text);
        assertEquals("请输入正确的手机号码", TestSupport.lastToast());
        type(change, R.id.phone_edit, "13700000122");
        click(change, R.id.code_text);
        TestSupport.waitFor(() -> server.codes.containsKey("13700000122"));
        type(change, R.id.code_edit, server.codes.get("13700000122"));
        click(change, R.id.post_text);
        TestSupport.waitFor(change::isFinishing);
        // Success closes both the change screen and the old-phone screen, and the account screen's
        // masked text follows the new number.
        assertTrue(old.isFinishing());
        assertEquals("13700000122", me(info).mobile);
        assertEquals("137****0122", account.phoneText.getText().toString());
        // maskPhone returns a number too short to mask, such as "12345", unchanged, and returns
        // null for null.
        assertEquals("12345", PhoneUtils.maskPhone("12345"));
        assertNull(PhoneUtils.maskPhone(null));
    }

    /**
     * Bind a phone with the code sent to it.
     */
    @Test
    public void bindPhone() {
        StubServer server = TestSupport.server();
        Robolectric.buildActivity(MainActivity.class).setup();
        UserInfo info = TestSupport.signIn("13700000023");
        // Clears the mobile on the server's record, so the user starts with no phone bound.
        me(info).mobile = null;
        Phone2Activity bind = open(Phone2Activity.class, null);
        type(bind, R.id.phone_edit, "13700000123");
        click(bind, R.id.code_text);
        TestSupport.waitFor(() -> server.codes.containsKey("13700000123"));
        type(bind, R.id.code_edit, server.codes.get("13700000123"));
        click(bind, R.id.post_text);
        TestSupport.waitFor(bind::isFinishing);
        assertEquals("13700000123", me(info).mobile);
    }

    /**
     * The pages, the version, the cache size and clearing it; formatSize's bands.
     */
    @Test
    public void settings() {
        TestSupport.server();
        SettingsActivity settings = open(SettingsActivity.class, null);
        // The version row shows the version name followed by the code in parentheses: 1.0.0(1).
        assertEquals("1.0.0(1)", ((TextView) settings.findViewById(R.id.setting4_2)).getText().toString());
        assertEquals(settings.getCacheSize(), settings.cacheText.getText().toString());
        // Rows and titles are matched by index. Each row must start WebViewActivity with its
        // title, and the built page must show that title in its header.
        int[] rows = {R.id.setting1, R.id.setting2, R.id.setting3};
        String[] titles = {"用户协议", "隐私协议", "关于我们"};
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            Intent page = shadowOf(settings).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(titles[i], page.getStringExtra("title"));
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertEquals(titles[i], ((TextView) web.findViewById(R.id.title)).getText().toString());
        }
        // Clearing the cache resets the size text to "0M" and shows the done toast.
        click(settings, R.id.setting5);
        assertEquals("0M", settings.cacheText.getText().toString());
        assertEquals("缓存清理完成", TestSupport.lastToast());

        // formatSize bands: 0 gives "0M", 1024 bytes still reads in B, 1536 gives 1.5 KB, 200 KB
        // has no decimal, and 2 MB and 1 GB each take one decimal.
        assertEquals("0M", settings.formatSize(0));
        assertEquals("1024 B", settings.formatSize(1024));
        assertEquals("1.5 KB", settings.formatSize(1536));
        assertEquals("200 KB", settings.formatSize(200 * 1024));
        assertEquals("2.0 MB", settings.formatSize(2 * 1024 * 1024));
        assertEquals("1.0 GB", settings.formatSize(1024L * 1024 * 1024));
    }

    /**
     * Feedback reaches the server; empty content is refused.
     */
    @Test
    public void feedback() {
        StubServer server = TestSupport.server();
        FeedbackActivity feedback = open(FeedbackActivity.class, null);
        // Empty content is refused with a toast before any request is sent.
        click(feedback, R.id.post_text);
        assertEquals("请填写您的意见", TestSupport.lastToast());
        type(feedback, R.id.content_text, "多一些动物");
        type(feedback, R.id.contact_text, "qq 12345");
        click(feedback, R.id.post_text);
        TestSupport.waitFor(feedback::isFinishing);
        // Each feedback the server keeps is an array with the content at index 0 and the contact
        // at index 1.
        assertTrue(server.feedbacks.stream().anyMatch(f -> "多一些动物".equals(f[0]) && "qq 12345".equals(f[1])));
    }
}
