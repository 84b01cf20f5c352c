/*
 * Keeps a row of tabs in step with a ViewPager. setViewPager registers the strip as the pager's
 * page-change listener and builds one tab per adapter page, and each tab's click calls
 * setCurrentItem on the pager. The pager's onPageSelected then comes back here to fade the other
 * tabs and scroll the chosen one into view. Every page event is passed on to the single listener
 * set through setOnPageChangeListener. The setters for icons, expansion and text size rebuild the
 * tabs only once a pager is attached, because building reads the pager's adapter.
 */
package com.velsatra.bard.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsatra.bard.R;

/**
 * Strip of tabs bound to a ViewPager, one tab per page. A tab shows the page icon when the adapter
 * is an IconTabProvider and icons are used or the page has no title, otherwise the upper-cased
 * title. Tapping a tab selects its page; the selected tab is opaque and the others are faded. Tabs
 * and icons take the strip's android:textColor (white by default).
 */
public class MenuTabStrip extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * Implemented by pager adapters that supply a drawable resource per page.
     */
    public interface IconTabProvider {
        int getPageIconResId(int position);
    }

    private LinearLayout tabsContainer;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private boolean useIcons;
    private boolean shouldExpand;
    private int textSize;
    private int textColor;

    public MenuTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only android:textColor is requested, so it sits at index 0; without the attribute, tab
        // text and icon tints are white.
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        this.textColor = attributes.getColor(0, Color.WHITE);
        attributes.recycle();
        // Fill viewport stretches the container to the strip's width, which the weighted tabs of
        // shouldExpand need in order to share it; when the tabs are wider than the strip, it
        // scrolls instead.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        this.tabsContainer = new LinearLayout(context);
        // The container is the strip's only child, so the tabs are its children in page order.
        addView(this.tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaching from an earlier pager stops that pager's page events from still selecting tabs
        // here.
        if(this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    public void setUseIcons(boolean useIcons) {
        this.useIcons = useIcons;
        if(this.viewPager != null) {
            notifyDataSetChanged();
        }
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        if(this.viewPager != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Text size of the title tabs in pixels.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        if(this.viewPager != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the tabs from the pager's current adapter.
     */
    public void notifyDataSetChanged() {
        // Needs an attached pager with an adapter, because the adapter is used without a null
        // check. Old tabs are dropped first so that the tab count matches the adapter.
        this.tabsContainer.removeAllViews();
        PagerAdapter adapter = this.viewPager.getAdapter();
        int padding = getResources().getDimensionPixelSize(R.dimen.default_margin_big);
        for(int i = 0; i < adapter.getCount(); i++) {
            CharSequence title = adapter.getPageTitle(i);
            View tab;
            // Example: an IconTabProvider adapter with useIcons off still gets an icon for a page
            // whose title is null or empty. Any other adapter always gets text tabs.
            if(adapter instanceof IconTabProvider && (this.useIcons || TextUtils.isEmpty(title))) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(((IconTabProvider) adapter).getPageIconResId(i));
                icon.setScaleType(ImageView.ScaleType.CENTER);
                // SRC_IN keeps the icon's shape and paints it entirely in the text colour.
                icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
                tab = icon;
            }
            else {
                TextView text = new TextView(getContext());
                text.setText(title == null ? "" : title.toString().toUpperCase());
                text.setGravity(Gravity.CENTER);
                text.setSingleLine();
                text.setTextColor(this.textColor);
                // A size of zero or less keeps the TextView's default size.
                if(this.textSize > 0) {
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
                }
                tab = text;
            }
            tab.setPadding(padding, 0, padding, 0);
            // Copied to a final local so that each listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuTabStrip.this.viewPager.setCurrentItem(position);
                }
            });
            // With shouldExpand, each tab gets zero width and weight 1, so four tabs in a 400 px
            // strip are 100 px each. Otherwise a tab is as wide as its content plus padding.
            this.tabsContainer.addView(tab, this.shouldExpand
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Re-applies the fade to the freshly built tabs for the page already showing.
        selectTab(this.viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for(int i = 0; i < this.tabsContainer.getChildCount(); i++) {
            // Child indexes equal page positions because tabs were added in page order.
            this.tabsContainer.getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
        }
        // getChildAt gives null for a position outside the tabs, and then no scroll is tried.
        // Otherwise the target centres the tab: in a 400 px strip, a 100 px tab whose left edge is
        // at 500 scrolls to 350, which places it between 150 and 250 on screen.
        View tab = this.tabsContainer.getChildAt(position);
        if(tab != null) {
            // Keeps the selected tab in view when the tabs are wider than the strip
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Events are forwarded only when a listener was set; the strip itself reacts only to
        // selection.
        if(this.onPageChangeListener != null) {
            this.onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The strip is updated before the outside listener hears of the new page.
        selectTab(position);
        if(this.onPageChangeListener != null) {
            this.onPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if(this.onPageChangeListener != null) {
            this.onPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
