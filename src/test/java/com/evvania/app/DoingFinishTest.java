/*
 * Robolectric tests drive the user's in-progress and finished picture screens end to end against
 * the stub server that TestSupport holds. openFromMyWorks goes from the home's second bottom tab
 * into one list, taps its first item, checks which activity was asked for, builds it from the
 * captured intent and waits for its bitmap; confirm presses the positive button of the newest
 * alert dialog. Each test seeds works with HomeAndWorksTest.draw, then exercises saving into the
 * "store" folder, continuing, restarting and deleting. It checks the outcome on the stub server's
 * per-user works map.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.evvania.app.entity.Picture;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.index1.DoingActivity;
import com.evvania.app.index1.FinishActivity;
import com.evvania.app.index1.InListFragment;
import com.evvania.app.index1.Index1Fragment;
import com.evvania.app.view.RingProgress;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.picture.AppUtils;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DoingFinishTest {
    @Before
    public void freshEventBus() {
        TestSupport.freshEventBus();
    }


    /**
     * Opens the first picture of the user's doing (listType 1) or finished (2) tab by a tap.
     */
    public static <T extends AppCompatActivity> T openFromMyWorks(MainActivity main, int listType, Class<T> screen) {
        // Bottom tab 1 holds Index1Fragment. listType 1 maps to tab-strip child 0 and pager item
        // 0, and listType 2 maps to child 1 and item 1.
        main.bottomBar.selectTab(1);
        TestSupport.idle();
        Index1Fragment works = (Index1Fragment) main.bottomBar.fragments.get(1);
        works.tabStrip.tabsContainer.getChildAt(listType - 1).performClick();
        TestSupport.idle();
        InListFragment list = (InListFragment) works.pagerAdapter.getItem(listType - 1);
        // The list fills from the stub server asynchronously, so the tap waits until the recycler
        // has at least one child.
        list.reload();
        TestSupport.waitFor(() -> list.recyclerView.getChildCount() > 0);
        list.recyclerView.getChildAt(0).performClick();
        TestSupport.idle();
        // Robolectric records started intents instead of launching them, so the screen is built by
        // hand from the recorded intent and the class name is checked first.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ImageView image = activity.findViewById(R.id.image_view);
        // The image loads asynchronously, so callers that save it get the screen only once the
        // view holds a BitmapDrawable.
        TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        return activity;
    }

    /**
     * Expects a dialog to have just been shown, such as the restart or delete prompt, and idles
     * afterwards so the confirmed action's work runs before the caller checks.
     */
    public static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * Image and progress; save to the gallery with the watermark; continue; restart from
     * zero; delete.
     */
    @Test
    public void pictureInProgress() {
        StubServer server = TestSupport.server();
        MainActivity main = HomeAndWorksTest.startHome();
        UserInfo user = TestSupport.signIn("13800000011");
        HomeAndWorksTest.draw(user, "p5", 1);
        String uId = user.getUId();
        DoingActivity doing = openFromMyWorks(main, 1, DoingActivity.class);
        // The ring's int progress is compared as text with the stub server's "progress" value for
        // p5 and this user.
        assertEquals(server.picture(server.pictures.get("p5"), server.users.get(uId)).get("progress"),
                String.valueOf(((RingProgress) doing.findViewById(R.id.progress)).progress));

        // saving needs storage alone, and still has the image after the pipeline's caches are cleared
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fresco.getImagePipeline().clearCaches();
        doing.findViewById(R.id.save_image).performClick();
        // Exactly one file must land in the "store" folder under the save directory.
        File[] saved = new File(AppUtils.getSaveDir(doing), "store").listFiles();
        assertEquals(1, saved.length);
        Bitmap copy = BitmapFactory.decodeFile(saved[0].getAbsolutePath());
        // A pixel 12 in from the bottom-right corner must not be white, which is where the
        // watermark mark is checked.
        assertNotEquals(Color.WHITE, copy.getPixel(copy.getWidth() - 12, copy.getHeight() - 12));

        doing.findViewById(R.id.continue_text).performClick();
        Intent work = shadowOf(doing).getNextStartedActivity();
        assertEquals(WorkActivity.class.getName(), work.getComponent().getClassName());
        // Continuing passes the picture id on to the drawing screen.
        assertEquals("p5", work.getStringExtra("picture_id"));

        // A fresh DoingActivity is opened from the list because the first one has already handed
        // off to WorkActivity.
        DoingActivity again = openFromMyWorks(main, 1, DoingActivity.class);
        again.findViewById(R.id.restart_text).performClick();
        confirm();
        // The restart reply comes back asynchronously. peekNextStartedActivity leaves the intent
        // in place, so the following getNextStartedActivity still sees it.
        TestSupport.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(WorkActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.users.get(uId).works.get("p5").done.isEmpty());

        // One region is drawn again so p5 shows up in the in-progress list before it is deleted.
        HomeAndWorksTest.draw(user, "p5", 1);
        DoingActivity third = openFromMyWorks(main, 1, DoingActivity.class);
        third.findViewById(R.id.delete_image).performClick();
        confirm();
        TestSupport.waitFor(third::isFinishing);
        assertFalse(server.users.get(uId).works.containsKey("p5"));
    }

    /**
     * After finishing, "again" closes and the home switches tab; from the finished list,
     * the picture can be saved and deleted.
     */
    @Test
    public void finishedPicture() {
        StubServer server = TestSupport.server();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        UserInfo user = TestSupport.signIn("13800000012");
        // Asks for 100 regions, and draw stops at the picture's own region count, so p6 is fully
        // drawn when it has 100 regions or fewer.
        HomeAndWorksTest.draw(user, "p6", 100);
        StubServer.User owner = server.users.get(user.getUId());
        Gson gson = new Gson();
        // A Gson round trip turns the stub server's map into a Picture entity, to be passed as the
        // screen's extra.
        Picture picture = gson.fromJson(gson.toJson(server.picture(server.pictures.get("p6"), owner)), Picture.class);
        Intent done = new Intent(main, FinishActivity.class).putExtra("work_done", true).putExtra("picture", picture)
                .putExtra("picture_url", picture.getPPng());
        // FinishActivity covers the home, which is stopped until "again" closes it
        home.pause().stop();
        FinishActivity finish = Robolectric.buildActivity(FinishActivity.class, done).setup().get();
        finish.findViewById(R.id.again_text).performClick();
        TestSupport.idle();
        assertTrue(finish.isFinishing());
        // Once "again" has finished the screen, the home is brought back. The selected tab moving
        // to 1 shows the switch to the works tab.
        home.restart().resume();
        assertEquals(1, main.bottomBar.selectedIndex);
        assertTrue(main.bottomBar.fragments.get(1).isVisible());

        // listType 2 opens the finished list.
        FinishActivity finished = openFromMyWorks(main, 2, FinishActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fresco.getImagePipeline().clearCaches();
        finished.findViewById(R.id.save_image).performClick();
        assertEquals(1, new File(AppUtils.getSaveDir(finished), "store").listFiles().length);
        finished.findViewById(R.id.delete_image).performClick();
        confirm();
        TestSupport.waitFor(finished::isFinishing);
        // After the delete, the owner has no works left on the server.
        assertTrue(owner.works.isEmpty());
    }
}
