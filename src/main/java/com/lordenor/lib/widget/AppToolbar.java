/*
 * A Toolbar that inflates its own title TextView into itself and styles it from AppToolbar
 * attributes during construction. The attributes control the back icon, title text, background,
 * title color and size, and elevation. The shorter constructors chain to the three-argument one
 * using the theme's toolbarStyle.
 */
package com.lordenor.lib.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TintTypedArray;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lordenor.lib.R;

public class AppToolbar extends Toolbar {

    /**
     * Holds the TextView found in the inflated layout; the styling below is applied only while it
     * is non-null.
     */
    private AppCompatTextView toolbarTitle;

    public AppToolbar(Context context) {
        this(context, null);
    }

    public AppToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toolbarStyle);
    }

    public AppToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With attachToRoot true the returned view is this toolbar, so the findViewById below
        // searches the toolbar's children.
        View view = LayoutInflater.from(context).inflate(R.layout.toolbar_title, this, true);
        this.toolbarTitle = view.findViewById(R.id.tv_toolbar_title);
        TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.AppToolbar, defStyleAttr, 0);
        // show back
        if (array.getBoolean(R.styleable.AppToolbar_showBack, true)) {
            // The back icon is shown unless showBack is false. Only the icon is set here, with no
            // click handling.
            setNavigationIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_back));
        }
        // title
        CharSequence title = array.getText(R.styleable.AppToolbar_toolbar_title);
        // A missing or empty title leaves the layout's own text unchanged.
        if (!TextUtils.isEmpty(title)) {
            if (this.toolbarTitle != null) {
                this.toolbarTitle.setText(title);
            }
        }
        // background
        if (array.hasValue(R.styleable.AppToolbar_toolbar_background)) {
            ViewCompat.setBackground(this, array.getDrawable(R.styleable.AppToolbar_toolbar_background));
        } else {
            // Without the attribute the background is forced to white, replacing any background
            // from the style.
            ViewCompat.setBackground(this, ContextCompat.getDrawable(context, R.color.white));
        }
        // title text color
        if (array.hasValue(R.styleable.AppToolbar_toolbar_title_text_color)) {
            if (this.toolbarTitle != null) {
                this.toolbarTitle.setTextColor(array.getColor(R.styleable.AppToolbar_toolbar_title_text_color, 0));
            }
        }
        // title text size px
        if (array.hasValue(R.styleable.AppToolbar_toolbar_title_text_size)) {
            if (this.toolbarTitle != null) {
                // getDimensionPixelOffset truncates to whole pixels, so 36.6px becomes 36. The
                // size is set in PX so it is not scaled again.
                this.toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, array.getDimensionPixelOffset(R.styleable.AppToolbar_toolbar_title_text_size, 0));
            }
        }
        // show elevation
        if (array.getBoolean(R.styleable.AppToolbar_toolbar_show_elevation, true)) {
            // setElevation takes pixels, so this is 10 raw pixels, not 10dp.
            ViewCompat.setElevation(this, 10f);
        }
        array.recycle();
    }

    public final AppCompatTextView getToolbarTitle() {
        return toolbarTitle;
    }

    /**
     * Only replaces the stored reference; the given view is not added to the toolbar.
     */
    public final void setToolbarTitle(AppCompatTextView toolbarTitle) {
        this.toolbarTitle = toolbarTitle;
    }
}
