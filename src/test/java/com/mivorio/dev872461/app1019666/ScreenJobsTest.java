/*
 * Drives the three list screens through user actions under Robolectric: options menu, shuffle and
 * repeat buttons, the blinking elapsed time, the long-press row menu and recreation. An AppHost
 * launches each activity, waits on conditions with runUntil and lets pending work finish with
 * settle. Every test opens a screen through launch or open, which wait for four rows, and then
 * acts through small helpers: tap clicks a view, playRow clicks a row and waits on the
 * AudioService, share reads the started ACTION_SEND intent, and offered and choose read or click
 * the group ids of the row menu. Expected values are compared as ordered lists.
 */
package com.mivorio.dev872461.app1019666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The jobs a user runs from a screen: options menu, mode buttons, blinking time, row menu, rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest
{
    /**
     * The remote row's URI, expected at the end of the share text and as the player's current item
     * once row 2 of Audio579701 plays.
     */
    private static final String REMOTE = AppHost.SERVER + "/media/remote_tone_1.wav";

    /**
     * JUnit 4 makes a new test instance for each test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();

    /**
     * Runs once per class, before any test that launches a screen.
     */
    @BeforeClass
    public static void server()
    {
        AppHost.server();
    }

    /**
     * Tests index rows 0 to 3, so launch waits until the adapter exists and reports exactly four
     * items. The null check comes first so getItemCount is never called on a missing adapter.
     */
    private <A extends Activity> ActivityController<A> launch(Class<A> screen)
    {
        ActivityController<A> controller = host.launch(screen);
        host.runUntil(() -> list(controller.get()).getAdapter() != null && list(controller.get()).getAdapter().getItemCount() == 4);
        return controller;
    }

    private <A extends Activity> A open(Class<A> screen)
    {
        return launch(screen).get();
    }

    private static RecyclerView list(Activity activity)
    {
        return activity.findViewById(R.id.recycler);
    }

    /**
     * Scrolling only requests a layout. Idling the main looper runs it, so the view holder exists.
     * Without that, findViewHolderForAdapterPosition can return null and itemView would throw.
     */
    private static View row(Activity activity, int row)
    {
        list(activity).scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        return list(activity).findViewHolderForAdapterPosition(row).itemView;
    }

    private void tap(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Returns the service only after it reports isPlaying, so callers can assert on a started
     * player.
     */
    private AudioService playRow(Activity activity, int row)
    {
        row(activity, row).performClick();
        AudioService player = host.service(AudioService.class);
        host.runUntil(player::isPlaying);
        return player;
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the
     * intent its own click started rather than an older one.
     */
    private String share(Activity activity)
    {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The options menu as it opens: the toolbar's menu, prepared again. */
    private static Menu optionsMenu(Activity activity)
    {
        // Preparing the toolbar's menu again refreshes its checked items from the modes set by
        // earlier clicks. The check marks are only read after this.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses a row: the row menu dialog's list, whose items are the menu entries. */
    private static ListView rowMenu(Activity activity, int row)
    {
        // performLongClick must report the event as handled; the row menu then shows as the latest
        // dialog.
        assertTrue(row(activity, row).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /**
     * Keeps menu order, because the tests compare whole lists such as [6, 1, 2, 3, 4, 14], where
     * order and duplicates both count.
     */
    private static List<Integer> groups(ListView menu)
    {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++)
            groups.add(((MenuItem) menu.getItemAtPosition(i)).getGroupId());
        return groups;
    }

    private static List<Integer> offered(Activity activity, int row)
    {
        List<Integer> groups = groups(rowMenu(activity, row));
        // Dismissing the menu means the next long-press reads a fresh dialog rather than this one.
        ShadowDialog.getLatestDialog().dismiss();
        return groups;
    }

    /** Long-presses a row and taps the entry of the group. */
    private void choose(Activity activity, int row, int group)
    {
        ListView menu = rowMenu(activity, row);
        // indexOf finds the first entry of the group. A group that is not offered gives -1 and
        // fails the assertion before the click.
        int i = groups(menu).indexOf(group);
        assertTrue("offered: " + group, i >= 0);
        // Clicks position i with no view, passing i again as the item id.
        menu.performItemClick(null, i, i);
        host.settle();
    }

    /**
     * Checks the share text in three states: nothing chosen gives the app name, Next gives the
     * selected track, and a playing remote row gives its title followed by its URI.
     */
    @Test
    public void shareTellsNowPlayingElseSelectedTrackElseAppName()
    {
        Audio579701 activity = open(Audio579701.class);
        assertEquals("Listening to Tone Player", share(activity));
        tap(activity, R.id.next);
        assertEquals("Listening to Tone A", share(activity));
        playRow(activity, 2);
        assertEquals("Listening to Remote Tone 1 " + REMOTE, share(activity));
    }

    /**
     * Each check builds the menu again through optionsMenu. The repeat choice is also checked on
     * the service: single maps to ONE_TRACK and all to ALL_TRACKS.
     */
    @Test
    public void modeSubmenusSetTheModeAndCheckIt()
    {
        Audio579705 activity = open(Audio579705.class);
        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_off).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertTrue(optionsMenu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void stopEndsPlaybackAndGotoCurrentTrackOnlyToasts()
    {
        // A track is played first so that Stop has playback to end. The later toast shows that,
        // once stopped, no current track is left to go to.
        Audio579739 activity = open(Audio579739.class);
        AudioService player = playRow(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runUntil(player::isStopped);
        // After isStopped, settle lets the screen update its controls before the Play button's
        // visibility is read.
        host.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modeButtonsToggleWithToastAndTintAndAreRemembered()
    {
        Audio579701 activity = open(Audio579701.class);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The Play button's tint is taken as the accent colour. Shuffle's tint before any tap is
        // taken as the inactive colour.
        Object accent = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        Object inactive = shuffle.getColorFilter();
        tap(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(accent, shuffle.getColorFilter());
        tap(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

        // A second instance of the same screen must show both modes still on, so they outlast the
        // first activity.
        Activity again = open(Audio579701.class);
        ImageView repeat = again.findViewById(R.id.indicator_repeat);
        assertEquals(accent, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(accent, repeat.getColorFilter());
        // Repeat cycles through three states on successive taps: current track, then all tracks,
        // then off, when the tint returns to inactive.
        tap(again, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tap(again, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, repeat.getColorFilter());
    }

    /**
     * Advances the main looper clock 500 ms four times and records visibility after each step. A
     * view that toggles every 500 ms gives alternating values, and a steady one gives four equal
     * values.
     */
    private static List<Integer> visibility(View view)
    {
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(view.getVisibility());
        }
        return seen;
    }

    @Test
    public void elapsedTimeBlinksWhilePausedOnTheScreenAndStaysWhilePlaying()
    {
        // The remote row sits at a different index on each screen, so remoteRows pairs with
        // screens by position.
        List<Integer> blinking = Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE);
        List<Integer> steady = Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE);
        Class<?>[] screens = {Audio579701.class, Audio579705.class, Audio579739.class};
        int[] remoteRows = {2, 1, 0};
        for (int i = 0; i < screens.length; i++)
        {
            ActivityController<? extends Activity> controller = launch(screens[i].asSubclass(Activity.class));
            Activity activity = controller.get();
            AudioService player = playRow(activity, remoteRows[i]);
            View time = activity.findViewById(R.id.time_current);
            tap(activity, R.id.pause);
            assertEquals(screens[i].getSimpleName(), blinking, visibility(time));
            // While the activity is stopped the sampled values must not change: the set of four
            // samples has size one.
            controller.pause().stop();
            assertEquals(screens[i].getSimpleName(), 1, new HashSet<>(visibility(time)).size());
            // After restart and resume the blinking must start again. Only the set size of two is
            // checked, because the phase after settle is not fixed.
            controller.restart().resume();
            host.settle();
            assertEquals(screens[i].getSimpleName(), 2, new HashSet<>(visibility(time)).size());
            // Once playback resumes the time must stay VISIBLE for all four samples.
            tap(activity, R.id.play);
            host.runUntil(player::isPlaying);
            assertEquals(screens[i].getSimpleName(), steady, visibility(time));
        }
    }

    /**
     * Builds the expected row menu: the entries 6, 1, 2, 3, 4 that every row shows in these tests,
     * followed by the row's own groups in order.
     */
    private static List<Integer> screenEntriesAnd(Integer... groups)
    {
        List<Integer> all = new ArrayList<>(Arrays.asList(6, 1, 2, 3, 4));
        all.addAll(Arrays.asList(groups));
        return all;
    }

    /**
     * Row 0 offers 16, 17 and 18 while its track is current, whether playing or paused. Playing
     * row 3 moves 16 and 17 to row 3 and leaves row 0 with only 14. After Stop, row 3 offers only
     * 15 again.
     */
    @Test
    public void rowMenuOffersTheEntriesOfEachKindOfTrack()
    {
        Audio579701 activity = open(Audio579701.class);
        assertEquals(screenEntriesAnd(14), offered(activity, 0));
        assertEquals(screenEntriesAnd(11, 12, 13, 14, 18, 19), offered(activity, 2));
        assertEquals(screenEntriesAnd(15), offered(activity, 3));

        playRow(activity, 0);
        assertEquals(screenEntriesAnd(14, 16, 17, 18), offered(activity, 0));
        tap(activity, R.id.pause);
        assertEquals(screenEntriesAnd(14, 16, 17, 18), offered(activity, 0));
        playRow(activity, 3);
        assertEquals(screenEntriesAnd(15, 16, 17), offered(activity, 3));
        assertEquals(screenEntriesAnd(14), offered(activity, 0));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runUntil(host.service(AudioService.class)::isStopped);
        assertEquals(screenEntriesAnd(15), offered(activity, 3));
    }

    /**
     * Each entry is checked by its effect: group 4 starts a share intent, 14 on row 2 plays
     * REMOTE, 16 pauses, and 15 on row 3 starts a stream.
     */
    @Test
    public void rowMenuEntriesRunTheirHandlers()
    {
        Audio579701 activity = open(Audio579701.class);
        AudioService player = host.service(AudioService.class);
        choose(activity, 0, 4);
        assertEquals("Listening to Tone A", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(activity, 2, 14);
        host.runUntil(() -> player.isPlaying() && REMOTE.equals(player.getCurrentItem().uri));
        choose(activity, 2, 16);
        host.runUntil(player::isPaused);
        choose(activity, 3, 15);
        host.runUntil(() -> player.isPlaying() && player.isStreaming());
    }

    /**
     * Puts row 1 at the top with zero offset, recreates the activity, waits until the new list has
     * children, and expects row 1 to be the first fully visible row again.
     */
    @Test
    public void rotationKeepsTheListPosition()
    {
        for (Class<? extends Activity> screen : Arrays.asList(Audio579701.class, Audio579705.class, Audio579739.class))
        {
            ActivityController<? extends Activity> controller = launch(screen);
            ((LinearLayoutManager) list(controller.get()).getLayoutManager()).scrollToPositionWithOffset(1, 0);
            host.settle();
            controller.recreate();
            host.runUntil(() -> list(controller.get()).getChildCount() > 0);
            host.settle();
            assertEquals(screen.getSimpleName(), 1, ((LinearLayoutManager) list(controller.get()).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }
    }
}
