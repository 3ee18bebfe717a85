package com.mivorio.dev872461.app1019666;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for tinting the control bar.
 */
public final class ThemeUtils
{
    /**
     * The resource id an attribute of the context's theme points to (e.g. a theme overlay), or 0.
     */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // References are followed. resourceId is 0 when the attribute resolves to a plain value
        // rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    /**
     * The context wrapped in the given theme.
     */
    public static Context getThemedContext(Context context, int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getForegroundColor(Context context)
    {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the active colour at half its alpha when the theme has
     * none.
     */
    public static int getInactiveColor(Context context, int activeColor)
    {
        int color = getAttrColor(context, android.R.attr.textColorSecondary);
        // A theme colour of 0 (transparent black) counts as unset.
        if (color != 0)
            return color;
        // >>> keeps the alpha unsigned. For example, 0xFF112233 gives 0x7F112233.
        return (activeColor & 0x00FFFFFF) | (((activeColor >>> 24) / 2) << 24);
    }

    /**
     * The colour of a theme attribute, or 0 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        // The array is returned to the pool and must not be read after this.
        values.recycle();
        return color;
    }
}
