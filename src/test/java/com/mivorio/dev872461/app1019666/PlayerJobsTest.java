/*
 * Runs the player's jobs as a user would. A Robolectric app host launches a screen and waits for
 * its rows and the AudioService; the test then taps rows, clicks controls and menu items, or sends
 * action intents to the service. The main looper's clock is advanced to let tracks play on and
 * end, and each step waits on the service's state before checking what the screen shows. The tests
 * cover foreground play and its notification, the transport controls, repeat modes, reopening and
 * switching screens, a source that fails, and a PLAY that loads another saved playlist first.
 */
package com.mivorio.dev872461.app1019666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The player's jobs, run from the screens as a user would, and the service rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest
{
    /**
     * The id the Audio579705 screen's playlist is expected to carry once it holds the player.
     */
    private static final String LIST_05 = "Audio579705/playlist_1";

    /**
     * JUnit makes a fresh instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();
    private AudioService service;

    @BeforeClass
    public static void server()
    {
        // Starts the shared local test server once for the class.
        AppHost.server();
    }

    /** Opens a screen and waits for its rows and for the player service. */
    private <A extends Activity> ActivityController<A> open(Class<A> screen, int rows)
    {
        ActivityController<A> controller = host.launch(screen);
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        host.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == rows);
        service = host.service(AudioService.class);
        return controller;
    }

    private static View row(Activity screen, int position)
    {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Scrolls to the row, then measures and lays out the list at its current size by hand, so
        // that a holder for the row exists before it is looked up.
        recycler.scrollToPosition(position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
        recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id)
    {
        // Turns the CharSequence into a String so it can be compared with assertEquals against
        // plain text.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /** Taps a row and waits until the service plays that track. */
    private void tap(Activity screen, int position, String title)
    {
        row(screen, position).performClick();
        // Waits for playing and the title together, so a track still playing from before does not
        // satisfy the wait.
        host.runUntil(() -> service.isPlaying() && title.equals(service.getNowPlayingText()));
    }

    /** Lets the player's clock run on by ms (tracks end at their duration). */
    private void play(long ms)
    {
        // Advances the main looper's clock so that the player's progress and the end of the track
        // take place, then settles any remaining work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private void send(String action)
    {
        // Builds the action from the host's prefix and the given name, and delivers it to the
        // service as a start command.
        host.app.startService(new Intent(AppHost.AUDIO_ACTION + action, null, host.app, AudioService.class));
        host.settle();
    }

    private static void assertShowsPlaying(Activity screen, String title, int position)
    {
        // A playing screen shows the title, offers pause instead of play, and marks the row
        // Playing.
        assertEquals(title, text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(row(screen, position), R.id.row_state));
    }

    @Test
    public void tappedRowPlaysInTheForeground()
    {
        Audio579701 screen = open(Audio579701.class, 4).get();
        tap(screen, 1, "Tone B");
        host.settle();
        assertShowsPlaying(screen, "Tone B", 1);
        // Tone B's total reads 0:01, and after 1100 ms of play the current time reads 0:01 as
        // well.
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        play(1100);
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));

        // Tapping the foreground notification must reopen this screen, with the intent marked as
        // coming from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio579701.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void controlsActOnThePlayer()
    {
        Audio579701 screen = open(Audio579701.class, 4).get();
        tap(screen, 0, "Tone A");
        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.runUntil(() -> service.isPlaying());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly, as if the user had dragged the bar to 1000, since fromUser
        // is passed as true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.runUntil(() -> service.getCurrentPosition() >= 1000);

        // Next and previous move between the first two rows, Tone A and Tone B.
        screen.findViewById(R.id.next).performClick();
        host.runUntil(() -> "Tone B".equals(service.getNowPlayingText()) && service.isPlaying());
        screen.findViewById(R.id.prev).performClick();
        host.runUntil(() -> "Tone A".equals(service.getNowPlayingText()) && service.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> service.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatModeDecidesWhatFollowsTheLastTrack()
    {
        Audio579705 screen = open(Audio579705.class, 4).get();
        // With repeat single, the last track ends within the 1200 ms and restarts: the index is
        // still 3 and the position is back under 1000.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tap(screen, 3, "Remote Tone 2");
        play(1200);
        assertTrue(service.isPlaying());
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentPosition() < 1000);

        // After switching to repeat all partway through the track, the next 1000 ms reach its end,
        // and play wraps to row 0, Tone C.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        play(1000);
        assertShowsPlaying(screen, "Tone C", 0);

        // With repeat off, the last track ends and the player stops, and the screen offers play
        // again.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        tap(screen, 3, "Remote Tone 2");
        play(1200);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void reopenedScreenShowsThePlayingTrack()
    {
        ActivityController<Audio579705> first = open(Audio579705.class, 4);
        tap(first.get(), 2, "Episode 2");
        // Destroying the screen leaves the service playing, so a new screen must pick up the
        // current track and its row.
        first.pause().stop().destroy();
        Audio579705 again = open(Audio579705.class, 4).get();
        host.settle();
        assertShowsPlaying(again, "Episode 2", 2);
    }

    @Test
    public void trackOfAnotherScreenTakesOverThePlayer()
    {
        ActivityController<Audio579701> first = open(Audio579701.class, 4);
        tap(first.get(), 1, "Tone B");
        // The first screen is only stopped, not destroyed. After another screen's list takes over
        // the player, the first screen shows no track when it comes back, offers play, and marks
        // its row Stopped.
        first.pause().stop();
        Audio579705 other = open(Audio579705.class, 4).get();
        tap(other, 0, "Tone C");
        assertEquals(LIST_05, service.getPlaylist().id);
        first.restart().resume();
        host.settle();
        Audio579701 screen = first.get();
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Stopped", text(row(screen, 1), R.id.row_state));
    }

    /** NEXT past the last track stops unless repeating all; PREVIOUS before the first wraps only then. */
    @Test
    public void manualAdvanceAtTheEnds()
    {
        Audio579705 screen = open(Audio579705.class, 4).get();
        tap(screen, 0, "Tone C");
        // PREVIOUS on the first track with repeat off keeps index 0 and keeps playing.
        send("PREVIOUS");
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // With repeat all, PREVIOUS wraps to the last track, Remote Tone 2, and NEXT wraps back to
        // Tone C.
        send("PREVIOUS");
        host.runUntil(() -> service.isPlaying() && "Remote Tone 2".equals(service.getNowPlayingText()));
        send("NEXT");
        host.runUntil(() -> service.isPlaying() && "Tone C".equals(service.getNowPlayingText()));
        // PREVIOUS from Tone C wraps to the last track again, so a NEXT with repeat off runs past
        // the end and stops the player.
        send("PREVIOUS");
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        send("NEXT");
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void sourceThatCannotPlayStopsAndShowsTheError()
    {
        // Makes the shadow player throw for that source, so the remote row cannot be played.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AppHost.SERVER + "/media/remote_tone_1.wav"), new IOException("no"));
        Audio579701 screen = open(Audio579701.class, 4).get();
        row(screen, 2).performClick();
        host.settle();
        assertTrue(service.isStopped());
        // The title area shows the unable-to-play text with the track's name in it, in place of
        // the title.
        assertEquals(screen.getString(R.string.unable_to_play, "Remote Tone 1"), text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Stopped", text(row(screen, 2), R.id.row_state));
    }

    /** An autoplay PLAY for a saved list the player does not hold loads that list first, then plays. */
    @Test
    public void autoplayLoadsItsPlaylistBeforePlaying()
    {
        // Opens and closes the Audio579705 screen, then plays Tone A from Audio579701, so the
        // player holds another list when the PLAY arrives.
        open(Audio579705.class, 4).pause().stop().destroy();
        tap(open(Audio579701.class, 4).get(), 0, "Tone A");

        // The PLAY names track index 3 of LIST_05 and carries a pending intent for loading
        // Audio579705_playlist.json into that playlist manager.
        Intent load = Audio579705_PlaylistManager.createLoadIntent(host.app, "Audio579705_playlist.json");
        host.app.startService(new Intent(AppHost.AUDIO_ACTION + "PLAY", null, host.app, AudioService.class)
                .putExtra("com.mivorio.dev872461.app1019666.extra.TRACK_INDEX", 3)
                .putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_ID", LIST_05)
                .putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_MANAGER_PREFIX", Audio579705_PlaylistManager.getActionPrefix())
                .putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7, load, 0)));
        // Passes only once the fourth track, Remote Tone 2, plays and the player's list is
        // LIST_05.
        host.runUntil(() -> service.isPlaying() && "Remote Tone 2".equals(service.getNowPlayingText()));
        assertEquals(LIST_05, service.getPlaylist().id);
    }
}
