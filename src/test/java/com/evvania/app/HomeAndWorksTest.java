/*
 * Robolectric tests cover the home tab (banner, category tabs, paged two-column grid) and the "my
 * works" tab, along with helpers that other tests reuse. startHome builds MainActivity and waits
 * for the home grid, draw seeds a work through the stub server's picture/draw API, and
 * recreateView detaches and reattaches a fragment to rebuild its view. The tests drive the UI with
 * clicks and by posting EventBus events (IndexToLoad, PostPictureOK, PictureRestOK, UserLogoutOK).
 * Because replies arrive asynchronously, they then poll with TestSupport.waitFor.
 */
package com.evvania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvania.app.entity.Picture;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.event.IndexToLoad;
import com.evvania.app.event.PictureRestOK;
import com.evvania.app.event.PostPictureOK;
import com.evvania.app.event.UserLogoutOK;
import com.evvania.app.view.RingProgress;
import com.evvania.app.index0.Index0Fragment;
import com.evvania.app.index0.IndexFragment;
import com.evvania.app.index1.DoingActivity;
import com.evvania.app.index1.FinishActivity;
import com.evvania.app.index1.InListFragment;
import com.evvania.app.index1.Index1Fragment;
import com.evvania.app.view.PagerTabStrip;
import com.youth.banner.Banner;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.picture.AppUtils;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeAndWorksTest {
    @Before
    public void freshEventBus() {
        TestSupport.freshEventBus();
    }


    public static MainActivity startHome() {
        // The stub server is started before the activity is built.
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns only once the home grid exists, so callers can read its adapter straight away.
        TestSupport.waitFor(() -> WorkActivityTest.findGrid(main) != null);
        return main;
    }

    public static RecyclerView homeGrid(MainActivity main) {
        return WorkActivityTest.findGrid(main);
    }

    /**
     * A work on the server for the user: the given number of regions of the picture done.
     */
    public static void draw(UserInfo user, String pId, int regions) {
        StubServer server = TestSupport.server();
        // Worked example for regions = 3 with sections of sizes 2 and 5:
        // "p5-1-1,1;p5-1-2,1;p5-2-1,1;". Section and region numbers are 1-based. n counts across
        // sections, so once it reaches regions the inner loops add nothing more, and regions = 0
        // gives an empty string.
        StringBuilder ppData = new StringBuilder();
        int n = 0;
        for (int s = 0; s < server.pictures.get(pId).regions.size(); s++) {
            for (int r = 0; r < server.pictures.get(pId).regions.get(s).size() && n < regions; r++, n++) {
                ppData.append(pId).append('-').append(s + 1).append('-').append(r + 1).append(",1;");
            }
        }
        // Map.of throws on null values, so the user's token and the picture's png must both be
        // set.
        server.api("picture/draw", Map.of("token", user.getUToken(), "pId", pId, "ppData", ppData.toString(),
                "puPng", server.pictures.get(pId).png));
    }

    /**
     * Banner, one tab per category, a two-column grid paged by load more and reset by refresh.
     */
    @Test
    public void browseHome() {
        MainActivity main = startHome();
        Index0Fragment home = (Index0Fragment) main.bottomBar.fragments.get(0);
        Banner banner = main.findViewById(R.id.banner);
        assertEquals(2, banner.images.size());
        PagerTabStrip tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.tabsContainer.getChildCount());
        RecyclerView grid = homeGrid(main);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        IndexFragment.ListItemAdapter adapter = (IndexFragment.ListItemAdapter) grid.getAdapter();
        // The first page fills the grid with exactly PAGE_SIZE items.
        assertEquals(StubServer.PAGE_SIZE, adapter.getItemCount());

        boolean[] done = {false};
        EventBus.getDefault().post(new IndexToLoad(IndexToLoad.LoadMore, () -> done[0] = true));
        // The stub server's next page adds 2 items.
        TestSupport.waitFor(() -> adapter.getItemCount() == StubServer.PAGE_SIZE + 2);
        // an empty page keeps the page number
        IndexFragment page = (IndexFragment) home.getChildFragmentManager().getFragments().get(0);
        int next = page.page;
        done[0] = false;
        // This load brings back an empty page. The item count does not change, so the callback
        // flag is what signals completion.
        EventBus.getDefault().post(new IndexToLoad(IndexToLoad.LoadMore, () -> done[0] = true));
        TestSupport.waitFor(() -> done[0]);
        assertEquals(next, page.page);
        assertEquals(StubServer.PAGE_SIZE + 2, adapter.getItemCount());

        // refresh empties the grid at once, even if it scrolls before page 1 is back; a second
        // refresh before that reply shows page 1 once
        EventBus.getDefault().post(new IndexToLoad(IndexToLoad.Refresh, () -> { }));
        grid.scrollBy(0, grid.getHeight());
        EventBus.getDefault().post(new IndexToLoad(IndexToLoad.Refresh, () -> { }));
        // After both refreshes, only one copy of page 1 may be shown. settle lets any late reply
        // arrive before the count is checked again, and page 2 is then the next page to load.
        TestSupport.waitFor(() -> adapter.getItemCount() == StubServer.PAGE_SIZE);
        TestSupport.settle();
        assertEquals(StubServer.PAGE_SIZE, adapter.getItemCount());
        assertEquals(2, page.page);

        // a new view of the home tab is built again
        recreateView(main, home);
        // Rebuilding the view must recreate all 3 category tabs.
        TestSupport.waitFor(() -> ((PagerTabStrip) home.getView().findViewById(R.id.tabs)).tabsContainer.getChildCount() == 3);
    }

    public static void recreateView(MainActivity main, Fragment fragment) {
        // Each commitNow finishes before the next call, so the view is fully destroyed by the
        // detach before the attach builds a new one.
        main.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
    }

    /**
     * A banner's link opens the picture it names through WorkActivity's link.
     */
    @Test
    public void bannerLinkOpensThePicture() {
        MainActivity main = startHome();
        Banner banner = main.findViewById(R.id.banner);
        banner.viewPager.setCurrentItem(0);
        TestSupport.idle();
        banner.viewPager.getChildAt(0).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Resolving through the package manager checks that the manifest routes this VIEW intent
        // to WorkActivity.
        ResolveInfo target = main.getPackageManager().resolveActivity(link, 0);
        assertEquals(WorkActivity.class.getName(), target.activityInfo.name);
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class, link).setup().get();
        // WorkActivity reads the picture id from the link's data.
        assertEquals("p3", work.pictureId);
    }

    /**
     * The two tabs carry the server's totals and list the user's works; signed out, the
     * login tip opens the login screen.
     */
    @Test
    public void myWorks() {
        MainActivity main = startHome();
        UserInfo user = TestSupport.signIn("13800000010");
        // p1 gets one region, leaving it in progress, while p2 is asked for 100 regions and should
        // count as finished.
        draw(user, "p1", 1);
        draw(user, "p2", 100);
        main.bottomBar.selectTab(1);
        TestSupport.idle();
        Index1Fragment works = (Index1Fragment) main.bottomBar.fragments.get(1);
        // The tab names carry the server totals in parentheses, and the test waits for the first
        // one to update.
        TestSupport.waitFor(() -> "进行中(1)".equals(works.channels.get(0).getCategory().getCName()));
        assertEquals("已完成(1)", works.channels.get(1).getCategory().getCName());
        assertEquals(View.GONE, works.loginTip.getVisibility());
        assertEquals("进行中(1)", ((TextView) works.tabStrip.tabsContainer.getChildAt(0)).getText().toString());
        InListFragment doing = (InListFragment) works.getChildFragmentManager().getFragments().get(0);
        InListFragment.ListItemAdapter1 grid = (InListFragment.ListItemAdapter1) doing.adapter;
        TestSupport.waitFor(() -> grid.getItemCount() == 1);
        assertEquals("p1", grid.pictures.get(0).getPId());
        // Rebuilding the view must not duplicate channels or tabs: both stay at 2.
        recreateView(main, works);
        assertEquals(2, works.channels.size());
        assertEquals(2, works.tabStrip.tabsContainer.getChildCount());

        // Logging out shows the login tip, and tapping it starts LoginActivity.
        EventBus.getDefault().post(new UserLogoutOK());
        TestSupport.idle();
        assertEquals(View.VISIBLE, works.loginTip.getVisibility());
        works.loginTip.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The rules of the lists: an empty first page shows the empty view and stays on page 1; data
     * advances the page; tab titles follow the totals.
     */
    @Test
    public void listRules() {
        MainActivity main = startHome();
        main.bottomBar.selectTab(1);
        TestSupport.idle();
        Index1Fragment works = (Index1Fragment) main.bottomBar.fragments.get(1);
        InListFragment list = (InListFragment) works.getChildFragmentManager().getFragments().get(0);
        // Trace: with page 1, an empty list and true shows the empty view and keeps page 1. One
        // picture with true hides it and moves to page 2. An empty list with false still moves to
        // page 3.
        list.page = 1;
        list.showPictures(new ArrayList<>(), true);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(1, list.page);
        List<Picture> one = new ArrayList<>();
        one.add(new com.google.gson.Gson().fromJson("{\"pId\":\"p1\",\"progress\":\"0\"}", Picture.class));
        list.showPictures(one, true);
        assertEquals(View.GONE, list.emptyView.getVisibility());
        assertEquals(2, list.page);
        list.showPictures(new ArrayList<>(), false);
        assertEquals(3, list.page);

        com.evvania.app.entity.Total total = new com.evvania.app.entity.Total();
        total.setDoing(3);
        total.setFinish(12);
        // With doing 3 and finish 12, the second tab's title shows 12.
        works.updateTabTitles(total);
        assertEquals("已完成(12)", ((TextView) works.tabStrip.tabsContainer.getChildAt(1)).getText().toString());
    }

    /**
     * The home grid's partial bind: an uploaded work shows its image and a ring with its progress;
     * a reset hides the ring again.
     */
    @Test
    public void homeItemFollowsUploadAndReset() {
        MainActivity main = startHome();
        RecyclerView grid = homeGrid(main);
        IndexFragment.ListItemAdapter adapter = (IndexFragment.ListItemAdapter) grid.getAdapter();
        String pId = adapter.pictures.get(0).getPId();
        // Posts an upload for grid item 0 with progress "40". The item's progress text, the ring's
        // visibility and its int progress must all follow.
        EventBus.getDefault().post(new PostPictureOK(0, pId, "w9", "/tmp/x.png", "http://127.0.0.1:18080/works/a.png", "40", 1));
        TestSupport.idle();
        View ring = grid.getChildAt(0).findViewById(R.id.progress);
        assertEquals("40", adapter.pictures.get(0).getProgress());
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(40, ((RingProgress) ring).progress);
        // A reset sets the item's progress back to "0" and hides the ring.
        EventBus.getDefault().post(new PictureRestOK(pId, "w9", "http://127.0.0.1:18080/files/" + pId + ".png"));
        TestSupport.idle();
        assertEquals("0", adapter.pictures.get(0).getProgress());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.progress).getVisibility());
    }
}
