/*
 * Shows one tab per ViewPager page in a horizontally scrolling row and draws a sliding indicator
 * under the selected tab. setViewPager must be called after the pager has an adapter: it installs
 * the inner PageChangeRelay and builds the tabs. Tabs are icon buttons when the adapter implements
 * TabIconProvider and text views otherwise. As the pager scrolls, the relay stores currentPage and
 * positionOffset, scrolls the strip and invalidates, and onDraw reads those two fields to place
 * the indicator between the current tab and the next. Styling setters write a field and then
 * either redraw or restyle every tab through updateTabStyles.
 */
package com.evvania.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvania.app.R;

import java.util.Locale;

/**Tab Strip control
 * Provides a tab strip which can be bind to a view pager {@link androidx.viewpager.widget.ViewPager},
 * showing pages position in a visual manner
 */
public class PagerTabStrip extends HorizontalScrollView {

    /**
     * The constructor reads these with indices 0 and 1 in this order, so reordering the array
     * changes which value each read gets.
     */
    public static final int[] TEXT_ATTRS = new int[]{
            android.R.attr.textSize, android.R.attr.textColor
    };

    /**
     * Adapters implementing this get icon tabs; populateTabs passes each page position and uses
     * the returned drawable resource id as the tab's image.
     */
    public interface TabIconProvider {
        int getIconResId(int position);
    }

    public ViewPager viewPager;
    public final LinearLayout tabsContainer;
    public final Paint indicatorPaint;
    public final Paint dividerPaint;
    /**
     * Number of tabs built by populateTabs from the adapter count; while it is zero, onDraw and
     * scrollToTab return early.
     */
    public int tabCount;

    /**
     * Page whose tab the indicator starts from; set by onPageScrolled, by the layout callback in
     * populateTabs and by restored state.
     */
    public int currentPage = 0;
    /**
     * Fraction of the way toward the next page, as reported by onPageScrolled; onDraw interpolates
     * the indicator with it.
     */
    public float positionOffset = 0f;

    public int indicatorColor = 0xFF666666;
    public int underlineColor = 0x18000000;
    public int dividerColor = 0x1A000000;

    /**
     * These sizes start in dp (text size in sp) and are converted to pixels in the constructor
     * before XML attributes can override them.
     */
    public int scrollOffset = 52;
    public int indicatorHeight = 2;
    public int underlineHeight = 1;
    public int dividerPadding = 8;
    public int tabPaddingLeftRight = 20;
    public int dividerWidth = 1;
    public int textSize = 14;
    public int textColor = 0xFF666666;
    public int selectedTextColor = 0xFF0072C6;
    public Typeface typeface = null;
    public int typefaceStyle = Typeface.BOLD;
    /**
     * Last target passed to scrollTo, so scrollToTab skips repeated calls for the same position.
     */
    public int lastScrollX = 0;
    /**
     * Drawable resource for the selected tab; 0 means none, and updateTabStyles applies it only
     * when greater than 0.
     */
    public int tabBackground = 0;

    public boolean drawDividers = false;
    /**
     * When true, tabs share the width by weight and the indicator is inset; when false, tabs wrap
     * their content and the selected text tab gets the button_default background.
     */
    public boolean tabsExpand = false;
    /**
     * One LayoutParams object that addTab passes for every tab.
     */
    public final LinearLayout.LayoutParams tabLayoutParams;

    public final PageChangeRelay pageListener = new PageChangeRelay();
    /**
     * Outside listener that the relay forwards each pager event to after handling it itself.
     */
    public ViewPager.OnPageChangeListener pageChangeListener;
    public Locale locale;

    public PagerTabStrip(Context pContext) {
        this(pContext, null);
    }

    public PagerTabStrip(Context pContext, AttributeSet pAttrs) {
        this(pContext, pAttrs, 0);
    }

    public PagerTabStrip(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);
        // Filling the viewport lets weighted tabs stretch to the strip's width when their content
        // is narrower.
        setFillViewport(true);
        setWillNotDraw(false);

