/*
 * Draws a bottom tab bar by hand and switches fragments in a container when a tab is tapped. The
 * host fills titles, both icon lists, iconRects, fragments, tabCount and containerId. onLayout
 * then computes each icon rectangle and text x position, and onDraw paints icons and titles, using
 * the selected variants at selectedIndex. A touch that goes down and up on the same tab calls
 * selectTab, which hides the current fragment and adds or shows the tapped one through the hosting
 * activity's fragment manager, then redraws. While tabCount is 0, layout and drawing return at
 * once.
 */
package com.evvania.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends View {

    /**
     * 容纳Fragment的容器id
     */
    public int containerId;

    /**
     * 底部Tab的数目
     */
    public int tabCount;

    /**
     * 记录每个Tab的标题
     */
    public List<String> titles;

    /**
     * 记录每个Tab未选中的texture
     */
    public List<Bitmap> normalIcons;

    /**
     * 记录每个Tab选中的texture
     */
    public List<Bitmap> selectedIcons;

    /**
     * 记录每个Tab对应Fragment
     */
    public List<Fragment> fragments;

    /**
     * 当前显示的Fragment
     */
    public Fragment currentFragment;

    /**
     * 记录每个Tab的Rect
     */
    public List<Rect> iconRects;

    /**
     * 画笔
     */
    public Paint paint;

    /**
     * 字体未选中的颜色
     */
    public int normalColor;

    /**
     * 字体选中的颜色
     */
    public int selectedColor;

    /**
     * 字体大小
     */
    public int textSize;

    /**
     * 文本的Y坐标
     */
    public int textY;

    /**
     * 每个Tab的宽度
     */
    public int tabWidth;

    /**
     * 图标的宽度
     */
    public int iconWidth;

    /**
     * 图标的高度
     */
    public int iconHeight;

    /**
     * 记录每个Tab文本的X坐标
     */
    public List<Integer> textX;

    /**
     * 图标和文本之间的间隔
     */
    public int spacing;

    /**
     * 上一次按下的索引
     */
    public int pressedIndex;

    /**
     * 当前被选中的索引
     */
    public int selectedIndex;

    /**
     * Supplies the display density for dpToPx and is cast to AppCompatActivity in selectTab, so
     * the bar must live in such an activity.
     */
    public Context context;

    /**
     * Text size, icon size and spacing are in dp and converted in layoutItems; pressedIndex -1
     * means no press is in progress.
     */
    public BottomBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        titles = new ArrayList<>();
        fragments = new ArrayList<>();
        paint = new Paint();
        normalIcons = new ArrayList<>();
        selectedIcons = new ArrayList<>();
        iconRects = new ArrayList<>();
        normalColor = Color.parseColor("#999999");
        selectedColor = Color.parseColor("#999999");
        textSize = 14;
        iconWidth = 22;
        iconHeight = 22;
        spacing = 5;
        pressedIndex = -1;
        textX = new ArrayList<>();
        this.context = context;
    }

    /**
     * Splits the width evenly into tabWidth and centres an icon-over-text block in each tab.
     * Example: width 1080, 4 tabs, height 150 px, density 3 and a 30 px title height give tabWidth
     * 270, a 66 px icon and 8 px spacing, then iconY (150 - 66 - 8 - 30) / 2 = 23 and text
     * baseline 127; the second icon spans x 372 to 438.
     */
    public final void layoutItems() {
        if (tabCount == 0) {
            return;
        }
        tabWidth = getWidth() / tabCount;
        int height = getHeight();
        int iconWidthPx = dpToPx(iconWidth);
        int iconHeightPx = dpToPx(iconHeight);
        int spacingPx = dpToPx(spacing / 2.0F);
        paint.setTextSize(dpToPx(textSize));
        Rect textBound = new Rect();
        // Only the first title's height is measured, so every tab's text shares one baseline.
        paint.getTextBounds(titles.get(0), 0, titles.get(0).length(), textBound);
        int iconY = height - iconHeightPx - spacingPx - textBound.height();
        iconY = iconY / 2;
        // textY is the drawText baseline, placed iconY above the bottom so the block has equal
        // margins above and below.
        textY = height - iconY;
        int w = (tabWidth - iconWidthPx) / 2;
        for (int index = 0; index < tabCount; index++) {
            int iconX = index * tabWidth + w;
            // Existing Rect objects are changed in place, so iconRects must already hold one Rect
            // per tab.
            Rect r = iconRects.get(index);
            r.left = iconX;
            r.top = iconY;
            r.right = iconX + iconWidthPx;
            r.bottom = iconY + iconHeightPx;
        }
        // 重新布局时丢弃旧的文本坐标
        textX.clear();
        for (int index = 0; index < tabCount; index++) {
            String title = titles.get(index);
            paint.getTextBounds(title, 0, title.length(), textBound);
            // Each title is centred in its own tab by its measured width.
            int textW = (tabWidth - textBound.width()) / 2;
            int textX = index * tabWidth + textW;
            this.textX.add(textX);
        }
    }

    public final int tabIndexAt(int x) {
        // tabWidth is set only by layoutItems, so this must not run before layout. The unused
        // remainder at the right edge belongs to the last tab.
        int index = Math.min(x / tabWidth, tabCount - 1);
        // For example, width 1081 over 4 tabs gives tabWidth 270, so x = 1080 yields 4 and is
        // clamped to 3.
        return index;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabCount == 0) {
            return;
        }
        //绘制图标
        paint.setAntiAlias(true);
        for (int index = 0; index < tabCount; index++) {
            boolean selected = (index == selectedIndex);
            // drawBitmap with a null source rectangle scales the whole icon into the rect from
            // layoutItems.
            Bitmap icon = selected ? selectedIcons.get(index) : normalIcons.get(index);
            Rect r = iconRects.get(index);
            canvas.drawBitmap(icon, null, r, paint);
        }

        //绘制文本
        paint.setAntiAlias(true);
        for (int index = 0; index < tabCount; index++) {
            String title = titles.get(index);
            // The colour is set for every title because the same Paint carries over from the
            // previous iteration.
            if (index == selectedIndex) {
                paint.setColor(selectedColor);
            } else {
                paint.setColor(normalColor);
            }
            canvas.drawText(title, textX.get(index), textY, paint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutItems();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Moves and cancels fall through untouched.
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressedIndex = tabIndexAt((int) event.getX());
                break;
            case MotionEvent.ACTION_UP:
                // Lifting above the bar's top edge cancels the tap; pressedIndex is left as it is
                // until the next down overwrites it.
                if (event.getY() < 0) {
                    break;
                }
                int upIndex = tabIndexAt((int) event.getX());
                // A tap counts only when the finger lifts on the tab it went down on; tapping the
                // already selected tab still runs selectTab.
                if (pressedIndex == upIndex) {
                    // do on tab click
                    selectTab(pressedIndex);
                    selectedIndex = pressedIndex;
                    invalidate();
                }
                pressedIndex = -1;
                break;
        }
        // Returning true claims the gesture, without which the up event would not reach this view.
        return true;
    }

    public final int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values, e.g. 22 dp
        // at density 2.75 gives 60.5 + 0.5 = 61.
        float px = dp * context.getResources().getDisplayMetrics().density + 0.5f;
        return (int) px;
    }

    /**
     * Fragments are added once and afterwards only hidden or shown, so each keeps its state
     * between tab switches. A null entry returns before any transaction, leaving currentFragment
     * unchanged.
     */
    public void selectTab(int index) {
        Fragment fragment = fragments.get(index);
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        if (fragment.isAdded()) {
            // 如果此Fragment已经add过
            if (currentFragment != null) {
                // 将前一个Fragment隐藏，显示现有的
                transaction.hide(currentFragment).show(fragment);
            } else {
                // 如果前一个Fragment为空，显示此Fragment
                transaction.show(fragment);
            }
        } else {
            // 如果此Fragment没有add过
            if (currentFragment != null) {
                // 如果前一个Fragment不为空，隐藏前一个Fragment，添加现有的Fragment
                transaction.hide(currentFragment).add(containerId, fragment);
            } else {
                // 如果前一个Fragment为空，添加此Fragment
                transaction.add(containerId, fragment);
            }
        }
        // Recorded before commit so the next call hides this fragment; commit applies the
        // transaction asynchronously.
        currentFragment = fragment;
        transaction.commit();
    }
}
