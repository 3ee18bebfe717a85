/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a status in a volatile field and in
 * private SharedPreferences, so other components can poll it through the static getStatus helpers.
 * A load reads a file through a Playlist.PlaylistLoader, treats it as stale when a positive
 * maximum age is exceeded, and stores the result as the static current playlist. An expand builds
 * a new playlist from the current one plus four string-array resources, swaps it in, and can then
 * save it. Cancel requests arrive on the main thread in onStartCommand and flag the loader, the
 * builder and a cancelled field, which the worker checks after each long step.
 */
package com.mivorio.dev872461.app1019666;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio579739_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus. broadcastError and the not-loaded broadcast read it, so
     * receivers learn why a job ended. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the load or save in progress, replaced by each one. onStartCommand and onDestroy
     * reach it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.Builder playlistBuilder;
    /**
     * Only ever set to true, never cleared, so after one cancel every later load or expand handled
     * by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance. It is the hand-off between load, expand and
     * save, and to other classes in the package through the accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, before any intent is handled; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;


    public Audio579739_PlaylistManager() {
        super("Audio579739_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // do NOT stop loading if we're saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }

        // A builder still building or expanding is cancelled so the worker discards its result
        // instead of swapping it in.
        if (playlistBuilder != null && (playlistBuilder.isBuilding() ||
                playlistBuilder.isExpanding())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach the loader and
     * builder while onHandleIntent is still busy with an earlier job. The cancel intent is still
     * passed to super and queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Stopping leads to onDestroy, which repeats the cancellation for any loader or
            // builder still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Each branch records a starting status first, so pollers see LOADING, EXPANDING
                // or SAVING while the work runs.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours. createLoadIntent always sends 0, which turns off the
                // staleness check in loadPlaylistFile.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name ends the job with ERROR_LOADING. A null name is simply left
                // out of the error broadcast's extras.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                } else {
                    // Returns null when the file is stale, missing, unreadable or cancelled; the
                    // status set inside records which case occurred.
                    Playlist loadedPlaylist = loadPlaylistFile(playlistFileName, maxAgeInMillis);

                    // Checked after loading, so a cancel that arrives mid-load discards even a
                    // successful result, and CANCELLED_LOADING overwrites FRESH.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        // The extra carries the status name, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell a missing file from an old one.
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist, set by an earlier load or expand; without
                // one it ends with ERROR_EXPANDING.
                Playlist basePlaylist = getCurrentPlaylist();
                String id = null;

                if (basePlaylist != null) {
                    id = basePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // These extras must be string-array resource ids. The arrays are read together and
                // passed in the same order to addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the extra is true and the name is not empty. A null filename
                // still passes here and is then rejected by savePlaylistFile with ERROR_SAVING.
                boolean saveAfterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false));

                Playlist expandedPlaylist = null;

                // A cancel that arrived before building stops the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {

                    Resources res = getResources();
                    if (res != null) {
                        // The new builder carries the base playlist's id and title, and the
                        // following lines copy its other metadata, so the expanded playlist keeps
                        // the base identity while the tracks come from the resource arrays.
                        playlistBuilder = new Playlist.Builder(basePlaylist.id, basePlaylist.title);

                        if (playlistBuilder != null) {
                            // Each extra must name an existing string array. The default of 0 is
                            // not a valid resource id, and getStringArray throws
                            // Resources.NotFoundException for it on the worker thread.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            Playlist.Builder builder = playlistBuilder;
                            builder.description = basePlaylist.description;
                            builder.imageUrl = basePlaylist.imageUrl;
                            builder.author = basePlaylist.author;
                            builder.sourceUrl = basePlaylist.sourceUrl;
                            expandedPlaylist =
                                    builder.
                                            addTracks(files, titles, descriptions, trackTypes).
                                            build();
                        }
                    }
                }

                // cancel may be called from the main thread during build. A
                // cancelled build must not replace the current playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                // EXPANDED is recorded before AudioService is notified and before the broadcast,
                // so both observe the finished state.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // This receives the expanded playlist, and is called before setCurrentPlaylist
                    // swaps it in.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the expanded broadcast, so the status moves on to SAVING and then
                    // SAVED or ERROR_SAVING; receivers that poll later may see those values
                    // instead of EXPANDED.
                    if (saveAfterExpansion) {
                        savePlaylistFile(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. A null current playlist or a missing
                // filename yields ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylistFile(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylistFile(String filename, long maxAgeInMillis) {
        // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
        // it from the main thread while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with a maximum of 86,400,000 ms (one day), a file saved 25 hours
                    // earlier has an age of 90,000,000 and is STALE. A saved time in the future
                    // gives a negative age and is also STALE. A maximum of zero or less skips the
                    // test, so any file counts as FRESH.
                    long ageInMillis = (currentTime - playlistLoader.savedTimeMillis);
                    if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylistFile(Playlist playlistToSave, String filename) {
        // Rejects a missing playlist or filename before any loader is created; the filename goes
        // into the error broadcast only when it is not null.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Needed because the expand path arrives here with status EXPANDED. SAVING also tells
        // onDestroy to leave the loader running.
        setStatus(PlaylistStatus.SAVING);

        // this cannot be null
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader == null) {
            return;
        }

        try {
            // On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the
            // filename. Any IOException gives ERROR_SAVING and an error broadcast instead.
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together so in-process broadcasts and out-of-service
     * pollers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, here on the worker thread, so the stored status is
                // on disk before the job's next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, or UNKNOWN when none has been stored yet. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnValue;
    }

    /**
     * Reads only the persisted value, so it works from any component without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True during a load or an expand; any other status, including UNKNOWN, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True during a save or an expand; any other status gives false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Actions and broadcast names share this prefix. Extra keys use a different prefix, so senders
     * and receivers must use these constants rather than rebuild the strings.
     */
    private static final String ACTION_PREFIX             = "com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.";
    /**
     * Lets receivers outside the class build intent filters for the broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String PLAYLIST_LOADED           = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED         = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_LOAD               = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE               = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND             = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL             = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID         = "com.mivorio.dev872461.app1019666.PlaylistManager" + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS   = "com.mivorio.dev872461.app1019666.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS              = "com.mivorio.dev872461.app1019666.PlaylistManager" + ".extra.STATUS";
    private static final String EXTRA_FILENAME            = "com.mivorio.dev872461.app1019666.PlaylistManager" + ".extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev872461.app1019666.PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev872461.app1019666.PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev872461.app1019666.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev872461.app1019666.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANSION= "com.mivorio.dev872461.app1019666.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Start this intent with startService. The result arrives as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or error local broadcast.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio579739_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sent only after save returns without an exception.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * One error action serves all three jobs; the status name in the extras tells receivers which
     * job failed and how. Filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