        tabsContainer = new LinearLayout(pContext);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ));
        addView(tabsContainer);

        DisplayMetrics pMetrics = getResources().getDisplayMetrics();
        // Example: at density 2, 52 dp becomes 104 px. The XML reads below return pixels, so they
        // replace these converted defaults directly.
        scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollOffset, pMetrics);
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, indicatorHeight, pMetrics);
        underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, underlineHeight, pMetrics);
        dividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerPadding, pMetrics);
        tabPaddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabPaddingLeftRight, pMetrics);
        dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerWidth, pMetrics);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, pMetrics);

        // 获取样式
        TypedArray array = pContext.obtainStyledAttributes(pAttrs, TEXT_ATTRS);
        // Index 0 is android:textSize and index 1 is android:textColor; the custom textColor
        // attribute read next wins when both are set.
        textSize = array.getDimensionPixelSize(0, textSize);
        textColor = array.getColor(1, textColor);
        array.recycle();

        array = pContext.obtainStyledAttributes(pAttrs, R.styleable.PagerTabStrip);
        indicatorColor = array.getColor(R.styleable.PagerTabStrip_indicatorColor, indicatorColor);
        underlineColor = array.getColor(R.styleable.PagerTabStrip_underlineColor, underlineColor);
        dividerColor = array.getColor(R.styleable.PagerTabStrip_dividerColor, dividerColor);
        textColor = array.getColor(R.styleable.PagerTabStrip_textColor, textColor);
        selectedTextColor = array.getColor(R.styleable.PagerTabStrip_selectedTextColor, selectedTextColor);
        indicatorHeight = array.getDimensionPixelSize(R.styleable.PagerTabStrip_indicatorHeight, indicatorHeight);
        underlineHeight = array.getDimensionPixelSize(R.styleable.PagerTabStrip_underlineHeight, underlineHeight);
        dividerPadding = array.getDimensionPixelSize(R.styleable.PagerTabStrip_tabDividerPadding, dividerPadding);
        tabPaddingLeftRight = array.getDimensionPixelSize(R.styleable.PagerTabStrip_tabPaddingLeftRight, tabPaddingLeftRight);
        tabBackground = array.getResourceId(R.styleable.PagerTabStrip_tabBackground, tabBackground);
        scrollOffset = array.getDimensionPixelSize(R.styleable.PagerTabStrip_scrollOffset, scrollOffset);
        tabsExpand = array.getBoolean(R.styleable.PagerTabStrip_tabsExpand, tabsExpand);
        array.recycle();
        // Paints
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(dividerWidth);

        // Layout Params
        tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        // locale has no initializer and nothing assigns it earlier, so this always fills it from
        // the current configuration.
        if (locale == null) {
            locale = getResources().getConfiguration().locale;
        }
    }

    @Override
    public void onDraw(Canvas pCanvas) {
        super.onDraw(pCanvas);

        // With no tabs, getChildAt(currentPage) would return null, so drawing stops here.
        if (isInEditMode() || tabCount == 0) return;

        final int height = getHeight();

        // Set again on every draw because the underline step below leaves underlineColor on this
        // same paint.
        indicatorPaint.setColor(indicatorColor);

        View currentTab = tabsContainer.getChildAt(currentPage);

        // The indicator spans the tab minus the inset on each side. Example with tabsExpand: a tab
        // from 100 to 300 px is 200 wide, so the inset is 50 and the line runs from 150 to 250.
        int offset = getTabInset(currentTab);
        float lineLeft = currentTab.getLeft() + offset;
        float lineRight = currentTab.getRight() - offset;

        // Blend toward the next tab only while the pager sits between pages; the last tab has no
        // next one.
        if (positionOffset > 0.0f && currentPage < tabCount - 1) {

            View nextTab = tabsContainer.getChildAt(currentPage + 1);
            final int nextTabInset = getTabInset(nextTab);
            final float nextTabLeft = nextTab.getLeft() + nextTabInset;
            final float nextTabRight = nextTab.getRight() - nextTabInset;

            // Linear interpolation. Continuing the example with the next tab's line at 350 to 450
            // and offset 0.25: left = 0.25*350 + 0.75*150 = 200, right = 0.25*450 + 0.75*250 =
            // 300.
            lineLeft = (positionOffset * nextTabLeft + (1.0f - positionOffset) * lineLeft);
            lineRight = (positionOffset * nextTabRight + (1.0f - positionOffset) * lineRight);
        }

        pCanvas.drawRect(
                lineLeft,
                height - indicatorHeight,
                lineRight, height,
                indicatorPaint);

        if (underlineHeight > 0) {
            indicatorPaint.setColor(underlineColor);
            // Spans the container's full width, which can be wider than the visible part of the
            // strip.
            pCanvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, indicatorPaint);
        }

        // Draw dividers
        if (drawDividers) {
            dividerPaint.setColor(dividerColor);
            // Draws a divider at the right edge of every tab but the last, inset vertically by
            // dividerPadding; drawDividers starts false.
            for (int i = 0; i < tabCount - 1; i++) {
                View tab = tabsContainer.getChildAt(i);
                pCanvas.drawLine(
                        tab.getRight(),
                        dividerPadding,
                        tab.getRight(),
                        height - dividerPadding, dividerPaint
                );
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable pState) {
        // Expects the state built by onSaveInstanceState below; only the page index comes back,
        // and tabs are not rebuilt here.
        SavedState tState = (SavedState) pState;
        super.onRestoreInstanceState(tState.getSuperState());
        currentPage = tState.savedPosition;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable tParcelable = super.onSaveInstanceState();
        SavedState tState = new SavedState(tParcelable);
        tState.savedPosition = currentPage;
        return tState;
    }

    public void setDividerColor(int pDividerColor) {
        dividerColor = pDividerColor;
        invalidate();
    }

    public void setDividerColorResource(int pDividerColorResource) {
        dividerColor = getResources().getColor(pDividerColorResource);
        invalidate();
    }

    public void setDividerPadding(int pDividerPadding) {
        dividerPadding = pDividerPadding;
        invalidate();
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public int getDividerPadding() {
        return dividerPadding;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public int getIndicatorHeight() {
        return indicatorHeight;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getTabBackground() {
        return tabBackground;
    }

    public int getTabPaddingLeftRight() {
        return tabPaddingLeftRight;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getUnderlineColor() {
        return underlineColor;
    }

    public float getUnderlineHeight() {
        return underlineHeight;
    }

    public void setIndicatorColor(int pIndicatorColor) {
        indicatorColor = pIndicatorColor;
        invalidate();
    }

    public void setIndicatorColorResource(int pIndicatorColorResource) {
        indicatorColor = getResources().getColor(pIndicatorColorResource);
        invalidate();
    }

    public void setIndicatorHeight(int pIndicatorHeightDip) {
        indicatorHeight = pIndicatorHeightDip;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener viewPageListener) {
        this.pageChangeListener = viewPageListener;
    }

    public void setScrollOffset(int pScrollOffset) {
        scrollOffset = pScrollOffset;
        invalidate();
    }

    /**
     * Only stored; it takes effect the next time updateTabStyles runs.
     */
    public void setTabBackground(int pTabBackgroundDrawableResId) {
        tabBackground = pTabBackgroundDrawableResId;
    }

    public void setTabPaddingLeftRight(int pTabPaddingLeftRight) {
        tabPaddingLeftRight = pTabPaddingLeftRight;
        refreshTabs();
    }

    public void setTextColor(int pTextColor) {
        textColor = pTextColor;
        refreshTabs();
    }

    public void setTextColorResource(int pTextColorResource) {
        textColor = getResources().getColor(pTextColorResource);
        refreshTabs();
    }

    /**
     * updateTabStyles applies this value as pixels, with no sp conversion as in the constructor.
     */
    public void setTextSize(int pTextSizeSp) {
        textSize = pTextSizeSp;
        refreshTabs();
    }

    public void setUnderlineColor(int pUnderlineColor) {
        underlineColor = pUnderlineColor;
        invalidate();
    }

    public void setUnderlineColorResource(int pUnderlineColorResource) {
        underlineColor = getResources().getColor(pUnderlineColorResource);
        invalidate();
    }

    public void setUnderlineHeight(int pUnderlineHeightDip) {
        underlineHeight = pUnderlineHeightDip;
        invalidate();
    }

    /**
     * Throws IllegalStateException when the pager has no adapter, so the adapter must be set
     * first.
     */
    public void setViewPager(ViewPager pViewPager) {
        viewPager = pViewPager;
        PagerAdapter tPagerAdapter = viewPager.getAdapter();
        if (tPagerAdapter != null) {
            // pageListener is final and set at declaration, so this check always passes and every
            // listener already on the pager is removed; other code should listen through
            // setOnPageChangeListener, which the relay forwards to.
            if (pageListener != null) {
                viewPager.clearOnPageChangeListeners();
            }
            viewPager.addOnPageChangeListener(pageListener);
            populateTabs();
        } else {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
    }

    /**
     * No tab has index -1, so every tab is styled as unselected: backgrounds are cleared and text
     * uses textColor.
     */
    public final void refreshTabs() {
        updateTabStyles(-1);
    }

    public void populateTabs() {
        // Rebuilds from scratch, so calling it again after the adapter's count changes replaces
        // all tabs.
        tabsContainer.removeAllViews();

        tabCount = viewPager.getAdapter().getCount();

        for (int i = 0; i < tabCount; i++) {
            if (viewPager.getAdapter() instanceof TabIconProvider) {
                addIconTab(i, ((TabIconProvider) viewPager.getAdapter()).getIconResId(i));
            } else {
                addTextTab(i, viewPager.getAdapter().getPageTitle(i).toString());
            }
        }
        // Styles the pager's current item as selected; the scroll to it waits for layout.
        updateTabStyles(viewPager.getCurrentItem());

        // Tab positions are known only after layout; the listener removes itself on its first
        // call, so the scroll to the current item runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                currentPage = viewPager.getCurrentItem();
                scrollToTab(currentPage, 0);
            }
        });
    }

    /**
     * Lighter than updateTabStyles: it changes only the text tabs' colors and, without tabsExpand,
     * the button_default background; size, typeface and tabBackground stay as they are.
     */
    public final void updateTabColors(int pSelectedPosition) {
        View tTabView;
        TextView textView;
        for (int i = 0; i < tabCount; i++) {
            tTabView = tabsContainer.getChildAt(i);
            if (tTabView instanceof TextView) {
                textView = (TextView) tTabView;
                textView.setTextColor(i == pSelectedPosition ? selectedTextColor : textColor);

                //去掉背景
                if (!tabsExpand)
                    textView.setBackgroundResource(i == pSelectedPosition ? R.drawable.button_default : 0);
            }
        }
    }

    /**
     * Scrolls so the tab's left edge plus pPositionOffset pixels sits scrollOffset from the
     * strip's left. Example: tab 2 with left 400, offset 0 and scrollOffset 104 gives scrollX 296;
     * tab 0 at offset 0 skips the subtraction and scrolls to its own left edge.
     */
    public final void scrollToTab(int pTabPosition, int pPositionOffset) {
        if (tabCount == 0) return;

        View tTabView = tabsContainer.getChildAt(pTabPosition);
        int tNewScrollX = tTabView.getLeft() + pPositionOffset;

        if (pTabPosition > 0 || pPositionOffset > 0) {
            tNewScrollX -= scrollOffset;
        }

        // HorizontalScrollView.scrollTo clamps to the content bounds, so targets that are negative
        // or too large stop at the ends.
        if (tNewScrollX != lastScrollX) {
            lastScrollX = tNewScrollX;
            scrollTo(tNewScrollX, 0);
        }
    }

    public final void addTextTab(final int pPosition, String pTitle) {
        TextView tTabView = new TextView(getContext());
        tTabView.setText(pTitle);
        tTabView.setGravity(Gravity.CENTER);
        tTabView.setSingleLine();
        addTab(pPosition, tTabView);
    }

    public final void addIconTab(final int pPosition, int pResId) {
        ImageButton tImageButton= new ImageButton(getContext());
        tImageButton.setImageResource(pResId);
        addTab(pPosition, tImageButton);
    }

    public final void addTab(final int pPosition, View pTabView) {
        pTabView.setFocusable(true);
        // Each tab captures its own position; a click moves the pager there, and the pager's
        // callbacks then update the strip.
        pTabView.setOnClickListener(v-> {
            viewPager.setCurrentItem(pPosition);
        });
        // Both branches write to the shared tabLayoutParams object: weight 1 makes tabs split the
        // width equally, while the other branch wraps the height and adds 13 px of vertical
        // padding.
        if (tabsExpand) {
            pTabView.setPadding(tabPaddingLeftRight, 0,tabPaddingLeftRight, 0);
            tabLayoutParams.weight = 1;
        } else {
            pTabView.setPadding(tabPaddingLeftRight, 13, tabPaddingLeftRight, 13);
            tabLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        tabsContainer.addView(pTabView, pPosition, tabLayoutParams);
    }

    /**
     * pSelectedPosition picks the tab that gets selectedTextColor and the selected background; a
     * value that matches no tab, as from refreshTabs, styles every tab as unselected.
     */
    public final void updateTabStyles(int pSelectedPosition) {
        View tTabView;
        TextView textView;
        for (int i = 0; i < tabCount; i++) {
            tTabView = tabsContainer.getChildAt(i);

            if (pSelectedPosition == i) {
                if (tabBackground > 0) {
                    tTabView.setBackgroundResource(tabBackground);
                }
            } else {
                tTabView.setBackgroundResource(0);
            }
            if (tTabView instanceof TextView) {
                textView = (TextView) tTabView;
                // textSize already holds pixels, hence COMPLEX_UNIT_PX.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textView.setTypeface(typeface, typefaceStyle);
                textView.setTextColor(pSelectedPosition == i ? selectedTextColor : textColor);
                // For text tabs without tabsExpand, this replaces the background set above, so
                // button_default takes the place of tabBackground.
                if (!tabsExpand )
                    textView.setBackgroundResource( i==pSelectedPosition ? R.drawable.button_default : 0);
            }
        }
    }

    /**
     * Returns a quarter of the tab's width when tabsExpand is set and 0 otherwise, so the
     * indicator covers the middle half of an expanded tab.
     */
    public final int getTabInset(View currentTab) {
        int inset = 0;
        if (tabsExpand) {
            inset = currentTab.getWidth()/4;
        }
        return inset;
    }

    /**
     * setViewPager registers this on the pager; each callback updates the strip first and then
     * forwards to pageChangeListener if one is set.
     */
    public class PageChangeRelay extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int pState) {
            // When scrolling settles, the strip snaps to the pager's current item with no partial
            // offset.
            if (pState == ViewPager.SCROLL_STATE_IDLE) {
                scrollToTab(viewPager.getCurrentItem(), 0);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(pState);
            }
        }

        @Override
        public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) {
            currentPage = pPosition;
            positionOffset = pPositionOffset;

            // Converts the page fraction to pixels of this tab's width. Example: a 200 px tab at
            // offset 0.5 scrolls 100 px past its left edge.
            scrollToTab(pPosition, (int) (tabsContainer.getChildAt(pPosition).getWidth() * pPositionOffset));
            invalidate();

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(pPosition, pPositionOffset, pPositionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int pPosition) {
            // Only the colors change on selection; the indicator's position comes from
            // onPageScrolled.
            updateTabColors(pPosition);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(pPosition);
            }
        }
    }

    /**
     * Carries the current page through instance state on top of the superclass state.
     */
    public static class SavedState extends BaseSavedState {
        public int savedPosition;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the super state, in the same order the Parcel constructor reads it
            // back.
            dest.writeInt(savedPosition);
        }

        /**
         * Android looks up this CREATOR field to rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel pIn) {
                        return new SavedState(pIn);
                    }

                    @Override
                    public SavedState[] newArray(int pSize) {
                        return new SavedState[pSize];
                    }
                };

        public SavedState(Parcelable pSuperState) {
            super(pSuperState);
        }

        public SavedState(Parcel pIn) {
            super(pIn);
            savedPosition = pIn.readInt();
        }
    }
}
