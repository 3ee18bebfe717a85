/*
 * Drives the cache jobs end to end. A Robolectric app host launches the Audio579701 screen, the
 * test opens the remote row's context menu and picks an entry by group, then waits on the cache
 * service until the expected state, file or notification appears. A local test server, shared by
 * the class, answers the downloads and can be slowed so that states such as DOWNLOADING can be
 * caught. Later tests call the service directly to cover a cache file chosen late or changed
 * during a download, an older per-screen cache file being merged in, and the table surviving a
 * restart.
 */
package com.mivorio.dev872461.app1019666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The cache jobs a user runs from the remote row's context menu on Audio579701, against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest
{
    /**
     * The track on the remote row. The same bytes live under stubs/media, and the cached copy is
     * compared against them.
     */
    private static final String REMOTE = AppHost.SERVER + "/media/remote_tone_1.wav";
    /**
     * Adapter position of the row whose context menu is opened; each menu item for that row
     * carries this position as its item id.
     */
    private static final int ROW = 2;
    /**
     * Context-menu group ids, one for each job. A menu entry is found by its group and item id
     * together.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, STOP_DOWNLOAD = 13, STOP = 17, RESET_POSITION = 18, DELETE = 19;

    private AppHost host;
    private ActivityController<Audio579701> screen;
    private AudioCacheService cache;

    @BeforeClass
    public static void server()
    {
        // Starts the shared test server once for the class; the tests only call it again to change
        // its speed.
        AppHost.server();
    }

    @Before
    public void mount()
    {
        // The cache folder lives on external storage: mounted, as on a device with its card in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void fullSpeed()
    {
        // The server is shared across tests, so a slowness set by one test is reset here before
        // the next test runs.
        AppHost.server().setSlow(0);
    }

    private void open()
    {
        host = new AppHost();
        screen = host.launch(Audio579701.class);
        RecyclerView recycler = screen.get().findViewById(R.id.recycler);
        // The list counts as ready once the adapter holds four rows; the cache service is fetched
        // only after that.
        host.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
        cache = host.service(AudioCacheService.class);
    }

    /** Picks the remote row's context-menu entry of this group, after checking that the row offers it. */
    private void choose(int group)
    {
        RecyclerView recycler = screen.get().findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        // Builds the menu the row would show on a long press, without displaying it.
        recycler.findViewHolderForAdapterPosition(ROW).itemView.createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
        {
            // Both ids must match, because an entry of this group for another row is a different
            // item.
            if (menu.getItem(i).getGroupId() == group && menu.getItem(i).getItemId() == ROW)
                chosen = menu.getItem(i);
        }
        // Fails and names the group if the row does not offer that job in its current state.
        assertNotNull("offered: group " + group, chosen);
        screen.get().onContextItemSelected(chosen);
    }

    private CacheItem.CacheState state()
    {
        return cache.getItem(REMOTE).state;
    }

    private File cachedFile()
    {
        // The file name comes from the entry, so this gives a path in the cache directory even
        // when no file exists there, and tests can check that it is absent.
        return new File(cache.getCacheDirectory(), cache.getItem(REMOTE).fileName);
    }

    private void download()
    {
        choose(DOWNLOAD);
        // Waits until the item is cached and no longer pending, so later steps do not race a
        // download that is still finishing.
        host.runUntil(() -> cache.isItemCached(REMOTE) && !cache.isPendingDownload(REMOTE));
    }

    @Test
    public void downloadSavesTheTrackAndShowsItsNotification() throws Exception
    {
        open();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Slows the server so that the download stays in DOWNLOADING long enough for its
        // notification to be seen.
        AppHost.server().setSlow(100);
        choose(DOWNLOAD);
        host.runUntil(() -> state() == CacheItem.CacheState.DOWNLOADING);
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        host.runUntil(() -> cache.isItemCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state());
        // The copy lands on external storage, which is why the setup marks that storage as
        // mounted.
        assertTrue(cachedFile().getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // The cached file must be byte-for-byte equal to the file the server sends.
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/media/remote_tone_1.wav").toPath()), Files.readAllBytes(cachedFile().toPath())));
        // Once the state is DOWNLOADED, the download notification has been removed.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy()
    {
        open();
        AudioService player = host.service(AudioService.class);
        choose(DOWNLOAD_AND_PLAY);
        // Download and play is expected to cache the track first and then play the cached copy
        // rather than stream it.
        host.runUntil(() -> player.getPlayerState() == AudioService.PlayerState.Playing);
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertTrue(cache.isItemCached(REMOTE));
        assertFalse(player.isStreaming());

        // Already cached: it plays at once, without fetching again.
        choose(STOP);
        host.runUntil(() -> player.getPlayerState() == AudioService.PlayerState.Stopped);
        // Counts the server's requests for the track so far; the second run must not add one.
        int fetched = AppHost.server().requestCount("/media/remote_tone_1.wav");
        choose(DOWNLOAD_AND_PLAY);
        host.runUntil(() -> player.getPlayerState() == AudioService.PlayerState.Playing);
        assertFalse(player.isStreaming());
        assertEquals(fetched, AppHost.server().requestCount("/media/remote_tone_1.wav"));
    }

    @Test
    public void stopDownloadCancelsIt()
    {
        open();
        // Slow enough that the stop arrives while the download is still running.
        AppHost.server().setSlow(500);
        choose(DOWNLOAD);
        host.runUntil(() -> state() == CacheItem.CacheState.DOWNLOADING);
        choose(STOP_DOWNLOAD);
        host.runUntil(() -> state() == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isItemCached(REMOTE));
        // A cancelled download may leave behind neither the final file nor its .tmp partner.
        assertFalse(cachedFile().exists());
        assertFalse(new File(cachedFile().getPath() + ".tmp").exists());
    }

    @Test
    public void deleteFromCacheRemovesFileAndMark()
    {
        open();
        download();
        File file = cachedFile();
        choose(DELETE);
        host.runUntil(() -> !cache.isItemCached(REMOTE));
        assertFalse(file.exists());
        // Deleting returns the entry to READY instead of removing it from the table.
        assertEquals(CacheItem.CacheState.READY, state());
    }

    @Test
    public void resetPositionRewinds()
    {
        open();
        AudioService player = host.service(AudioService.class);
        RecyclerView recycler = screen.get().findViewById(R.id.recycler);
        // A plain tap plays the row. The position is then set both in the player and in the cache
        // table, so the reset has something to rewind in each.
        recycler.findViewHolderForAdapterPosition(ROW).itemView.performClick();
        host.runUntil(() -> player.getPlayerState() == AudioService.PlayerState.Playing);
        player.seekTo(600);
        cache.setItemPosition(REMOTE, 600);
        // Waits until playback has passed 600, so a later drop below 600 can only come from the
        // reset.
        host.runUntil(() -> player.getCurrentPosition() >= 600);
        choose(RESET_POSITION);
        host.runUntil(() -> player.getCurrentPosition() < 600);
        assertEquals(0, cache.getItem(REMOTE).position);
    }

    @Test
    public void cacheSurvivesClosingAndReopening()
    {
        open();
        download();
        // Waits for the table file to be written, so there is something on disk to reload after
        // the restart.
        host.runUntil(() -> screen.get().getFileStreamPath("audio_cache.dat").exists());
        host.settle();
        // Closing the app: the screen goes, the unbound cache service ends, and with the process its table.
        screen.pause().stop().destroy();
        // Ends the service by hand and clears the table registered for this file name, so the
        // reopened screen has to read the table back from disk instead of reusing the one in
        // memory.
        cache.onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        open();
        host.runUntil(() -> cache.isItemCached(REMOTE));
        assertEquals("remote_tone_1.wav", cache.getItem(REMOTE).fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, state());
    }

    @Test
    public void oldScreenCacheIsMergedAndDeleted() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Builds an old per-screen cache file whose entry names old_tone.wav.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setCached(REMOTE, true);
        old.setFileName(REMOTE, "old_tone.wav");
        old.setState(REMOTE, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(context, "Audio579701_cache.dat", old);
        new File(old.getDirectory()).mkdirs();
        // Copies the track to the path that the old entry points at, so the merged entry refers to
        // a real file.
        Files.copy(new File("stubs/media/remote_tone_1.wav").toPath(), new File(old.getPath(REMOTE)).toPath());

        open();
        // Passes once the old entry appears in the service's table and the old per-screen file has
        // been deleted.
        host.runUntil(() -> cache.isItemCached(REMOTE) && !context.getFileStreamPath("Audio579701_cache.dat").exists());
        // The merge keeps the old entry's file name rather than choosing a new one.
        assertEquals("old_tone.wav", cache.getItem(REMOTE).fileName);
    }

    /** A uri the server answers with 404 or with an HTML page. */
    @Test
    public void refusedDownloadsEndInError()
    {
        open();
        // One uri that the server answers with 404 and one it answers with an HTML page. Each must
        // end in ERROR, with no file at its path.
        for (String refused : new String[] {AppHost.SERVER + "/media/missing.wav", AppHost.SERVER + "/media/not_audio.html"})
        {
            cache.requestDownload(refused);
            host.runUntil(() -> cache.getItem(refused).state == CacheItem.CacheState.ERROR);
            assertFalse(cache.isItemCached(refused));
            // getItemPath still yields a path for the failed entry, and nothing may exist at that
            // path.
            assertFalse(new File(cache.getItemPath(refused)).exists());
        }
    }

    /** A download asked for before a screen has chosen the cache file (an unbound fallback) is still recorded. */
    @Test
    public void entriesMadeBeforeTheCacheFileIsChosenAreKept()
    {
        // No screen is launched here. The download is requested before any cache file is set, and
        // the entry must still end up cached once setCurrentFile runs.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        cache.requestDownload(REMOTE);
        cache.setCurrentFile("audio_cache.dat");
        host.runUntil(() -> cache.isItemCached(REMOTE) && !cache.isPendingDownload(REMOTE));
    }

    /** The cache file changed while a download with autoplay ran: both maps record it, and it plays once. */
    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThereAndPlaysOnce() throws Exception
    {
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // A one-element array, so the anonymous receiver can increase the count of broadcasts it
        // gets.
        int[] plays = {0};
        host.app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                plays[0]++;
            }
        }, new IntentFilter("autoplay"));
        // A second table, registered under next.dat, already holds the uri as QUEUED.
        AudioCacheMap next = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        next.setState(REMOTE, CacheItem.CacheState.QUEUED);
        AudioCacheService.registerCacheMap("next.dat", next);
        cache.setCurrentFile("first.dat");
        // Starts the download while first.dat is current, handing over a broadcast that counts the
        // plays.
        cache.startDownload(REMOTE, false, true, PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), 0));
        // Switches the current file while the download is still running.
        cache.setCurrentFile("next.dat");
        // Waits for first.dat's table to record the item, then settles so that any second
        // broadcast would have arrived before the count is checked.
        host.runUntil(() -> AudioCacheService.getCacheMap("first.dat").isCached(REMOTE));
        host.settle();
        // Both the in-memory next table and the saved first.dat file record the item, and the
        // broadcast fired exactly once.
        assertTrue(next.isCached(REMOTE));
        assertTrue(AudioCacheLoader.read(host.app, "first.dat").isCached(REMOTE));
        assertEquals(1, plays[0]);
    }
}
