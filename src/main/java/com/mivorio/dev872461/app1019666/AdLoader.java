package com.mivorio.dev872461.app1019666;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not rebuilt): it loads nothing, so the ad layout stays empty.
 */
public final class AdLoader
{
    /**
     * Would load a banner into the layout; does nothing.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout)
    {
    }

    /**
     * Would reset the ad state; does nothing.
     */
    public static void refresh()
    {
    }
}
