package com.evvania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvania.app.index0.Index0Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThreeTabsAndHomeShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, activity.bottomBar.tabCount);
        assertEquals("首页", activity.bottomBar.titles.get(0));
        assertTrue(activity.bottomBar.currentFragment instanceof Index0Fragment);
        assertTrue(activity.bottomBar.currentFragment.isVisible());
    }
}
