/*
 * Drives the Audio579705 screen and its playlist manager under Robolectric, checking the rows the
 * screen shows, the statuses the manager broadcasts and stores, and how often the feed is fetched
 * from the media server. Each screen is opened through launch, which records its controller so the
 * @After method can destroy it, and each receiver from statuses is recorded so it is unregistered
 * there too. openExpanded is the common starting point: it waits until the rows equal EXPANDED and
 * the stored status is SAVED together. Fetch counts are always compared with a count taken earlier
 * in the same test, so fetches made before that point do not matter.
 */
package com.mivorio.dev872461.app1019666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

/** The podcast screen Audio579705: its feed is expanded, saved, loaded again, refreshed, and a failed fetch; a cancelled expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest
{
    /**
     * Path of the feed on the server; requestCount is keyed by it, and the player test takes the
     * feed's file name from it by dropping the /media/ prefix.
     */
    private static final String FEED = "/media/podcast579705.xml";
    /**
     * File the manager saves into the app's files directory; tests check that it exists and
     * rewrite its savedTimeMillis.
     */
    private static final String FILE = "Audio579705_playlist.json";
    /**
     * After expansion the feed entry becomes its two episodes between the asset tone and the
     * remote tone, so three entries give four rows.
     */
    private static final List<String> EXPANDED = Arrays.asList("Tone C", "Episode 1", "Episode 2", "Remote Tone 2");

    /**
     * JUnit makes a new instance for each test, so the host and both lists below start fresh each
     * time.
     */
    private final AppHost host = new AppHost();
    private final List<ActivityController<Audio579705>> open = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @BeforeClass
    public static void server()
    {
        // The feed tests need the server running; tests that stop it call this again in a finally
        // block.
        AppHost.server();
    }

    /** Closes the screens still open, so that they do not answer the next test's broadcasts. */
    @After
    public void close()
    {
        // Goes through close, which skips controllers a test has already destroyed.
        for (ActivityController<Audio579705> controller : open)
            close(controller);
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    /** The STATUS extras of the manager's broadcasts of this name, from now on. */
    private List<String> statuses(String broadcast)
    {
        // Uses the Audio579705 manager's prefix, so the filter's action is that prefix followed by
        // broadcast. and the name.
        return statuses(Audio579705_PlaylistManager.getActionPrefix(), broadcast);
    }

    private List<String> statuses(String managerPrefix, String broadcast)
    {
        List<String> statuses = new ArrayList<>();
        // LocalBroadcastManager delivers on the main looper, so the list fills only as the host
        // runs that queue and is read after runUntil or settle.
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only the STATUS extra is kept; a broadcast without it adds null.
                statuses.add(intent.getStringExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.STATUS"));
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast." + broadcast);
        // An intent filter rejects an intent carrying a category it does not list, so
        // CATEGORY_DEFAULT is added for intents that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        // Recorded so the @After method can unregister it.
        receivers.add(receiver);
        return statuses;
    }

    private ActivityController<Audio579705> launch()
    {
        ActivityController<Audio579705> controller = host.launch(Audio579705.class);
        open.add(controller);
        return controller;
    }

    private void close(ActivityController<Audio579705> controller)
    {
        // A test may already have destroyed the activity through the controller; the lifecycle is
        // not run a second time.
        if (!controller.get().isDestroyed())
            controller.pause().stop().destroy();
        // Settles the host so work queued by the teardown is done before the test goes on.
        host.settle();
    }

    /** Opens the screen and waits until it shows the expanded list and the manager has saved it. */
    private Audio579705 openExpanded(ActivityController<Audio579705> controller)
    {
        Audio579705 activity = controller.get();
        // Both must hold at once: the rows alone can already match before the manager has written
        // the file.
        host.runUntil(() -> rows(activity).equals(EXPANDED) && status() == PlaylistStatus.SAVED);
        return activity;
    }

    /** The titles of the rows the screen's list shows. */
    private static List<String> rows(Audio579705 activity)
    {
        // The adapter is null until the list arrives; the loop then yields an empty list instead
        // of failing.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            titles.add(((AudioItem) adapter.getItem(i)).title);
        return titles;
    }

    private PlaylistStatus status()
    {
        // Reads the status the manager stored for the app, not the last one broadcast.
        return Audio579705_PlaylistManager.getStoredStatus(host.app);
    }

    private static boolean spinning(Audio579705 activity)
    {
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item gets an action view while a fetch runs, so a non-null action view
        // counts as the spinner being on.
        return refresh.getActionView() != null;
    }

    @Test
    public void feedIsExpandedSavedAndShownFromTheFileAfterARestart()
    {
        ActivityController<Audio579705> first = launch();
        openExpanded(first);
        assertTrue(new File(host.app.getFilesDir(), FILE).isFile());
        // Count after the first launch; the second launch must not raise it, since its list comes
        // from the file.
        int fetches = AppHost.server().requestCount(FEED);
        close(first);

        openExpanded(launch());
        // One more settle, so a fetch the second launch might start would be counted before the
        // comparison.
        host.settle();
        assertEquals(fetches, AppHost.server().requestCount(FEED));
    }

    @Test
    public void refreshFetchesTheFeedAgain()
    {
        Audio579705 activity = openExpanded(launch());
        int fetches = AppHost.server().requestCount(FEED);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(spinning(activity));
        // The refresh is done once exactly one more fetch is counted, the status is SAVED again
        // and the spinner is off.
        host.runUntil(() -> AppHost.server().requestCount(FEED) == fetches + 1 && status() == PlaylistStatus.SAVED && !spinning(activity));
        assertEquals(EXPANDED, rows(activity));
    }

    @Test
    public void feedThatCannotBeFetchedEndsInErrorAndKeepsTheList() throws Exception
    {
        Audio579705 activity = openExpanded(launch());
        // Registered after the first load, so only ERROR broadcasts from the refresh are
        // collected.
        List<String> errors = statuses("ERROR");
        // With the server down, the refresh fetch fails.
        AppHost.stopServer();
        try
        {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(spinning(activity));
            host.runUntil(() -> !errors.isEmpty() && !spinning(activity));
        }
        finally
        {
            // Restarts the server even if an assertion fails, so later tests can still fetch.
            AppHost.server();
        }
        // Exactly one ERROR broadcast, with status ERROR_EXPANDING, and the rows from before stay
        // in place.
        assertEquals(Arrays.asList(PlaylistStatus.ERROR_EXPANDING.name()), errors);
        assertEquals(EXPANDED, rows(activity));
    }

    @Test
    public void playerTakesTheListThatARefreshExpandedAfterTheScreenClosed() throws Exception
    {
        ActivityController<Audio579705> controller = launch();
        Audio579705 activity = openExpanded(controller);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Clicking the row at position 1, Episode 1, makes AudioService play; the test waits for
        // that before touching the feed.
        AudioService player = host.service(AudioService.class);
        host.runUntil(player::isPlaying);

        // the feed has a third episode now
        Path media = Files.createTempDirectory("media");
        // The stub media is copied into a temporary folder so the feed can be edited without
        // touching the stubs.
        for (File file : new File("stubs/media").listFiles())
            Files.copy(file.toPath(), media.resolve(file.getName()));
        Path feed = media.resolve(FEED.substring("/media/".length()));
        // A third episode item, reusing the second episode's wav, is appended just before the
        // closing channel tag.
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8).replace("</channel>",
                "<item><title>Episode 3</title><enclosure url=\"" + AppHost.SERVER + "/media/episode_579705_2.wav\"/></item></channel>")
                .getBytes(StandardCharsets.UTF_8));
        AppHost.stopServer();
        // Another server is started on MediaServer.DEFAULT_PORT over the edited folder; the test
        // relies on the feed's address now answering with the edited feed.
        MediaServer server = MediaServer.start(MediaServer.DEFAULT_PORT, media.toFile());
        try
        {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // The screen is destroyed right after the click, so the refresh has to finish in the
            // manager with no screen open.
            controller.pause().stop().destroy();
            // The new server counts from zero, so one request means the refresh fetched the edited
            // feed.
            host.runUntil(() -> server.requestCount(FEED) == 1 && status() == PlaylistStatus.SAVED);
            host.settle();
        }
        finally
        {
            server.stop();
            AppHost.server();
        }
        // Five tracks: the asset tone, three episodes and the remote tone; the player is still on
        // Episode 1 at index 1, so the new list was taken without losing the current track.
        assertEquals(5, player.getPlaylist().size());
        assertEquals("Episode 1", player.getCurrentItem().title);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }

    /** A CANCEL stays in force for the manager: a later EXPAND is reported cancelled, once. */
    @Test
    public void expandAfterACancelIsReportedCancelledOnce()
    {
        Playlist.Builder list = new Playlist.Builder(host.app);
        list.playlistKey = "Audio579701/playlist_0";
        // Both managers get a current playlist built from the same builder and key before they are
        // sent any action.
        Audio579701_PlaylistManager.setCurrentPlaylist(list.build());
        Audio579705_PlaylistManager.setCurrentPlaylist(list.build());
        String[] prefixes = {Audio579701_PlaylistManager.getActionPrefix(), Audio579705_PlaylistManager.getActionPrefix()};
        Class<?>[] managers = {Audio579701_PlaylistManager.class, Audio579705_PlaylistManager.class};
        // Runs once for each of the two managers, pairing the prefix and class at the same index.
        for (int i = 0; i < managers.length; i++)
        {
            List<String> errors = statuses(prefixes[i], "ERROR");
            host.app.startService(new Intent(prefixes[i] + "action.CANCEL", null, host.app, managers[i]));
            host.app.startService(new Intent(prefixes[i] + "action.EXPAND", null, host.app, managers[i]));
            host.settle();
            // The prefix is the assertion message, so a failure names the manager; exactly one
            // CANCELLED_EXPANDING ERROR is expected after the CANCEL then EXPAND.
            assertEquals(prefixes[i], Arrays.asList(PlaylistStatus.CANCELLED_EXPANDING.name()), errors);
        }
    }

    @Test
    public void fileOlderThanADayIsExpandedAgain() throws Exception
    {
        ActivityController<Audio579705> first = launch();
        openExpanded(first);
        close(first);
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the save time back 25 hours, one hour past a day, so the next load finds the file
        // too old.
        json.put("savedTimeMillis", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        // FileOutputStream truncates the file, so only the edited JSON remains in it.
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        int fetches = AppHost.server().requestCount(FEED);
        // Registered before the second launch so the PLAYLIST_NOT_LOADED broadcast of its load is
        // caught.
        List<String> notLoaded = statuses("PLAYLIST_NOT_LOADED");

        openExpanded(launch());
        // The load reports STALE once and the feed is fetched again, so the count must rise.
        assertEquals(Arrays.asList(PlaylistStatus.STALE.name()), notLoaded);
        assertTrue(AppHost.server().requestCount(FEED) > fetches);
    }
}
