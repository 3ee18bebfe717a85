/*
 * Checks that a screen opens from its class with the expected action bar title and row count.
 * assertOpens builds a fresh AppHost for each screen, waits for the adapter to report exactly the
 * given number of rows, and only then compares the title with the string resource.
 */
package com.mivorio.dev872461.app1019666;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen opens from its launcher entry with its title and its rows. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    @BeforeClass
    public static void server()
    {
        AppHost.server();
    }

    private static void assertOpens(Class<? extends AppCompatActivity> screen, int titleRes, int rows)
    {
        AppHost host = new AppHost();
        AppCompatActivity activity = host.launch(screen).get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // An exact count is required, so a screen that shows more or fewer rows keeps the wait
        // going and does not pass.
        host.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == rows);
        assertEquals(activity.getString(titleRes), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void constantListShowsItsArrays()
    {
        assertOpens(Audio579701.class, R.string.Audio579701_activity_title, 4);
    }

    @Test
    public void feedListShowsTheEpisodes()
    {
        // Audio579705's feed list is opened by PlaylistJobsTest.
        assertOpens(Audio579739.class, R.string.Audio579739_activity_title, 4);
    }
}
