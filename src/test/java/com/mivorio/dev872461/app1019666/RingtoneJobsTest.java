/*
 * Runs the set-as-sound flow of the Audio579701, Audio579705 and Audio579739 screens, from the
 * long-press menu of a list row through SetRingtoneService to the system default sound. Before
 * each test device sets up a fresh host, mounted external storage, a provider under
 * MediaStore.AUTHORITY that keeps inserted rows, and a receiver logging the action of each
 * RINGTONE_SET or ERROR broadcast into broadcasts. Tests wait for the broadcast count to grow,
 * then assertSet checks the default URI, the row's kind flags and MIME type, and the copy's folder
 * and bytes against source. In these tests a menu entry's group picks the kind: 1 ringtone, 2
 * notification, 3 alarm, each one more than its index into the three arrays below.
 */
package com.mivorio.dev872461.app1019666;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as the ringtone, notification or alarm sound from the row menu of each screen. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneJobsTest
{
    /**
     * Parallel arrays indexed by kind: 0 ringtone, 1 notification, 2 alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    /**
     * The public folder the copy of each kind must land in.
     */
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    /**
     * MediaStore flag column of each kind; only the one of the kind that was set may be true.
     */
    private static final String[] FLAGS = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
    /**
     * The permission the screen requests before copying; answerStorage compares the request with
     * this array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private AppHost host;
    /**
     * The provider registered in device; assertSet and the error test read its rows.
     */
    private MediaStoreStandIn media;
    /**
     * Actions of the service's broadcasts in arrival order; tests wait on its size.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @BeforeClass
    public static void server()
    {
        AppHost.server();
    }

    /** The device's part: mounted storage, a MediaStore, and a listener for the service's broadcasts. */
    @Before
    public void device()
    {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the MediaStore authority so the service's inserts reach it.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // Both actions are listened for, so a failed job still ends a wait on the count and then
        // fails assertSet's first check.
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void eachEntrySetsItsSoundFromEachScreen() throws IOException
    {
        // Write settings and storage are both allowed up front, so the permission dialogs checked
        // in answersGoOnOrStop do not come into play.
        allow(true, true);
        // rows of ringtone, notification, alarm: assets and remote files (01: 0 asset, 2 remote;
        // 05: 0 asset, 1 episode, 3 remote; 39: 0 episode, 2 asset)
        setsFrom(open(Audio579701.class), 0, 2, 0);
        setsFrom(open(Audio579705.class), 3, 0, 1);
        setsFrom(open(Audio579739.class), 2, 0, 0);
    }

    @Test
    public void permissionAnswersGoOnOrStop() throws IOException
    {
        // One row and one kind per screen; only the last pass through the dialogs sets a sound.
        answersGoOnOrStop(Audio579701.class, 1, 2);
        answersGoOnOrStop(Audio579705.class, 3, 1);
        answersGoOnOrStop(Audio579739.class, 1, 3);
    }

    @Test
    public void liveStreamIsRefusedWithToast()
    {
        allow(true, true);
        for (Class<? extends Activity> screen : List.of(Audio579701.class, Audio579739.class))
        {
            Activity activity = open(screen);
            // Row 3 with the alarm entry on these two screens is refused: the toast names the
            // alarm sound and no service is started.
            choose(activity, 3, 3);
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            assertFalse(serviceStarted());
        }
    }

    @Test
    public void withoutPhoneRadioNoRingtoneEntry()
    {
        for (Class<? extends Activity> screen : List.of(Audio579701.class, Audio579705.class, Audio579739.class))
        {
            Activity activity = open(screen);
            // Set after opening; entry builds the menu anew on each call, so the change is seen.
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // Row 0 offers no ringtone entry, group 1, but still the notification entry, group 2.
            assertNull(entry(activity, 0, 1));
            assertNotNull(entry(activity, 0, 2));
        }
    }

    @Test
    public void unreadableTrackEndsInErrorAndSetsNothing()
    {
        // Started directly with an asset and a server URL that do not exist; each must end in
        // ERROR.
        startService(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        startService(new AudioItem(AppHost.SERVER + "/media/missing.wav", "Missing", "", AudioItem.TrackType.REMOTE_FILE),
                RingtoneManager.TYPE_ALARM);
        // Waits for both broadcasts; they may arrive in either order, but both are ERROR.
        host.runUntil(() -> broadcasts.size() == 2);
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR, SetRingtoneService.BROADCAST_ERROR), broadcasts);
        // Neither default is set and the provider holds no row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void cachedRemoteTrackIsCopiedFromTheCache() throws IOException
    {
        allow(true, true);
        Activity activity = open(Audio579701.class);
        String uri = AppHost.SERVER + "/media/remote_tone_1.wav";
        // Group 12's entry on the remote row gets the track cached; the wait checks the cache map,
        // its file and isCached together.
        choose(activity, 2, 12);
        // getCacheMap can return null until the cache exists, so it is checked before use.
        host.runUntil(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null
                && new File(AudioCacheService.getCacheMap("audio_cache.dat").getPath(uri)).isFile()
                && AudioCacheService.getCacheMap("audio_cache.dat").isCached(uri));
        // Request count once cached; it must not change while the notification sound is set, so
        // the copy comes from the cache.
        int requests = AppHost.server().requestCount("/media/remote_tone_1.wav");
        choose(activity, 2, 2);
        host.runUntil(() -> broadcasts.size() == 1);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, source(activity, 2));
        assertEquals(requests, AppHost.server().requestCount("/media/remote_tone_1.wav"));
    }

    /** Sets the ringtone, notification and alarm sounds from these rows and checks each. */
    private void setsFrom(Activity activity, int... rows) throws IOException
    {
        for (int i = 0; i < 3; i++)
        {
            // Each kind adds one broadcast, so the wait target is the current count plus one.
            int expected = broadcasts.size() + 1;
            // Group i + 1 is the entry of kind i.
            choose(activity, rows[i], i + 1);
            host.runUntil(() -> broadcasts.size() == expected);
            assertSet(TYPES[i], source(activity, rows[i]));
        }
    }

    /** Without the permissions: each dialog answered no stops, answered yes goes on to the next. */
    private void answersGoOnOrStop(Class<? extends Activity> screen, int row, int group) throws IOException
    {
        // Starts with write settings refused and storage denied.
        allow(false, false);
        Activity activity = open(screen);
        // No rationale yet, so the storage request goes to the system without an explaining
        // dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        ShadowActivity shadow = shadowOf(activity);
        choose(activity, row, group);
        // Answering no to the write-settings dialog starts nothing.
        answer(activity, R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivityForResult());

        choose(activity, row, group);
        // Yes opens the system's write-settings screen with request code 50; returning cancelled
        // stops there with nothing more started.
        answer(activity, R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());

        choose(activity, row, group);
        answer(activity, R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        // Write settings is allowed just before the result comes back, so the screen goes on to
        // ask for storage.
        allow(true, false);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // The storage request carries the group as its code; a denial leaves the service
        // unstarted.
        answerStorage(shadow, group, PackageManager.PERMISSION_DENIED);
        assertFalse(serviceStarted());

        // once denied, the device asks the screen to explain first
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        choose(activity, row, group);
        // With the rationale flag on, the file-save dialog comes before the system's request.
        answer(activity, R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        allow(true, true);
        // Storage is granted and the answer delivered, so the service runs and the sound of this
        // group's kind is set.
        answerStorage(shadow, group, PackageManager.PERMISSION_GRANTED);
        int expected = broadcasts.size() + 1;
        host.runUntil(() -> broadcasts.size() == expected);
        assertSet(TYPES[group - 1], source(activity, row));
    }

    /** Answers the system's storage permission request for this request code as the user would. */
    private static void answerStorage(ShadowActivity shadow, int requestCode, int result)
    {
        // The system request must be for exactly STORAGE.
        assertArrayEquals(STORAGE, shadow.getLastRequestedPermission().requestedPermissions);
        // The permission request shows up as an activity started for result; the answer goes back
        // as its result, with names and grant codes in the platform's extras.
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    private void allow(boolean writeSettings, boolean storage)
    {
        // Write settings is an app op: allowed or errored for this app's uid and package.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage)
            shadowOf(host.app).grantPermissions(STORAGE);
        else
            shadowOf(host.app).denyPermissions(STORAGE);
    }

    private Activity open(Class<? extends Activity> screen)
    {
        Activity activity = host.launch(screen).get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Waits for the list's four rows, then settles the host before the test uses them.
        host.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 4);
        host.settle();
        return activity;
    }

    /** The row's context-menu entry of this group, as a long press builds it; null when not offered. */
    private static MenuItem entry(Activity activity, int row, int group)
    {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The row is scrolled to and the main looper idled so a view holder exists for it.
        recycler.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's view fills the menu as a long press would.
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        // Matched by group id; the first entry with that group is returned.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private static void choose(Activity activity, int row, int group)
    {
        activity.onContextItemSelected(entry(activity, row, group));
    }

    /** Checks the latest dialog asks this and presses a button. */
    private static void answer(Activity activity, int message, int button)
    {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message must be the given string resource.
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Idles the main looper so the click's effects run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the screen has started SetRingtoneService that the host has not yet handed over. */
    private boolean serviceStarted()
    {
        for (Intent intent : shadowOf(host.app).getAllStartedServices())
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                return true;
        return false;
    }

    private void startService(AudioItem item, int type)
    {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        // EXTRA_AUDIO_FOLDER carries a playlist key, Audio579701's here.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio579701/playlist_0");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        host.app.startService(intent);
    }

    /** The file the row's track comes from: the bundled asset or the server's file. */
    private static File source(Activity activity, int row)
    {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        AudioItem item = (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(row);
        // Playlist key of each screen, which is also its asset folder under src/main/assets.
        String key = activity instanceof Audio579701 ? "Audio579701/playlist_0"
                : activity instanceof Audio579705 ? "Audio579705/playlist_1" : "Audio579739/playlist_2";
        // Asset tracks are read from the bundled assets; others from the stub media folder by the
        // URI's last path segment, e.g. remote_tone_1.wav.
        return item.isAsset() ? new File("src/main/assets/" + key, item.uri) : new File("stubs/media", Uri.parse(item.uri).getLastPathSegment());
    }

    /** The default of this type is a MediaStore audio entry of that kind: a copy of source in the type's public folder. */
    private void assertSet(int type, File source) throws IOException
    {
        // The latest broadcast, not only the count, must be RINGTONE_SET.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(broadcasts.size() - 1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        // RingtoneManager's ringtone, notification and alarm types are 1, 2 and 4, so alarm maps
        // to 2 and the others to type - 1: 1 to 0, 2 to 1.
        int kind = type == RingtoneManager.TYPE_ALARM ? 2 : type - 1;
        // The provider's ids start at 1, so id - 1 is the row's index.
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        for (int k = 0; k < 3; k++)
            assertEquals(k == kind, row.getAsBoolean(FLAGS[k]));
        // getType goes through the provider, which returns the row's MIME type.
        assertTrue(host.app.getContentResolver().getType(uri).startsWith("audio/"));
        // The row's _data path names the copy, which must sit directly in the kind's public folder
        // and match source byte for byte.
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(FOLDERS[kind]), copy.getParentFile());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
    }

    /**
     * The device's MediaStore for an app on legacy storage (target SDK 28): rows with their _data
     * path. Robolectric's own fake refuses _data, as a scoped-storage device does.
     */
    public static class MediaStoreStandIn extends ContentProvider
    {
        /**
         * Each insert appends one entry; the id returned is the new size, so ids run from 1 and
         * entry id - 1 belongs to id.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values)
        {
            // Copies the values so later changes by the caller leave the stored row as it was.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            // Reports no rows deleted.
            return 0;
        }

        @Override
        public synchronized String getType(Uri uri)
        {
            // The id in the URI picks the row, and its MIME_TYPE value is returned.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // Queries get no cursor.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            // Reports no rows updated.
            return 0;
        }
    }
}
