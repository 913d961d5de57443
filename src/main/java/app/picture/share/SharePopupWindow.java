/*
 * Bottom popup that shows the share platforms as equal-width tappable texts in one row. A tap
 * closes the popup first and then passes the item's position in ITEMS to the listener. The popup
 * is focusable and outside-touchable and has a background, so back or a touch outside closes it.
 */
package app.picture.share;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The share platforms in a row at the bottom: 微信好友, 微信朋友圈, 新浪微博, QQ are items 0 to 3.
 */
public class SharePopupWindow extends PopupWindow {
    public static final String[] ITEMS = {"微信好友", "微信朋友圈", "新浪微博", "QQ"};

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public SharePopupWindow(Context context, OnItemClickListener listener) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < ITEMS.length; i++) {
            // i is copied into a final local so each lambda reports its own item's index; the loop
            // variable itself can't be captured.
            final int index = i;
            TextView item = new TextView(context);
            item.setText(ITEMS[i]);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 48, 0, 48);
            item.setOnClickListener(v -> {
                dismiss();
                listener.onItemClick(index);
            });
            // Width 0 with weight 1 gives each of the four items an equal share of the row.
            row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        setContentView(row);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
    }
}
