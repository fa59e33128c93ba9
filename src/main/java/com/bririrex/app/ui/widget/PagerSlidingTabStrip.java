package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * 与 ViewPager 联动的 tab 栏：每页一个等宽 tab，点击切页，切页后 updateTabStyles 刷新选中样式。
 * 适配器实现 TabIconProvider 时为图标 tab，否则为标题文字 tab。
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /** 图标 tab 的适配器：每页的选中与未选中图标 */
    public interface TabIconProvider {
        Drawable getSelectedIcon(int position);

        Drawable getUnselectedIcon(int position);
    }

    protected LinearLayout tabsContainer;
    protected ViewPager pager;
    protected int tabCount;
    protected int tabTextSize;
    protected int iconSize;
    protected boolean showIconTitle = true;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabStyles(position);
            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            if (adapter instanceof TabIconProvider) {
                addIconTab(i, ((TabIconProvider) adapter).getUnselectedIcon(i));
            } else {
                addTextTab(i, adapter.getPageTitle(i));
            }
        }
        updateTabStyles(pager.getCurrentItem());
    }

    protected void addTextTab(int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
        addTab(position, tab);
    }

    protected void addIconTab(int position, Drawable drawable) {
        ImageView tab = new ImageView(getContext());
        tab.setImageDrawable(drawable);
        addTab(position, tab);
    }

    protected void addTab(final int position, View tab) {
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position);
            }
        });
        tabsContainer.addView(tab, position, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F));
    }

    /** 无标题（空标题）的页只显示图标 */
    protected boolean isTitleHidden(int position) {
        CharSequence title = pager.getAdapter().getPageTitle(position);
        return title == null || title.length() == 0;
    }

    /** 刷新 tab 的选中样式，position 为选中页 */
    protected void updateTabStyles(int position) {
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < tabCount; i++) {
            View tab = tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            if (adapter instanceof TabIconProvider && tab instanceof ImageView) {
                TabIconProvider provider = (TabIconProvider) adapter;
                ((ImageView) tab).setImageDrawable(i == position ? provider.getSelectedIcon(i) : provider.getUnselectedIcon(i));
            }
        }
    }
}
