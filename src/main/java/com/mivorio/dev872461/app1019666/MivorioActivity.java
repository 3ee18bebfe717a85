package com.mivorio.dev872461.app1019666;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: inflates the screen's content view, sets up the toolbar as the action
 * bar and declares the hooks the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /**
     * Checks whether a screen's parent activity can be reached.
     */
    public static class ParentChecker
    {
        public ParentChecker()
        {
        }

        /**
         * True when any of the screen's parent class names loads. The style is ignored.
         */
        boolean isReachable(Activity a, String style)
        {
            // The activity must be a MivorioActivity, or the cast throws ClassCastException. A
            // null array or an empty one, which is the default, gives false.
            String[] names = ((MivorioActivity) a).getParentClassNamesArray();
            if (names == null)
                return false;
            for (String name : names)
            {
                try
                {
                    // The first name that loads wins. Class.forName also initialises that class.
                    Class.forName(name);
                    return true;
                }
                catch (ClassNotFoundException e)
                {
                    // not present; try the next name
                }
            }
            return false;
        }
    }

    /**
     * Inflates the content view, then sets up the toolbar, so that the screens can look up their
     * views right after super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This is the abstract no-argument hook, not Activity.setContentView(int). It must run
        // before findViewById below, or the toolbar is not found.
        setContentView();

        if (isToolbarEnabled())
        {
            // The layout must contain a Toolbar with id R.id.toolbar. Without one,
            // setSupportActionBar is skipped.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        // Up is shown only when the screen overrides isParentReachable(), because the default is
        // false.
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Tells the screen, once its controls are inflated, that there is no toolbar swatch.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The base always passes -1, -1, and it does so after the subclass's onCreate has
        // completed.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Up closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Up finishes the screen instead of starting the parent, so the user returns to
            // whatever lies below in the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Whether Up is shown and handled.
     */
    protected boolean isParentReachable()
    {
        return false;
    }

    /**
     * Class names of the possible parent activities.
     */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    /**
     * Title label for analytics; not used by the base.
     */
    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    /**
     * Type label for analytics; not used by the base.
     */
    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    /**
     * Whether the screen sets the window colours itself; not used by the base.
     */
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Whether the screen is a detail screen; not used by the base.
     */
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Whether the layout's toolbar becomes the action bar.
     */
    protected boolean isToolbarEnabled()
    {
        return false;
    }

    /**
     * Called once after onCreate with the toolbar colour and its text colour; -1 means none.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
    }

    /**
     * Called when a delayed ad load is due; the ad stand-in never calls it.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Sets the action bar title.
     */
    void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu; the inflater and the flag are not used.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Closes an open context menu.
     */
    void removeContextMenu()
    {
        closeContextMenu();
    }

    /**
     * Slot for an image in the track-info views; there is none.
     */
    void addInfoImage()
    {
    }
}
