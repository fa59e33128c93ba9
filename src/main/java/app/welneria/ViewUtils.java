package app.welneria;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * Compound drawables of text views.
 */
public class ViewUtils {

    /**
     * Puts the drawable on the left of the text.
     */
    public static void setTextDrawable(Context context, TextView view, int drawableId) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        view.setCompoundDrawables(drawable, null, null, null);
    }

    public static void clearDrawable(Context context, TextView view) {
        view.setCompoundDrawables(null, null, null, null);
    }
}
