package com.evvania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evvania.app.entity.Id;
import com.evvania.app.entity.Step;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.picture.PaintColors;

@RunWith(RobolectricTestRunner.class)
public class WorkActivityTest {

    public static RecyclerView findGrid(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    /**
     * Job 4: a tap on a home grid item opens the picture; a tap in an undone region of the current
     * step fills it with the step's colour and the progress rises.
     */
    @Test
    public void colourARegionFromTheHomeGrid() {
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.signIn("13800000004");
        TestSupport.waitFor(() -> findGrid(main.getWindow().getDecorView()) != null);
        findGrid(main.getWindow().getDecorView()).getChildAt(0).performClick();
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
    }
}
