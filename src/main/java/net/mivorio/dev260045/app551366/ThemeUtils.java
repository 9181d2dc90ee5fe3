/*
 * resolveAttr finds the style resource a theme attribute names, and createThemedContext wraps a
 * context in that style. The colour getters then read from the wrapped context, so they expect
 * such a themed context.
 */
package net.mivorio.dev260045.app551366;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the theme that a theme attribute (such as toolbar_theme) points to.
 */
public final class ThemeUtils {

    /** Used when a theme gives no text colour. */
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; the result is 0 when the theme
        // lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The themed primary text colour. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
    }

    /** The themed secondary text colour, else the fallback. */
    public static int getTintColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        // A single attribute is requested, so its value is at index 0.
        TypedArray values = themed.obtainStyledAttributes(new int[] {attr});
        ColorStateList colors = values.getColorStateList(0);
        // Recycled right after the read, since the ColorStateList has already been taken out.
        values.recycle();
        // getDefaultColor is the colour for no special state; an unset attribute gives the
        // fallback.
        return colors != null ? colors.getDefaultColor() : fallback;
    }
}
