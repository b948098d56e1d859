// Stand-in for the ad and analytics services, which are not rebuilt here: it shows no ads and
// only keeps the last screen logged.
package com.weldalix.nadaderingmobillegends;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
    static String lastScreen;

    private AdManager()
    {
    }

    public static void loadBannerAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void refresh()
    {
    }

    public static void resume()
    {
    }

    public static void logScreen(String type, String title)
    {
        lastScreen = type + ": " + title;
    }
}
