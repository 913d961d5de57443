/*
 * Screen helpers: converting dp to pixels with a static density, reading the screen width, laying
 * an activity out under a status bar that is transparent or translucent depending on API level,
 * and showing a drawable resource through Fresco.
 */
package app.picture.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.drawee.view.SimpleDraweeView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;

public class ScreenUtils {
    /**
     * dpToPx reads this field, and it gives 0 until density is assigned.
     */
    public static float density;

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: at density 3, 16.2 dp gives 48.6 plus 0.5, which is 49.1
        // and cuts to 49.
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Below API 19 nothing changes. From API 21 the layout extends under a fully transparent
     * status bar. On API 19 and 20 only the translucent status flag is set.
     */
    public static void setImmersiveStatusBar(Activity activity) {
        int version = Build.VERSION.SDK_INT;
        if (version < 19) {// 4.4+
            return;
        }
        Window rootWindow = activity.getWindow();
        if (version >= 21) {// 5.0+  Immersive Styling
            rootWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            rootWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int vis = rootWindow.getDecorView().getSystemUiVisibility();
            vis |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            rootWindow.getDecorView().setSystemUiVisibility(vis);
            rootWindow.setStatusBarColor(Color.TRANSPARENT);
        } else {// 4.4+  Immersive mode - KitKat onward
            rootWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static void showResourceImage(SimpleDraweeView imageView, int resId) {
        imageView.setVisibility(View.VISIBLE);
        // Builds a "res" scheme URI whose path is the resource id, which is the form Fresco's
        // pipeline loads local resources from.
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(resId))
                .build();
        AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
        builder.setAutoPlayAnimations(true);
        // The cast holds because Fresco.newDraweeControllerBuilder returns a
        // PipelineDraweeControllerBuilder. Animated resources start playing by themselves.
        imageView.setController(((PipelineDraweeControllerBuilder) builder).build());
    }
}
