package com.evvania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvania.app.entity.ConfigKey;
import com.evvania.app.entity.Id;
import com.evvania.app.entity.Music;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.index0.IndexFragment;
import com.evvania.app.index1.FinishActivity;
import com.evvania.app.view.TouchImageView;
import com.evvania.app.entity.Step;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;
import java.util.function.LongSupplier;

import app.picture.AppUtils;
import app.picture.AudioCache;
import app.picture.MusicManager;
import app.picture.PaintColors;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WorkActivityTest {
    @Before
    public void freshEventBus() {
        TestSupport.freshEventBus();
    }


    /**
     * The grid of the home's first category once it shows items (the other categories' pages load
     * beside it; a sign-in empties the list until page 1 arrives again).
     */
    public static RecyclerView findGrid(MainActivity main) {
        for (Fragment page : main.bottomBar.fragments.get(0).getChildFragmentManager().getFragments()) {
            RecyclerView grid = ((IndexFragment) page).recyclerView;
            if (((IndexFragment) page).position == 0 && grid != null && grid.getChildCount() > 0
                    && grid.getAdapter().getItemCount() > 0) {
                return grid;
            }
        }
        return null;
    }

    /**
     * A tap on a home grid item opens the picture; a tap in an undone region of the current
     * step fills it with the step's colour and the progress rises. A picture the user has finished
     * starts over.
     */
    @Test
    public void colourARegionFromTheHomeGrid() {
        StubServer server = TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserInfo user = TestSupport.signIn("13800000004");
        TestSupport.waitFor(() -> findGrid(main) != null);
        String pId = ((IndexFragment.ListItemAdapter) findGrid(main).getAdapter()).pictures.get(0).getPId();
        HomeAndWorksTest.draw(user, pId, 100);
        findGrid(main).getChildAt(0).performClick();
        TestSupport.idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), intent.getComponent().getClassName());

        WorkActivity work = Robolectric.buildActivity(WorkActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> work.allPainted);
        Step step = work.getCurrentStep();
        Id id = step.getIds().get(0);
        int x = Integer.parseInt(id.getPoint().get(0));
        int y = Integer.parseInt(id.getPoint().get(1));
        assertEquals(PaintColors.defaultColor, work.paintBitmap.getPixel(x, y));

        TestSupport.tapBitmapPoint(work, x, y);
        assertEquals(Color.parseColor(step.getColor()), work.paintBitmap.getPixel(x, y));
        assertEquals(1, work.finishedCount);
        assertTrue(work.hasPainted);
        work.finish();
        TestSupport.waitFor(() -> server.users.get(user.getUId()).works.get(pId).done.size() == 1);
    }

    public static WorkActivity openWork(String pictureId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkActivity.class).putExtra("picture_id", pictureId);
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> work.allPainted);
        return work;
    }

    public static void fillNextRegion(WorkActivity work) {
        Id id = work.findUnfinishedId();
        TestSupport.tapBitmapPoint(work, Integer.parseInt(id.getPoint().get(0)), Integer.parseInt(id.getPoint().get(1)));
    }

    /**
     * The last region of the last step saves, uploads and posts the picture, then opens
     * FinishActivity in its work_done mode.
     */
    @Test
    public void finishingThePictureUploadsAndOpensFinish() {
        StubServer server = TestSupport.server();
        Robolectric.buildActivity(MainActivity.class).setup();
        UserInfo user = TestSupport.signIn("13800000005");
        WorkActivity work = openWork("p2");
        int steps = work.steps.size();
        LongSupplier uploaded = () -> server.files.keySet().stream().filter(k -> k.startsWith(StubServer.BUCKET + "/")).count();
        long uploads = uploaded.getAsLong();
        while (!work.steps.isEmpty()) {
            int before = work.steps.size();
            Step step = work.getCurrentStep();
            fillNextRegion(work);
            if (work.steps.size() == before) {
                assertEquals(step, work.getCurrentStep());
            }
        }
        assertTrue(steps > 1);
        // a tap and back while the last upload runs change nothing and upload nothing more
        TestSupport.tapBitmapPoint(work, 0, 0);
        work.finish();
        TestSupport.waitFor(() -> shadowOf(work).peekNextStartedActivity() != null);
        TestSupport.settle();
        assertEquals(uploads + 1, uploaded.getAsLong());
        Intent finish = shadowOf(work).getNextStartedActivity();
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        assertTrue(finish.getBooleanExtra("work_done", false));
        assertTrue(work.isFinishing());
        StubServer.Work stored = server.users.get(user.getUId()).works.get("p2");
        assertEquals(100, stored.done.size() * 100 / StubServer.regionCount(server.pictures.get("p2")));
        assertTrue(server.files.containsKey(stored.png.substring(server.base.length() + 1)));
    }

    /**
     * Leaving after painting saves and posts the work; the home grid item takes its image and
     * progress.
     */
    @Test
    public void leavingHalfWayUpdatesTheHomeGrid() {
        StubServer server = TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserInfo user = TestSupport.signIn("13800000006");
        TestSupport.waitFor(() -> findGrid(main) != null);
        RecyclerView grid = findGrid(main);
        grid.getChildAt(0).performClick();
        TestSupport.idle();
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> work.allPainted);
        fillNextRegion(work);
        // back ends in Activity.finish(), which Robolectric's own onBackPressed skips
        work.finish();
        TestSupport.waitFor(() -> server.users.get(user.getUId()).works.containsKey(work.pictureId));
        IndexFragment.ListItemAdapter adapter = (IndexFragment.ListItemAdapter) grid.getAdapter();
        TestSupport.waitFor(() -> adapter.pictures.get(0).getPPng().contains("/" + StubServer.BUCKET + "/"));
        assertEquals(String.valueOf(work.percent), adapter.pictures.get(0).getProgress());
        assertTrue(work.percent > 0);
    }

    /**
     * The hint zooms to the first undone region and is spent on the server; with none left
     * a toast says so and nothing moves.
     */
    @Test
    public void hintFocusesTheFirstUndoneRegionOnce() {
        StubServer server = TestSupport.server();
        Robolectric.buildActivity(MainActivity.class).setup();
        UserInfo user = TestSupport.signIn("13800000007");
        WorkActivity work = openWork("p3");
        TestSupport.waitFor(() -> work.alertCount == 1);
        assertEquals("1", work.alertText.getText().toString());
        Id first = work.findUnfinishedId();
        work.findViewById(R.id.alert_image).performClick();
        TestSupport.waitFor(() -> server.users.get(user.getUId()).hintsUsed.contains("p3"));
        assertTrue(work.imageView.zoom > 1);
        PointF centre = work.imageView.toBitmapPoint(work.imageView.getWidth() / 2f, work.imageView.getHeight() / 2f, false);
        float density = TouchImageView.DISPLAY_WIDTH / work.sourceBitmap.getWidth();
        assertEquals(Integer.parseInt(first.getPoint().get(0)), centre.x / density, 1);
        assertEquals(Integer.parseInt(first.getPoint().get(1)), centre.y / density, 1);
        assertEquals("0", work.alertText.getText().toString());

        float zoom = work.imageView.zoom;
        work.imageView.zoomTo(1, 0, 0);
        work.findViewById(R.id.alert_image).performClick();
        assertEquals("没有可用的提示了", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals(1, work.imageView.zoom, 0);
        assertTrue(zoom > 1);
    }

    /**
     * Music on plays the server's tracks through the cache proxy; off pauses; the choice is
     * kept for the next screen.
     */
    @Test
    public void musicPlaysThroughTheCacheAndTheSwitchIsKept() {
        TestSupport.server();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        WorkActivity work = openWork("p4");
        TestSupport.waitFor(() -> MusicManager.getInstance().getMusicList() != null);
        for (Music music : MusicManager.getInstance().getMusicList()) {
            TestSupport.waitFor(() -> AudioCache.getInstance().isCached(music.getMUrl()));
        }
        work.musicImage.performClick();
        TestSupport.idle();
        assertTrue(work.mediaPlayer.isPlaying());
        assertTrue(AppUtils.isMusicEnabled());
        work.musicImage.performClick();
        assertFalse(work.mediaPlayer.isPlaying());
        assertFalse(AppUtils.isMusicEnabled());
        work.musicImage.performClick();
        WorkActivity next = openWork("p5");
        assertTrue(next.musicOn);
    }

    /**
     * The share popup hands the chosen platform the work's title, text, url and bitmap.
     */
    @Test
    public void shareHandsThePlatformTheWork() {
        TestSupport.server();
        WorkActivity work = openWork("p6");
        TestSupport.waitFor(() -> work.shareInfo != null);
        work.findViewById(R.id.share_image).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) popup.getContentView()).getChildAt(0).performClick();
        Platform.ShareParams shared = ShareSDK.getPlatform(Wechat.NAME).shared;
        assertEquals(work.shareInfo.getTitle(), shared.title);
        assertEquals(work.shareInfo.getContent(), shared.text);
        assertEquals(work.shareInfo.getUrl(), shared.url);
        assertEquals(work.paintBitmap, shared.imageData);
    }

    /**
     * The native fill on a drawn bitmap: three regions split by black lines.
     */
    @Test
    public void fillTypes() {
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class).get();
        Bitmap bitmap = Bitmap.createBitmap(32, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 10; y++) {
            bitmap.setPixel(10, y, Color.BLACK);
            bitmap.setPixel(21, y, Color.BLACK);
        }
        int[][] points = {{-1, -1}, {15, 5}};
        // type 1: a tap on a line, in a region without a pending point, or in a done one changes nothing
        assertEquals(-1, work.fillColor(bitmap, 10, 5, Color.RED, Color.WHITE, 0, 1, points));
        assertEquals(-1, work.fillColor(bitmap, 3, 3, Color.RED, Color.WHITE, 0, 1, points));
        assertEquals(Color.WHITE, bitmap.getPixel(3, 3));
        // a tap anywhere in the pending point's region fills the whole region and names its row
        assertEquals(1, work.fillColor(bitmap, 12, 1, Color.RED, Color.WHITE, 0, 1, points));
        assertEquals(Color.RED, bitmap.getPixel(20, 9));
        assertEquals(Color.WHITE, bitmap.getPixel(9, 9));
        assertEquals(Color.BLACK, bitmap.getPixel(10, 9));
        // type 3 paints first-look regions only
        work.fillColor(bitmap, 15, 5, Color.BLUE, -1, 0, 3, null);
        assertEquals(Color.RED, bitmap.getPixel(15, 5));
        work.fillColor(bitmap, 25, 5, PaintColors.defaultColor, -1, 0, 3, null);
        assertEquals(PaintColors.defaultColor, bitmap.getPixel(31, 0));
        // type 2 gives regions of the border colour their first look back, and leaves the others
        work.fillColor(bitmap, 25, 5, -1, PaintColors.defaultColor, 0, 2, points);
        work.fillColor(bitmap, 15, 5, -1, PaintColors.defaultColor, 0, 2, points);
        assertEquals(Color.WHITE, bitmap.getPixel(31, 0));
        assertEquals(Color.RED, bitmap.getPixel(15, 5));
    }

    /**
     * A second tap on a filled region counts nothing; the last region of a step moves to the next
     * step, whose undone regions are highlighted.
     */
    @Test
    public void stepsAdvanceAndFilledRegionsCountOnce() {
        TestSupport.server();
        WorkActivity work = openWork("p7");
        Step first = work.getCurrentStep();
        Id id = first.getIds().get(0);
        int x = Integer.parseInt(id.getPoint().get(0));
        int y = Integer.parseInt(id.getPoint().get(1));
        TestSupport.tapBitmapPoint(work, x, y);
        TestSupport.tapBitmapPoint(work, x, y);
        assertEquals(1, work.finishedCount);
        while (work.getCurrentStep() == first) {
            fillNextRegion(work);
        }
        Step next = work.getCurrentStep();
        assertEquals(Color.parseColor(next.getColor()), work.currentColor);
        Id pending = next.getIds().get(0);
        assertEquals(PaintColors.defaultColor, work.paintBitmap.getPixel(Integer.parseInt(pending.getPoint().get(0)), Integer.parseInt(pending.getPoint().get(1))));
        assertEquals(Color.parseColor(first.getColor()), work.paintBitmap.getPixel(x, y));
    }

    /**
     * An expired or unparsable cached upload key is replaced by a fresh one from config/keys, also
     * west of UTC; a put that fails hides the save indicator again.
     */
    @Test
    public void staleUploadKeysAreRefetched() {
        TestSupport.server();
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.signIn("13800000008");
        WorkActivity work = openWork("p8");
        fillNextRegion(work);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            for (String expiration : new String[]{"2000-01-01T00:00:00Z", "next week", TestSupport.utc(-3600)}) {
                AppUtils.saveUploadKey(new ConfigKey("old", "old", "old", expiration, "", "", ""));
                boolean[] uploaded = {false};
                work.saveAndUpload((pictureId, puId, localPath, url, isFinish) -> uploaded[0] = true);
                TestSupport.waitFor(() -> uploaded[0]);
                assertFalse("old".equals(AppUtils.getUploadKey().getAccessKeyId()));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        AppUtils.saveUploadKey(TestSupport.closedPortKey(3600));
        work.saveAndUpload((pictureId, puId, localPath, url, isFinish) -> { });
        assertEquals(View.VISIBLE, work.saveImage.getVisibility());
        TestSupport.waitFor(() -> work.saveImage.getVisibility() == View.GONE);
    }
}
