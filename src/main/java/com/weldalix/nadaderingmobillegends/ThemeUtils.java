package com.weldalix.nadaderingmobillegends;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

// Reads colors and themes from theme attributes.
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    // Return the resource id an attribute points at, or 0 if the theme has none.
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        return value.resourceId;
    }

    static Context getThemeContext(Context context, int theme)
    {
        return new ContextThemeWrapper(context, theme);
    }

    // Return the color of an attribute, or -1 if the theme has none.
    static int getAttrColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return -1;
        }
        return value.data;
    }

    static int getPrimaryColor(Context themeContext)
    {
        return getAttrColor(themeContext, R.attr.colorPrimary);
    }

    // The theme's accent color, or the primary color if the theme has none.
    static int getSecondaryColor(Context themeContext, int primaryColor)
    {
        int color = getAttrColor(themeContext, R.attr.colorAccent);
        return color == -1 ? primaryColor : color;
    }
}
