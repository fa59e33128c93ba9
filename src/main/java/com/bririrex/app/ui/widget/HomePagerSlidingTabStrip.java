/*
 * Builds the home screen's tabs as an icon, optionally with a title below it, and recolors them
 * whenever the selected page changes. addIconTab creates either a bare ImageView or a vertical
 * LinearLayout that holds the icon at index 0 and the title at index 1. updateTabStyles relies on
 * that child order to swap icons from the adapter's TabIconProvider and to set text colors, with
 * separate backgrounds and colors in the car theme.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;

import app.core.AppConfig;
import app.welneria.ScreenUtils;

/**
 * 定制首页滑动tab
 *
 */
public class HomePagerSlidingTabStrip extends PagerSlidingTabStrip {
    /**
     * Selected title colors, one for each tab position 0 to 3, loaded from resources on the first
     * updateTabStyles call together with the unselected color.
     */
    private int[] selectedTextColors;
    private int unselectedTextColor;
    
    public HomePagerSlidingTabStrip(Context context) {
        super(context);
    }

    public HomePagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomePagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void addIconTab(final int position, Drawable drawable) {
        View tabContainer;
        ImageView tabIcon = new ImageView(getContext());
        tabContainer = tabIcon;
        tabIcon.setImageDrawable(drawable);
        tabIcon.setAdjustViewBounds(true);
        // A title is added only when icon titles are enabled and this position's title is not
        // hidden; otherwise the tab is the bare ImageView.
        if(showIconTitle && !isTitleHidden(position)) {
            LinearLayout titledTab = new LinearLayout(getContext());
            titledTab.setOrientation(LinearLayout.VERTICAL);
            titledTab.setGravity(Gravity.CENTER);
            tabContainer = titledTab;
            titledTab.addView(tabIcon, 0,
                new FrameLayout.LayoutParams(iconSize, iconSize));
            TextView tabTitleText = new TextView(getContext());
            tabTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            tabTitleText.setGravity(Gravity.CENTER);
            tabTitleText.setTextColor(getContext().getResources().getColor(R.color.widget_home_pager_tab_text_unselect_color));
            // The title text comes from the adapter's page title for this position.
            tabTitleText.setText(pager.getAdapter().getPageTitle(position).toString());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The title sits 5 dp below the icon in the car theme and directly under it otherwise.
            layoutParams.topMargin= ScreenUtils.dp2px(getContext(), AppConfig.isCarTheme() ? 5.0F : 0.0F);
            titledTab.addView(tabTitleText, 1,
                layoutParams);
            
        }
        addTab(position, tabContainer);
        
    }
    
    @Override
    protected void updateTabStyles(int position) {
        // Colors load only once, because the array stays set after the first call.
        if(selectedTextColors == null) {
            Resources res = getContext().getResources();
            selectedTextColors = new int[4];
            selectedTextColors[0] =res.getColor(R.color.widget_home_pager_tab_text_select_color_0);
            selectedTextColors[1] =res.getColor(R.color.widget_home_pager_tab_text_select_color_1);
            selectedTextColors[2] =res.getColor(R.color.widget_home_pager_tab_text_select_color_2);
            selectedTextColors[3] =res.getColor(R.color.widget_home_pager_tab_text_select_color_3);
            unselectedTextColor = res.getColor(R.color.widget_home_pager_tab_text_unselect_color);
        }
        // Adapters that don't provide icons get no restyling, although the colors above are still
        // loaded.
        if(!(pager.getAdapter() instanceof PagerSlidingTabStrip.TabIconProvider))
            return;

        // First pass: every tab except the selected one gets its unselected icon; titled tabs get
        // gray text and a divider background in the car theme, and the unselected color otherwise.
        for(int i = 0; i < tabCount; i++) {
            if(i == position)
                continue;
            View v = tabsContainer.getChildAt(i);
            if(v instanceof LinearLayout) {
                LinearLayout child = (LinearLayout) v;
                ((ImageView) child.getChildAt(0)).setImageDrawable(((TabIconProvider)pager.getAdapter()).getUnselectedIcon(i));
                ((ImageView) child.getChildAt(0)).setAdjustViewBounds(true);
                TextView textView;
                int textColor;
                if (AppConfig.isCarTheme()){
                    v.setBackgroundResource(R.drawable.car_divide);
                    textView = (TextView)child.getChildAt(1);
                    textColor = getResources().getColor(R.color.gray_8d959d);
                }else {
                    textView = (TextView)child.getChildAt(1);
                    textColor = unselectedTextColor;
                }
                textView.setTextColor(textColor);
            }
            else {
                ((ImageView)v).setImageDrawable(((TabIconProvider)pager.getAdapter()).getUnselectedIcon(i));
                ((ImageView)v).setAdjustViewBounds(true);
            }
        }

        // Second pass: the selected tab gets its selected icon; a titled tab gets a blue
        // background with light text in the car theme.
        View v = tabsContainer.getChildAt(position);
        if(v instanceof LinearLayout) {
            LinearLayout child = (LinearLayout) v;
            ((ImageView) child.getChildAt(0)).setImageDrawable(((TabIconProvider)pager.getAdapter()).getSelectedIcon(position));
            ((ImageView) child.getChildAt(0)).setAdjustViewBounds(true);
            if (AppConfig.isCarTheme()){
                v.setBackgroundColor(getResources().getColor(R.color.blue_2271f2));
                ((TextView)child.getChildAt(1)).setTextColor(getResources().getColor(R.color.white_efecf2));
            }else {
                // Positions beyond the color array fall back to the first color; for example,
                // position 5 uses selectedTextColors[0].
                int index = selectedTextColors.length > position?position:0;
                ((TextView)child.getChildAt(1)).setTextColor(selectedTextColors[index]);
            }

            
        }
        else {
            ((ImageView)v).setImageDrawable(((TabIconProvider)pager.getAdapter()).getSelectedIcon(position));
            ((ImageView)v).setAdjustViewBounds(true);
        }
    }
    
}
