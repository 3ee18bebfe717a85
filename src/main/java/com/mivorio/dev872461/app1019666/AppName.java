package com.mivorio.dev872461.app1019666;

import android.content.Context;

/**
 * The app's name, for the "Listening to %s" fallback text.
 */
public final class AppName
{
    /**
     * The resource id of the app label.
     */
    public static int getNameResId(Context context)
    {
        // labelRes is 0 when the manifest label is a plain string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name for a resource id from getNameResId.
     */
    public static String getName(Context context, int resId)
    {
        return context.getString(resId);
    }
}
