package com.weldalix.nadaderingmobillegends;

import android.content.Context;

// The app's name, as shown in share texts.
final class AppNames
{
    private AppNames()
    {
    }

    static int getAppNameResId(Context context)
    {
        return R.string.app_name;
    }

    static String getAppName(Context context, int nameId)
    {
        return context.getString(nameId);
    }
}
