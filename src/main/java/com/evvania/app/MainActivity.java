/*
 * Home screen that fills the BottomBar with three tabs and their fragments, then handles EventBus
 * events while it lives; it registers in onCreate and unregisters in onDestroy. PictureShow opens
 * the screen that matches the list the picture came from. SwitchHomeTab changes tab at once or on
 * the next onResume. Login and logout events update UserManager first.
 */
package com.evvania.app;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import com.evvania.app.base.AbsBaseActivity;
import com.evvania.app.entity.PictureShow;
import com.evvania.app.event.SwitchHomeTab;
import com.evvania.app.event.UserLoginOK;
import com.evvania.app.event.UserLogoutOK;
import com.evvania.app.index0.Index0Fragment;
import com.evvania.app.index1.DoingActivity;
import com.evvania.app.index1.FinishActivity;
import com.evvania.app.index1.Index1Fragment;
import com.evvania.app.index2.Index2Fragment;
import com.evvania.app.view.BottomBar;

import app.picture.UserManager;
import app.picture.util.BitmapUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p>type: 首页: the bottom bar with home, my works and me
 */
public class MainActivity extends AbsBaseActivity {
    /**
     * TITLES, ICONS, SELECTED_ICONS and the three fragments added in onCreate are matched by
     * index, so they must stay the same length and in the same order.
     */
    public static final String[] TITLES = {"首页", "我的作品", "我的"};
    public static final int[] ICONS = {R.drawable.tab_home, R.drawable.tab_works, R.drawable.tab_me};
    public static final int[] SELECTED_ICONS = {R.drawable.tab_home_selected, R.drawable.tab_works_selected, R.drawable.tab_me_selected};

    public BottomBar bottomBar;
    /**
     * The tab a SwitchHomeTab asked for and not yet shown, or -1.
     */
    public int pendingTab = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        EventBus.getDefault().register(this);
        bottomBar = findViewById(R.id.bottom_bar);
        bottomBar.containerId = R.id.container;
        bottomBar.tabCount = TITLES.length;
        for (int i = 0; i < TITLES.length; i++) {
            bottomBar.titles.add(TITLES[i]);
            bottomBar.normalIcons.add(BitmapUtils.decodeResource(getResources(), ICONS[i]));
            bottomBar.selectedIcons.add(BitmapUtils.decodeResource(getResources(), SELECTED_ICONS[i]));
            // One empty Rect per tab, kept parallel to the titles and icons.
            bottomBar.iconRects.add(new Rect());
        }
        bottomBar.fragments.add(new Index0Fragment());
        bottomBar.fragments.add(new Index1Fragment());
        bottomBar.fragments.add(new Index2Fragment());
        bottomBar.selectTab(0);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Opens a picture from a list: 0 home (to colour), 1 in progress, 2 finished.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPictureShow(PictureShow show) {
        Intent intent;
        // Source 0 sends only the picture id and its list position. Any source other than 0 or 1,
        // not only 2, opens FinishActivity.
        if (show.getSource() == 0) {
            intent = new Intent(this, WorkActivity.class);
            intent.putExtra("picture_id", show.getPicture().getPId());
            intent.putExtra("position", show.getPosition());
        } else {
            intent = new Intent(this, show.getSource() == 1 ? DoingActivity.class : FinishActivity.class);
            intent.putExtra("picture", show.getPicture());
        }
        startActivity(intent);
    }

    /**
     * Posted while this screen is stopped (from FinishActivity), so the switch waits for onResume:
     * a fragment transaction can't be committed after the state is saved.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSwitchHomeTab(SwitchHomeTab event) {
        pendingTab = event.getIndex();
        // A later event that arrives before onResume overwrites the kept index, so only the last
        // requested tab is shown.
        if (!getSupportFragmentManager().isStateSaved()) {
            switchPendingTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // pendingTab stays -1 unless onSwitchHomeTab kept an index while the state was saved.
        if (pendingTab >= 0) {
            switchPendingTab();
        }
    }

    public void switchPendingTab() {
        // After selecting the tab, sets selectedIndex and redraws the bar, then resets pendingTab
        // to -1 so a later onResume does not switch again.
        bottomBar.selectTab(pendingTab);
        bottomBar.selectedIndex = pendingTab;
        bottomBar.invalidate();
        pendingTab = -1;
    }

    /**
     * Before the screens' own handlers, so that they read the new user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onUserLoginOk(UserLoginOK event) {
        // UserManager.login writes both the user and the token, so isLoggedIn is already true for
        // the handlers that run after this one.
        UserManager.login(event.getInfo());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onUserLogoutOk(UserLogoutOK event) {
        // Empties the whole user preferences file, user and token alike, before lower-priority
        // subscribers run.
        UserManager.logout();
    }
}
