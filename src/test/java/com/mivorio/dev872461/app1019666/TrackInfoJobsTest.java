/*
 * Tests the track info dialog that a row's long-press menu opens on each screen. pickTrackInfo
 * clicks the menu entry, the screen's loader fetches the data, and sections reads the dialog's six
 * text views in SECTIONS order, with null for hidden ones. holdLoaders blocks AsyncTask's serial
 * executor with one waiting task, so a loader started during the test stays queued. This lets the
 * cancel and rotation tests act before it runs. Every test calls AppHost.server once per class and
 * reads its status page and media under AppHost.SERVER.
 */
package com.mivorio.dev872461.app1019666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

/** "Track info" from a row's context menu, on each screen, against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest
{
    /**
     * Fixes the order of the lists that sections returns and that file builds: title, artist,
     * album, year, shoutcast, description.
     */
    private static final int[] SECTIONS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};
    /**
     * Expected multi-line texts are joined with the platform line separator.
     */
    private static final String NL = System.lineSeparator();

    @BeforeClass
    public static void server()
    {
        AppHost.server();
    }

    /** Opens the screen and waits for its four rows. */
    private static <A extends Activity> ActivityController<A> open(AppHost host, Class<A> screen)
    {
        ActivityController<A> controller = host.launch(screen);
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        host.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
        return controller;
    }

    /** Long-presses the row and picks "Track info" from the context menu it shows. */
    private static void pickTrackInfo(AppHost host, Activity activity, int row)
    {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(row);
        // Waits for the layout that brings the row into view before long-pressing it.
        host.runUntil(() -> recycler.findViewHolderForAdapterPosition(row) != null);
        recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++)
        {
            MenuItem item = (MenuItem) menu.getItemAtPosition(i);
            // All three must match: group 6, an item id equal to the row index (row 3 needs item
            // id 3) and the Track info title. A row whose menu lacks such an entry reaches fail.
            if (item.getGroupId() == 6 && item.getItemId() == row
                    && item.getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info)))
            {
                menu.performItemClick(null, i, item.getItemId());
                return;
            }
        }
        fail("no Track info entry on row " + row);
    }

    private static boolean infoShowing()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog is told apart from the row menu or a progress dialog only by whether it
        // holds R.id.title_text.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /** The sections the open info dialog shows (null = hidden), in layout order. */
    private static List<String> sections()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] texts = new String[SECTIONS.length];
        for (int i = 0; i < SECTIONS.length; i++)
        {
            TextView view = dialog.findViewById(SECTIONS[i]);
            // Sections with any visibility other than VISIBLE give null, which is why expected
            // lists spell hidden sections as null.
            texts[i] = view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
        }
        return Arrays.asList(texts);
    }

    /** Track info on the row; returns the sections of the dialog and closes it with OK. */
    private static List<String> trackInfo(AppHost host, Activity activity, int row)
    {
        pickTrackInfo(host, activity, row);
        host.runUntil(TrackInfoJobsTest::infoShowing);
        List<String> shown = sections();
        // button1 is the dialog's positive button. Clicking OK closes this dialog, so the next
        // trackInfo call waits on a new one.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        return shown;
    }

    /**
     * A file has no shoutcast section, so that position is always null here.
     */
    private static List<String> file(String title, String artist, String album, String year, String description)
    {
        return Arrays.asList(title, artist, album, year, null, description);
    }

    private static String read(String url) throws IOException
    {
        try (InputStream in = new URL(url).openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void liveStreamShowsTheServersStatus() throws IOException
    {
        // Opens and reads a connection to /stream before fetching the status. The status is then
        // asserted to count at least one listener, and the connection is closed in finally.
        HttpURLConnection listener = (HttpURLConnection) new URL(AppHost.SERVER + "/stream").openConnection();
        listener.getInputStream();
        try
        {
            // Strips tags and splits into at most seven fields, so commas after the sixth stay
            // inside status[6]. For "a,b,c,d,e,f,g,h" status[6] is "g,h". Indexes 0 and 4 fill the
            // current-listeners string, 2 the peak, 3 the max and 5 the bitrate.
            String[] status = read(AppHost.SERVER + "/7.html").replaceAll("<[^>]*>", "").split(",", 7);
            assertTrue(Integer.parseInt(status[0]) > 0);
            for (Class<? extends Activity> screen : Arrays.asList(Audio579701.class, Audio579739.class))
            {
                AppHost host = new AppHost();
                Activity activity = open(host, screen).get();
                String shoutcast = activity.getString(R.string.metadata_status_online) + NL
                        + activity.getString(R.string.metadata_current_listeners, Integer.parseInt(status[0]), Integer.parseInt(status[4])) + NL
                        + activity.getString(R.string.metadata_peak_listeners, Integer.parseInt(status[2])) + NL
                        + activity.getString(R.string.metadata_max_listeners, Integer.parseInt(status[3])) + NL
                        + activity.getString(R.string.metadata_bitrate, Integer.parseInt(status[5]));
                // Row 3 must show the title, a blank line and status[6] as one section. Artist,
                // album and year stay hidden, and the shoutcast text is built above.
                assertEquals(screen.getSimpleName(), Arrays.asList("Live Radio" + NL + NL + status[6], null, null, null, shoutcast,
                        "A live stream"), trackInfo(host, activity, 3));
            }
        }
        finally
        {
            listener.disconnect();
        }
    }

    @Test
    public void assetAndRemoteFileShowTitleAndDescription() throws IOException
    {
        AppHost host = new AppHost();
        Activity activity = open(host, Audio579701.class).get();
        assertEquals(file("Tone A", null, null, null, "A bundled low tone"), trackInfo(host, activity, 0));
        assertEquals(file("Remote Tone 1", null, null, null, "A tone to download"), trackInfo(host, activity, 2));

        // 05 also shows the file's tags.
        host = new AppHost();
        activity = open(host, Audio579705.class).get();
        // The fake tags are keyed by a DataSource made from the asset's descriptor, start offset
        // and length. They only apply if the app opens its retriever with an equal source.
        DataSource assetSource;
        try (AssetFileDescriptor asset = activity.getAssets().openFd("Audio579705/playlist_1/tone_c.wav"))
        {
            assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        String remote = AppHost.SERVER + "/media/remote_tone_2.wav";
        // Remote tags are keyed by the URL string instead.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Tones");
        assertEquals(file("Tone C", "Tone Maker", null, "2019", "A bundled tone"), trackInfo(host, activity, 0));
        assertEquals(file("Remote Tone 2", null, "Remote Tones", null, "A tone to download"), trackInfo(host, activity, 3));

        host = new AppHost();
        activity = open(host, Audio579739.class).get();
        assertEquals(file("Tone D", null, null, null, "A bundled tone"), trackInfo(host, activity, 2));
    }

    @Test
    public void streamWithNoServerShowsTitleAndDescriptionOnly() throws IOException
    {
        // Binding port 0 yields a free port, and closing it straight away leaves nothing listening
        // there for the stream item.
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        AudioItem down = new AudioItem("http://localhost:" + port + "/stream", "Down Radio", "No server",
                AudioItem.TrackType.LIVE_STREAM);
        List<String> fallback = file("Down Radio", null, null, null, "No server");

        // The screens offer no such row, so the item goes where group 6 puts it, then dialog 3 as group 6 does.
        AppHost host = new AppHost();
        Audio579701 screen01 = open(host, Audio579701.class).get();
        // Sets the screen's field, then opens dialog 3 directly. Only title and description may
        // show. Each screen's recorded field is then checked: 01 and 05 record the URI, and 39
        // leaves lastMetadataUrl null.
        screen01.pendingItem = down;
        screen01.showDialog(3);
        host.runUntil(TrackInfoJobsTest::infoShowing);
        assertEquals(fallback, sections());
        assertEquals(down.uri, screen01.lastBadHtml);

        host = new AppHost();
        Audio579705 screen05 = open(host, Audio579705.class).get();
        screen05.trackInfoItem = down;
        screen05.showDialog(3);
        host.runUntil(TrackInfoJobsTest::infoShowing);
        assertEquals(fallback, sections());
        assertEquals(down.uri, screen05.lastBad7Html);

        host = new AppHost();
        Audio579739 screen39 = open(host, Audio579739.class).get();
        screen39.pendingTrackItem = down;
        screen39.showDialog(3);
        host.runUntil(TrackInfoJobsTest::infoShowing);
        assertEquals(fallback, sections());
        assertNull(screen39.lastMetadataUrl);
    }

    /** Keeps the loaders' queue busy until the latch is counted down, so a loader picked now waits its turn. */
    private static CountDownLatch holdLoaders()
    {
        // The serial executor runs one task at a time, so this task blocking on the latch keeps
        // any loader queued behind it until countDown.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() ->
        {
            try
            {
                busy.await();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag, so the executor thread still sees that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        });
        return busy;
    }

    /** Picks Track info while the loader still waits its turn, cancels the progress dialog, lets the loader go. */
    private static <A extends Activity> void cancel(Class<A> screen, int row, Function<A, BackgroundLoader> task)
    {
        AppHost host = new AppHost();
        A activity = open(host, screen).get();
        CountDownLatch busy = holdLoaders();
        BackgroundLoader loader;
        try
        {
            pickTrackInfo(host, activity, row);
            loader = task.apply(activity);
            ShadowDialog.getLatestDialog().cancel();
            host.runUntil(loader::isCancelled);
        }
        finally
        {
            // Released in finally, so a failed step does not leave the executor blocked for later
            // tests.
            busy.countDown();
        }
        host.runUntil(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
        host.settle();
        // getShownDialogs covers every dialog shown in the test, so the info dialog must never
        // have appeared, not merely be closed.
        assertTrue(screen.getSimpleName(), ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.title_text) != null));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader()
    {
        // The loader field has a different name on each screen, so each call passes its own
        // accessor.
        cancel(Audio579701.class, 3, a -> a.loadTask);
        cancel(Audio579705.class, 3, a -> a.trackInfoTask);
        cancel(Audio579739.class, 3, a -> a.trackInfoTask);
    }

    private static void assertSurvivesRotation(AppHost host, ActivityController<? extends Activity> controller, int row)
    {
        pickTrackInfo(host, controller.get(), row);
        host.runUntil(TrackInfoJobsTest::infoShowing);
        List<String> before = sections();
        Dialog old = ShadowDialog.getLatestDialog();
        controller.recreate();
        host.settle();
        // After recreation a new dialog instance must show the same sections as the old one.
        assertTrue(ShadowDialog.getLatestDialog() != old && infoShowing());
        assertEquals(before, sections());
    }

    @Test
    public void assetInfoPickedBeforeARotationShowsWhileTheListLoadsAgain()
    {
        List<Class<? extends Activity>> screens = Arrays.asList(Audio579701.class, Audio579705.class, Audio579739.class);
        int[] rows = {0, 0, 2};
        List<List<String>> shown = Arrays.asList(file("Tone A", null, null, null, "A bundled low tone"),
                file("Tone C", null, null, null, "A bundled tone"), file("Tone D", null, null, null, "A bundled tone"));
        for (int i = 0; i < rows.length; i++)
        {
            AppHost host = new AppHost();
            ActivityController<? extends Activity> controller = open(host, screens.get(i));
            // 05 and 39 load their list again after a rotation; 01 builds it at once unless its manager is loading one.
            host.app.getSharedPreferences("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager", 0).edit()
                    .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
            CountDownLatch busy = holdLoaders();
            try
            {
                pickTrackInfo(host, controller.get(), rows[i]);
                // The activity is recreated while the loader is still held. The info dialog must
                // show afterwards, for the new instance, once the latch is released.
                controller.recreate();
            }
            finally
            {
                busy.countDown();
            }
            host.runUntil(TrackInfoJobsTest::infoShowing);
            assertEquals(screens.get(i).getSimpleName(), shown.get(i), sections());
        }
    }

    @Test
    public void openDialogSurvivesARotation()
    {
        AppHost host = new AppHost();
        assertSurvivesRotation(host, open(host, Audio579701.class), 3);
        host = new AppHost();
        ActivityController<Audio579705> controller = open(host, Audio579705.class);
        // Adds an artist tag to row 3's remote file on 05 before the rotation, so the compared
        // sections include a tag.
        ShadowMediaMetadataRetriever.addMetadata(AppHost.SERVER + "/media/remote_tone_2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        assertSurvivesRotation(host, controller, 3);
        host = new AppHost();
        assertSurvivesRotation(host, open(host, Audio579739.class), 0);
    }
}
