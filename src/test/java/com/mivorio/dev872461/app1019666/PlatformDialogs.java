package com.mivorio.dev872461.app1019666;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The platform's managed dialogs, for every run (robolectric.properties): Robolectric's ShadowActivity
 * keeps dialogs in a map of its own, which a rotation does not restore, removeDialog does not
 * dismiss, and a second showDialog does not prepare again.
 */
@Implements(Activity.class)
public class PlatformDialogs extends ShadowActivity
{
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
        // @Direct calls Activity's own method instead of this shadow's, so the platform keeps and
        // restores the dialogs.
        return reflector(Platform.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id)
    {
        reflector(Platform.class, activity).removeDialog(id);
    }

    /**
     * Reflector view of Activity used to reach its real dialog methods.
     */
    @ForType(Activity.class)
    interface Platform
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
