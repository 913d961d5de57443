/*
 * Wraps a focusable PopupWindow holding a vertical column of three tappable texts: camera, gallery
 * and cancel. The first two run the caller's listeners, and cancel only closes the popup.
 * showAtLocation and dismiss pass straight through to the window.
 */
package app.picture.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 拍照, 从相册选择 and 取消, stacked at the bottom.
 */
public class SelectPhotoPopup {
    public final PopupWindow window;

    public SelectPhotoPopup(Context context, View.OnClickListener onCamera, View.OnClickListener onGallery) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // Children are added in this order: 0 camera, 1 gallery, 2 cancel. AccountTest.pickAvatar
        // clicks child 1 by position, so the order matters.
        column.addView(item(context, "拍照", onCamera));
        column.addView(item(context, "从相册选择", onGallery));
        column.addView(item(context, "取消", v -> dismiss()));
        // The true argument makes the window focusable, so together with setOutsideTouchable, back
        // and touches outside close it.
        window = new PopupWindow(column, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
    }

    public static TextView item(Context context, String text, View.OnClickListener listener) {
        TextView item = new TextView(context);
        item.setText(text);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, 40, 0, 40);
        item.setOnClickListener(listener);
        return item;
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        window.showAtLocation(parent, gravity, x, y);
    }

    public void dismiss() {
        window.dismiss();
    }
}
