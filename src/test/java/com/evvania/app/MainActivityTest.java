/*
 * Robolectric tests of MainActivity's bottom bar and of signing out on an expired token. One test
 * checks for three tabs with home shown and that a tap at the bar's far right selects the last
 * tab. The other signs in a user whose token the server never issued, opens AccInfoActivity, and
 * expects the app's request stack to sign out and reset the profile header.
 */
package com.evvania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.TextView;

import com.evvania.app.entity.UserInfo;
import com.evvania.app.event.UserLoginOK;
import com.evvania.app.index0.Index0Fragment;
import com.evvania.app.index2.AccInfoActivity;
import com.evvania.app.index2.Index2Fragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.picture.UserManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void freshEventBus() {
        // A new default EventBus per test keeps earlier tests' activities from reacting to this
        // test's events.
        TestSupport.freshEventBus();
    }


    @Test
    public void startsWithThreeTabsAndHomeShown() {
        TestSupport.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, activity.bottomBar.tabCount);
        assertEquals("首页", activity.bottomBar.titles.get(0));
        assertTrue(activity.bottomBar.currentFragment instanceof Index0Fragment);
        assertTrue(activity.bottomBar.currentFragment.isVisible());
        // a tap in the last pixels of the bar, past the last whole tab width (320 px / 3 tabs)
        int x = activity.bottomBar.getWidth() - 1;
        // A DOWN and an UP at the same point make one tap; x lies past three whole tab widths, yet
        // the expected selection is the last tab, index 2.
        activity.bottomBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        activity.bottomBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        TestSupport.idle();
        assertEquals(2, activity.bottomBar.selectedIndex);
    }

    /**
     * A reply with code 3040 through the app's own Retrofit stack signs the user out.
     */
    @Test
    public void expiredTokenSignsOut() {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Built locally with a token the server never gave; posting it as UserLoginOK is how the
        // app is told of a sign-in, so the header shows its nickname.
        UserInfo stale = new UserInfo();
        stale.setUNickname("旧用户");
        stale.setUToken("token-the-server-never-gave");
        // The profile tab is selected and idled first so Index2Fragment exists and is subscribed
        // before the event is posted.
        main.bottomBar.selectTab(2);
        TestSupport.idle();
        EventBus.getDefault().post(new UserLoginOK(stale));
        Index2Fragment me = (Index2Fragment) main.bottomBar.fragments.get(2);
        assertEquals("旧用户", ((TextView) me.getView().findViewById(R.id.nickname)).getText().toString());

        // AccInfoActivity's request carries the stale token and gets the 3040 reply; the test
        // waits for the sign-out, then idles so the header update runs.
        Robolectric.buildActivity(AccInfoActivity.class).setup();
        TestSupport.waitFor(() -> !UserManager.isLoggedIn());
        TestSupport.idle();
        assertFalse(UserManager.isLoggedIn());
        assertEquals("点击登录", ((TextView) me.getView().findViewById(R.id.nickname)).getText().toString());
    }
}
