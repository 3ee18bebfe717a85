/*
 * Runs a playlist screen: a RecyclerView of tracks above a control bar with play, pause, previous,
 * next, shuffle, repeat and a seek bar, backed by a bound AudioService for playback and a bound
 * AudioCacheService for downloaded copies. The playlist is either built at once from resource
 * arrays or, when expandable, obtained from the Audio579701_PlaylistManager service, which loads,
 * expands and saves it and answers through local broadcasts. onStart binds both services and
 * registers three receivers, and onStop undoes each of these, so service references and broadcast
 * handling are live only between those calls. Per-row context actions cover track info, sharing,
 * cache control and setting a track as a ringtone, notification or alarm sound; the permission and
 * settings round trips for the sounds keep their pending request in fields across callbacks.
 */
package com.mivorio.dev872461.app1019666;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class Audio579701 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable passes it this activity and the
     * fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Name resource of the app, resolved lazily in onCreate through AppName.getNameResId; -1 means
     * not yet resolved. Share text falls back to this name when no track can be described.
     */
    int nameResId = -1;
    /**
     * Phase of the paused-time blink: the blinker's runnable shows the current time when this is
     * true and hides it when false, then flips it, so successive ticks alternate.
     */
    private boolean blinkVisible = false;

    /**
     * Builds "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Reports whether a cache record's file is on disk. It returns false when the cache service is
     * not bound, which is the case after onStop clears the field, and when the name is null or
     * empty; otherwise it checks for that name inside the cache service's directory.
     */
    static boolean isCachedFile(Audio579701 activity, String fileName)
    {
        if (activity.audioCacheService == null) return false;

        if (fileName != null && fileName.length() > 0)
        {
            File file = new File(activity.audioCacheService.getCacheDirectory(), fileName);
            return file.exists();
        }

        return false;
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist track with the
     * files on disk and with what the audio service is doing. The creator must set activity before
     * execute, as cacheConnection does. doInBackground returns whether any record changed, and
     * onPostExecute then redraws the list once. The loops stop early when the task is cancelled,
     * which onStop does before unbinding the cache service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio579701 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean dataChanged = false;
            Playlist playlist;

            playlist = activity.playlist;
            // With no playlist or no bound cache service nothing is checked; the pass returns
            // false and the list is not redrawn.
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per pass, so a change made while the task runs is
                // only seen by the next pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null)
                {
                    // Playback state is written into the cache only when the service is playing
                    // this same playlist; limitToCurrent records that, and it also decides which
                    // PLAYING or STREAMING records are treated as stale below.
                    boolean limitToCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() becomes the
                    // comparison target for isSameTrack instead of the service's real current
                    // item.
                    AudioItem currentItem = limitToCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUrl = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            // Only tracks that already have a cache record are reconciled here; a
                            // track without a record skips straight to the current-track update
                            // below.
                            if (activity.audioCacheService.hasItem(audioUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                                // Check to see if the underlying file exists
                                if (cacheItem.cached)
                                {
                                    // With caching disabled the file counts as missing, so a
                                    // record flagged cached is cleared even when its file is still
                                    // on disk.
                                    boolean cacheFileExists = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (!cacheFileExists)
                                    {
                                        activity.audioCacheService.setItemCached(audioUrl, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A record that finished downloading but is not yet flagged
                                    // cached: it is flagged cached when its file is present,
                                    // otherwise reset to NONE. Either way the row changes, so
                                    // dataChanged is set in both cases.
                                    boolean cacheFileExists = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (cacheFileExists)
                                        activity.audioCacheService.setItemCached(audioUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }

                                // The state is read from the CacheItem fetched before the
                                // setItemCached or setItemState calls above, so the checks below see the
                                // earlier state.
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // With auto download on, a track still QUEUED is handed to the
                                // cache service again; only downloadable tracks that are not live
                                // streams qualify. The record itself is not changed here, so
                                // dataChanged stays as it was.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    // A queued track is handed to the cache service again
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track of this playlist is left over from earlier
                                    // playback and is reset to STOPPED. Example: the service plays
                                    // row 2 of this playlist and row 5's record still says
                                    // PLAYING, so row 5 becomes STOPPED while row 2 keeps its
                                    // state.
                                    if (!limitToCurrent || !isCurrent)
                                    {
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            //
                            // If this is the currently playing track, update the cache
                            // with the current state of the audio service
                            //
                            if (limitToCurrent && isCurrent)
                            {
                                // The service's live state overwrites the current track's record:
                                // streaming maps to STREAMING, other playback to PLAYING and
                                // paused to PAUSED, while a stopped service leaves the record as
                                // it is. This step runs whether or not hasItem found a record for
                                // the track.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.PLAYING);
                                    dataChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    //
                    // The audio service is not bound, so only check the cached files
                    //
                    int size = activity.playlist.size();
                    // Only the file checks run on this path; QUEUED tracks are not requested again
                    // and no playback state is written while the audio service is unbound.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String audioUrl = item.uri;
                            if (activity.audioCacheService.hasItem(audioUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                                // Check to see if the underlying file exists
                                if (cacheItem.cached)
                                {
                                    boolean cacheFileExists = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (!cacheFileExists)
                                    {
                                        activity.audioCacheService.setItemCached(audioUrl, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheFileExists = cacheEnabled && isCachedFile(activity, cacheItem.fileName);
                                    if (cacheFileExists)
                                        activity.audioCacheService.setItemCached(audioUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(audioUrl, CacheItem.CacheState.NONE);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean here and cast back in onPostExecute.
            return dataChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dataChanged = (Boolean) result;

            // No redraw after cancellation, when nothing changed, or before the list view exists.
            if (isCancelled() || !dataChanged || activity.recyclerView == null) return;

            // Update the playlist adapter
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Kept so onStop can cancel it; a new task is created each time the cache service connects.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root of the track-info dialog's content, inflated in onCreateDialog(2); onPrepareDialog
     * fills it and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved across recreation and applied
     * after layout in onPrepareDialog, and showTrackInfoDialog resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog's sections, filled by showTrackInfoDialog and kept in the
     * instance state; a null or empty value hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being looked up. It is set before showDialog(3), saved as a Parcelable
     * so a recreated activity resumes the lookup, and cleared when a result arrives or the lookup
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, held so cancelling the progress dialog, cancelInfoTask or onDestroy
     * can stop it.
     */
    BackgroundLoader loadTask;
    /**
     * Uri of the last live-stream lookup recorded as bad by MetadataListener; hasNewHtml skips a
     * new lookup for that same uri. Being volatile, a write from one thread is seen by the next
     * read on another.
     */
    volatile String lastBadHtml;

    private Toast toast = null;
    /**
     * Tint for the active controls until applyThemeColors replaces it; inactiveColor is derived
     * from it and marks shuffle and repeat while they are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private String statusText;
    /**
     * serviceBound is set by onServiceConnected; bindPending covers the gap between bindService
     * and that callback, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    /**
     * Set by cacheConnection and cleared in onStop; context-menu actions send intents to the cache
     * service instead while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheClient;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean showShareAction = true;

    /**
     * IsParentReachable
     * @return true if parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Gets the parent activities for this activity
     * @return A string array of parent activity names
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the title of this activity for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio579701_activity_title);
    }

    /**
     * Sets the content view to the XML for this activity
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the audio type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns whether this activity handles setting window theme colors
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns whether this activity is a detail activity (as opposed to a list)
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Indicates whether the custom toolbar is enabled for this activity
     */
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Called when the toolbar color swatches are ready
     * @param primaryColor The toolbar color, or -1 if there is none
     * @param primaryTextColor The toolbar text color
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor)
    {
        // -1 means no toolbar colour was found, so the control bar keeps its background and only
        // the text colour is applied.
        if (primaryColor != -1)
        {
            this.toolbarColor = primaryColor;
            LinearLayout activityControls = (LinearLayout) findViewById(R.id.music_controls);
            if (activityControls != null)
                activityControls.setBackgroundColor(this.toolbarColor);
        }

        // A real text colour is used directly as the accent instead of the theme's foreground
        // colour.
        applyThemeColors(primaryTextColor);
    }

    private int toolbarColor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio579701_activity_title);

        // The control bar starts as a ViewStub; it is inflated here, before the button lookups
        // below, which would find nothing while it is still a stub.
        ViewStub activityViewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (activityViewStub != null)
        {
            activityViewStub.setLayoutResource(R.layout.music_controls);
            activityViewStub.setInflatedId(View.NO_ID);
            View stubbedView = activityViewStub.inflate();
            if (stubbedView == null)
                activityViewStub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not yet cached; setPlayButtonsVisible uses the same lazy
        // lookup.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        // Used without a null check, so audio_main must contain R.id.recycler; fixed size lets the
        // list skip relayout of its own bounds when rows change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.nameResId == -1)
            this.nameResId = AppName.getNameResId(this);

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote; each key here must match the one used there,
        // "LastBad7Html" included.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was under way, so the restore counts as
            // restoring track info even when the dialog itself was not yet showing.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                restoringTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Only a saved title is reapplied here; the rest of the control bar is refreshed from
            // the service in onStart and onServiceConnected.
            if (statusText != null)
                setTrackTitle(this.statusText);

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Row to start once both playlist and service are ready; -1 means none.
            // refreshPlaylistView and onServiceConnected consume it and set it back to -1.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // When the manager is already loading, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // will deliver the playlist, so no second load is started here.
        if (!Audio579701_PlaylistManager.isLoading(this))
        {
            //
            // If the playlist manager is not loading a playlist, we need to load it
            //
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio579701_track_types, R.array.Audio579701_track_files);
            // needRefreshAction keeps the refresh item in the options menu; it is only offered for
            // an expandable playlist.
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // The one-day limit applies only on a fresh start; while track info is being
                // restored, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                //
                // Populate the playlist with constant entries
                //
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same key is used by expandPlaylist and as the asset-folder fallback in
                // onPrepareDialog, so all three must stay equal.
                builder.playlistKey = "Audio579701/playlist_0";
                builder = builder.fromResources(this, R.array.Audio579701_track_files, R.array.Audio579701_track_titles, R.array.Audio579701_track_descriptions, R.array.Audio579701_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the resource list starts
                // in the user's last modes.
                builder.playOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();

                // Fills the list at once. audioService is still null in a new activity, so any
                // auto play waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start both flags are computed here; after recreation they were already
            // restored from the saved state.
            if (savedInstanceState == null)
            {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio579701_track_types, R.array.Audio579701_track_files);
            }

            // Playlist manager is loading a playlist
            if (Audio579701_PlaylistManager.isExpanding(this))
                startRefreshAnimation(); // playlist manager is expanding a playlist
        }

        // Allow the user to change the volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.rotation = display.getRotation();

        // -1 asks for theme colours; onToolbarSwatchReady may later apply a colour taken from the
        // toolbar.
        this.applyThemeColors(-1);
    }

    /**
     * Sets accentColor and inactiveColor and tints the control bar. -1 takes the accent from the
     * toolbar theme's foreground colour, keeping the previous value when the theme attribute is
     * missing; any other value is used as the accent. The inactive colour comes from the theme
     * based on the accent when the theme resolves, and otherwise equals the accent.
     */
    private void applyThemeColors(int primaryTextColor)
    {
        if (primaryTextColor == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, resId);
                this.accentColor = ThemeUtils.getForegroundColor(themedContext);
            }
        }
        else
        {
            this.accentColor = primaryTextColor;
        }
        // Default for when the toolbar theme does not resolve below.
        inactiveColor = accentColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, resId);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, accentColor);
        }

        ImageView activityPlay = (ImageView) findViewById(R.id.play);
        if (activityPlay != null)
            activityPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView activityPause = (ImageView) findViewById(R.id.pause);
        if (activityPause != null)
            activityPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView activityTrackTitle = (TextView) findViewById(R.id.track_title);
        if (activityTrackTitle != null)
            activityTrackTitle.setTextColor(accentColor);

        TextView activityTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (activityTimeCurrent != null)
            activityTimeCurrent.setTextColor(accentColor);

        ImageView activityPrev = (ImageView) findViewById(R.id.prev);
        if (activityPrev != null)
            activityPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView activityNext = (ImageView) findViewById(R.id.next);
        if (activityNext != null)
            activityNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent while their mode is on.
        ImageView activityIndicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (activityIndicatorShuffle != null)
            activityIndicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView activityIndicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (activityIndicatorRepeat != null)
            activityIndicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView activityTimeTotal = (TextView) findViewById(R.id.time_total);
        if (activityTimeTotal != null)
            activityTimeTotal.setTextColor(accentColor);
    }

    /**
     * Whether the refresh item stays in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * When set, the first row is played once both playlist and service are present;
     * refreshPlaylistView and onServiceConnected clear it after use.
     */
    private boolean pendingAutoPlay;
    private boolean configRetained;
    protected RecyclerView recyclerView;

    @Override
    public void onStart()
    {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while one still waits for onServiceConnected.
        if (!this.serviceBound && !this.bindPending)
        {
            this.bindPending = true;
            Intent intent = new Intent("com.mivorio.dev872461.app1019666.audio.action.START", null, this, AudioService.class);
            // The same player type value that the play button and the download-then-play intent
            // send.
            intent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBound takes bindService's result, so onStop unbinds only when the bind was
        // accepted.
        this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once per start; onStop unregisters it and nulls the field,
        // so the next onStart registers a fresh one.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1019666.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1019666.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1019666.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1019666.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev872461.app1019666.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1019666.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev872461.app1019666.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        // Shows what the service did while the activity was stopped; before the service connects
        // this shows the no-track state, and onServiceConnected refreshes again.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On returning, an expanded list is reloaded through expansion; a saved one is loaded with
        // the one-day limit.
        if (this.playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio579701_PlaylistManager.readStatus(this);
            // EXPANDED runs expansion again and returns; SAVED reloads with the one-day age limit;
            // any other status leaves the current list as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause; restoreListScroll reads it back whenever
        // the list is filled.
        saveListState();
        this.configRetained = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving it.
        if (this.playlistExpandable && !Audio579701_PlaylistManager.isSaving(this))
            savePlaylist();

        // Cancelled before the cache service is unbound and its field cleared, since the task
        // reads that field on every row.
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A pending bind is unbound too. Unbinding clears bindPending, so onStart binds again.
        if (this.serviceBound || this.bindPending)
        {
            this.unbindService(playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        // audioCacheService is cleared so actions taken while stopped go to the cache service as
        // intents rather than through an unbound reference.
        if (this.cacheBound)
        {
            this.unbindService(cacheConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cleared so the next refreshPlaybackUi and setTrackTitle look the views up again.
        this.titleView = null;
        this.seekBar = null;
        // The blink starts again when the service connects after a restart.
        if (this.blinker != null)
            this.blinker.stop();
        // Removes the spinner from the refresh item and clears startProgressWhenReady.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A running track-info lookup is cancelled and the pending item dropped before the
        // activity goes away.
        if (this.loadTask != null)
        {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // configRetained marks a configuration change; the next onPause sets it back to false.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only written while a lookup is pending; onCreate treats its presence as a lookup to
        // resume.
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is saved only while the track-info dialog is showing; otherwise
        // onCreate reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. An empty playlist
     * carrying the key, the saved modes and this class name is set as the manager's current
     * playlist before the service intent is sent, and the result arrives as PLAYLIST_EXPANDED. The
     * manager is told to save after expanding, and the PLAYLIST_EXPANDED branch does not call
     * savePlaylist itself.
     */
    private void expandPlaylist()
    {
        // Expand the playlist
        Intent intent = new Intent("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio579701_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistKey = "Audio579701/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio579701_PlaylistManager.setCurrentPlaylist(builder.build());

        // resource IDs for the files, names and descriptions
        intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILES_RES_ID", R.array.Audio579701_track_files);
        intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio579701_track_titles);
        intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio579701_track_descriptions);
        intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio579701_track_types);
        intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", "Audio579701_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner on the refresh item, or records the request until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first use, restores the saved
     * scroll, then runs any requested auto play. Auto play needs both a playlist and a bound
     * service; with either missing the request stays set for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null) return; // called before view created

        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio579701));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        this.restoreListScroll();

        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    this.playTrack(autoPlayTrack);
                }
                // The request is consumed whether or not it played, so a service that is busy
                // keeps its track. Example: autoPlayTrack 3 while the service plays another list
                // starts nothing, and autoPlayTrack becomes -1.
                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit row, the first row is played only when pendingAutoPlay was
                // requested; otherwise nothing more happens here.
                if (!this.pendingAutoPlay) return;

                boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    private Playlist playlist;
    private int autoPlayTrack = -1;

    /**
     * Completes a bind started in onStart or playTrack. The service reference comes out of
     * ServiceBinder's serviceRef, and the steps below check it for null before using it.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            Audio579701.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio579701.this.serviceBound = true;
            // The UI refresh runs before the playlist reconciliation below, so it shows the
            // service's state as found.
            Audio579701.this.refreshPlaybackUi();

            if (Audio579701.this.audioService != null && Audio579701.this.isPlayingThisPlaylist()
                    && Audio579701.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (Audio579701.this.blinker != null)
                    Audio579701.this.blinker.start();
            }
            // If we have a playlist, set it in the player
            if (Audio579701.this.playlist != null && Audio579701.this.audioService != null)
            {
                Playlist existingPlaylist = Audio579701.this.audioService.getPlaylist();
                // An empty service receives this activity's list. When the service already holds
                // the same playlist, the activity adopts the service's instance instead, so both
                // share one current index and player state; a different list in the service is
                // left alone.
                if (existingPlaylist == null || existingPlaylist.size() == 0)
                {
                    Audio579701.this.audioService.setPlaylist(Audio579701.this.playlist);
                    Audio579701.this.audioService.startPosition = 0;
                    Audio579701.this.audioService.setResume(false);
                }
                else if (Audio579701.this.playlist.isSamePlaylist(existingPlaylist))
                {
                    // update the playlist that we're holding with the one that's in the player
                    Audio579701.this.playlist = existingPlaylist;
                    Audio579701.this.audioService.startPosition = 0;
                    Audio579701.this.audioService.setResume(false);

                    // Update the playlist adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio579701.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(existingPlaylist);
                }

                // Auto play once both sides are ready, an explicit row first and otherwise the
                // pending first-row request. This path plays without checking whether the service
                // is already busy, which refreshPlaylistView does check.
                if (Audio579701.this.autoPlayTrack >= 0)
                {
                    Audio579701.this.playTrack(Audio579701.this.autoPlayTrack);
                    Audio579701.this.autoPlayTrack = -1;
                    Audio579701.this.pendingAutoPlay = false;
                }
                else if (Audio579701.this.pendingAutoPlay)
                {
                    Audio579701.this.playTrack(0);
                    Audio579701.this.pendingAutoPlay = false;
                }
            }
            // Icons follow the saved modes, which may differ from those of the service's list.
            Audio579701.this.updateShuffleIcon(Audio579701.this.getShuffleMode());
            Audio579701.this.updateRepeatIcon(Audio579701.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio579701.this.serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared "audio_cache.dat" file, merges in and
     * deletes "Audio579701_cache.dat", then starts a sync pass. The merge runs before the task is
     * created, so the pass reads the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            Audio579701.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio579701.this.cacheBound = true;

            Audio579701.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio579701.this.audioCacheService.mergeAndDelete("Audio579701_cache.dat");
            Audio579701.this.cacheTask = new CacheSyncTask();
            Audio579701.this.cacheTask.activity = Audio579701.this;
            Audio579701.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio579701.this.cacheBound = false;
            Audio579701.this.cacheClient = null;
        }
    };

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playback at a row: moves the local index, hands the whole list to the service and
     * sends its play action with TRACK_INDEX, binding first if needed.
     */
    private void playTrack(int trackIndex)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);

        // The row is fetched through the adapter to confirm it exists. With no adapter, no item or
        // no bound service nothing is sent, though the local playlist index has already moved.
        PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? (AudioItem) listAdapter.getItem(trackIndex) : null;
        if (audioItem == null || this.audioService == null) return;

        //
        // Start playing from this track position
        //
        audioService.setPlaylist(this.playlist);
        audioService.startPosition = 0;
        audioService.setResume(false);
        // startPosition and resume are reset before the play intent is sent, as in the other play
        // paths of this activity.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev872461.app1019666.extra.TRACK_INDEX", trackIndex);
        this.startService(intent);

        // Clear the title view reference so we can refresh
        this.titleView = null;
        // When not bound, the play intent doubles as the bind intent; otherwise the control bar is
        // refreshed at once. audioService was non-null above, so this bind happens only after a
        // disconnect left serviceBound false.
        if (!this.serviceBound)
        {
            this.bindPending = true;
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            this.refreshPlaybackUi();
        }
    }

    /**
     * Preference file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file, which holds scroll and player state.
     */
    private SharedPreferences getAudioPrefs()
    {
        return this.getSharedPreferences("com.mivorio.dev872461.app1019666.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local list and the icon, stores it under
     * REPEAT_MODE by enum name, and toasts the status when non-empty. commit() writes
     * synchronously, so the next getRepeatMode already reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);

        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        this.updateRepeatIcon(repeatMode);

        SharedPreferences settings = this.getAudioPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            this.showToast(status);
    }

    /**
     * Applies a play order to the local list and to the service's list, updates the icon, stores
     * it under PLAYLIST_MODE by enum name and toasts the status when non-empty. With no local list
     * the service's list is always reshuffled on SHUFFLE.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String status)
    {
        if (this.playlist != null)
        {
            this.playlist.playOrder = playOrder;
            // Choosing SHUFFLE reshuffles the local order each time it is chosen; SEQUENTIAL only
            // changes the flag.
            if (playOrder == Playlist.PlayOrder.SHUFFLE)
                this.playlist.shuffle();

        }

        Playlist mainPlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (mainPlaylist != null)
        {
            mainPlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE)
            {
                // Only shuffle the player playlist if it doesn't match our playlist
                if (this.playlist != null)
                {
                    if (!mainPlaylist.hasSameTracks(this.playlist))
                        mainPlaylist.shuffle();
                }
                else
                {
                    mainPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(playOrder);

        SharedPreferences settings = this.getAudioPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0)
            this.showToast(status);
    }

    /**
     * The stored preference wins. loadRepeatMode returns null only when no preference file is
     * returned, and only then do the local list, then the service, then OFF decide.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.PlayOrder getShuffleMode()
    {
        Playlist.PlayOrder playOrder = loadShuffleMode();
        if (playOrder == null)
        {
            if (playlist != null)
                playOrder = playlist.playOrder;
            else if (this.audioService != null)
                playOrder = audioService.getPlayOrder();
            else
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }

        return playOrder;
    }

    /**
     * Reads REPEAT_MODE with OFF as default. Enum.valueOf throws IllegalArgumentException when the
     * stored name is not a RepeatMode constant, for example after a constant is renamed.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = this.getAudioPrefs();
        if (settings != null)
        {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String name = settings.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; an unknown stored name makes Enum.valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.PlayOrder loadShuffleMode()
    {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences settings = this.getAudioPrefs();
        if (settings != null)
        {
            String defaultValue = Playlist.PlayOrder.SEQUENTIAL.name();
            String name = settings.getString("PLAYLIST_MODE", defaultValue);
            playOrder = Playlist.PlayOrder.valueOf(name);
        }

        return playOrder;
    }

    /**
     * Scrolls to the row saved as listIndex by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // return a list index of 0 by default, which is at the top of the list
            int index = settings.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(index);
        }
    }

    protected LinearLayoutManager layoutManager;

    /**
     * Writes the first fully visible row, plus the playlist's player-state name and current index
     * when there is a playlist, to the activity's private preferences. Nothing is written before
     * the layout manager exists.
     */
    private void saveListState()
    {
        if (this.layoutManager != null)
        {
            // NO_POSITION means no row is completely visible, for example while the list is empty,
            // so the top row is stored instead.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share appears as an always-visible toolbar action with its own icon when enabled.
        if (this.showShareAction)
        {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null)
            {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                itemShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // itemRefresh is kept for startRefreshAnimation and stopRefreshAnimation; a spinner
        // requested before the menu existed is started now.
        if (this.needRefreshAction)
        {
            this.itemRefresh = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // With itemRefresh null, startRefreshAnimation only records a request.
            this.itemRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        // The overload with three arguments belongs to MivorioActivity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private boolean playlistExpandable;

    /**
     * Checks the submenu entries that match the current modes before each display of the menu.
     * Example: RepeatMode ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.PlayOrder playOrder = this.getShuffleMode();
                // Any order other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleItemId = (playOrder == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(shuffleItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemId;
                switch (repeatMode)
                {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = submenu.findItem(repeatItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Answers with the no-current-track message whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so restoreListScroll
                // can return to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            // Both shuffle cases leave result false, so after the mode is set the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes are ignored while there is no playlist; result then stays false
                // and the superclass gets the item.
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            }

            // Share text prefers the service's now-playing text, adding the uri for a web link,
            // then a description of the local current item, then the app name. Example: now
            // playing "Song" on a web-link item with uri u gives listening_to("Song"), a space and
            // u.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(this.playlist.getCurrentItem());
                }
                // If nothing could be described, the app name is shared instead.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppName.getName(this, nameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
            }
        }

        // Items not handled here, and those left false, go to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is bound, a list is loaded and the service's list is the same playlist
     * as this one; control-bar updates and service broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row index and its group id the
     * action, which onContextItemSelected reads back. An invalid row produces no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if (this.playlist == null || !this.playlist.isValidIndex(itemIndex)) return;

        AudioItem audioItem = this.playlist.getItem(itemIndex);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_SELECTED_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone radio; setAsSound checks this
        // again.
        if (this.ringtoneEnabled && this.hasPhoneRadio())
            menu.add(RINGTONE_SELECTED_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);

        if (this.notificationEnabled)
            menu.add(NOTIFICATION_SELECTED_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);

        if (this.alarmEnabled)
            menu.add(ALARM_SELECTED_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);

        if (this.shareEnabled)
            menu.add(SHARE_SELECTED_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * Group ids of context-menu entries. The first three also serve as permission request codes in
     * requestStorageAndSet and onRequestPermissionsResult, so they must stay distinct from other
     * request codes such as REQUEST_CODE_WRITE_SETTINGS.
     */
    private static final int RINGTONE_SELECTED_GROUP = 1;
    private static final int NOTIFICATION_SELECTED_GROUP = 2;
    private static final int ALARM_SELECTED_GROUP = 3;
    private static final int SHARE_SELECTED_GROUP = 4;
    private static final int TRACK_INFO_SELECTED_GROUP = 6;
    private static final int PLAY_IMMEDIATELY_SELECTED_GROUP = 11;
    private static final int ENQUEUE_SELECTED_GROUP = 12;
    private static final int STOP_DOWNLOAD_SELECTED_GROUP = 13;
    private static final int PLAY_SELECTED_GROUP = 14;
    private static final int PLAY_STREAM_SELECTED_GROUP = 15;
    private static final int PAUSE_SELECTED_GROUP = 16;
    private static final int STOP_CURRENT_TRACK_SELECTED_GROUP = 17;
    private static final int PRIORITIZE_DOWNLOAD_SELECTED_GROUP = 18;
    private static final int DELETE_FROM_CACHE_SELECTED_GROUP = 19;

    /**
     * Switches for the sound and share context actions, each checked both when building the menu
     * and when handling a choice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Dispatches on the group id, with the item id as the playlist row. An id of -1 and unknown
     * groups go to the superclass; every group handled here returns true even when its conditions
     * stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case PLAY_SELECTED_GROUP:
            {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case PLAY_STREAM_SELECTED_GROUP:
            {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Resets a track's stored playback position to 0. For the service's current row of
            // this playlist it also rewinds playback; otherwise only the cache record changes. The
            // list is redrawn when a position was reset.
            case PRIORITIZE_DOWNLOAD_SELECTED_GROUP:
            {
                boolean dataChanged = false;
                if (this.audioService != null && this.playlist != null)
                {
                    // When the service plays this playlist, the playback position is also rewound
                    // to 0 before the position stored in the cache is reset.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0); // reset to beginning
                        if (audioCacheService != null)
                        {
                            String uri = playlist.getItemUri(itemIndex);
                            audioCacheService.setItemPosition(uri, 0);
                        }
                        dataChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        String uri = playlist.getItemUri(itemIndex);
                        audioCacheService.setItemPosition(uri, 0);
                        dataChanged = true;
                    }
                    if (dataChanged)
                    {
                        // Have the track list view update itself
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Downloads a non-live track and plays it when the download finishes. A PendingIntent
            // to the audio service's PLAY action carries the row, player type, playlist id,
            // manager prefix and title, plus a nested PendingIntent that loads the saved playlist;
            // it goes to the cache service directly, or inside a DOWNLOAD intent while unbound.
            case PLAY_IMMEDIATELY_SELECTED_GROUP:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so the
                        // system does not match it to an earlier one that differs only in extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev872461.app1019666.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev872461.app1019666.extra.TRACK_INDEX", itemIndex);
                        intent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0); // phone

                        if (playlist != null)
                            intent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_MANAGER_PREFIX", Audio579701_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev872461.app1019666.extra.TITLE", title);
                        Intent playlistIntent = Audio579701_PlaylistManager.createLoadIntent(this, "Audio579701_playlist.json");
                        intent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent audioPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (audioPlayIntent != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, audioPlayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev872461.app1019666.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY_INTENT", audioPlayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case PAUSE_SELECTED_GROUP:
            {
                if (this.audioService != null && this.playlist != null &&
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)))
                {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;
            }

            case STOP_CURRENT_TRACK_SELECTED_GROUP:
            {
                if (this.audioService != null && this.playlist != null &&
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)))
                {
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;
            }

            // Queues a download without auto play; live streams and tracks that are not
            // downloadable are skipped.
            case ENQUEUE_SELECTED_GROUP:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev872461.app1019666.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case STOP_DOWNLOAD_SELECTED_GROUP:
            {
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            // Removes a track's cached file, directly or through a DELETE intent while the cache
            // service is unbound.
            case DELETE_FROM_CACHE_SELECTED_GROUP:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev872461.app1019666.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Write-settings access is checked first: if allowed the flow goes straight to the
            // storage permission, otherwise through the system settings screen and
            // onActivityResult.
            case RINGTONE_SELECTED_GROUP:
            {
                if (this.ringtoneEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.requestStorageAndSet(RINGTONE_SELECTED_GROUP, itemIndex);
                    }
                    else
                    {
                        this.requestSettingsAndSet(RINGTONE_SELECTED_GROUP, itemIndex);
                    }
                }
                break;
            }

            case NOTIFICATION_SELECTED_GROUP:
            {
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.requestStorageAndSet(NOTIFICATION_SELECTED_GROUP, itemIndex);
                    }
                    else
                    {
                        this.requestSettingsAndSet(NOTIFICATION_SELECTED_GROUP, itemIndex);
                    }
                }
                break;
            }

            case ALARM_SELECTED_GROUP:
            {
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.requestStorageAndSet(ALARM_SELECTED_GROUP, itemIndex);
                    }
                    else
                    {
                        this.requestSettingsAndSet(ALARM_SELECTED_GROUP, itemIndex);
                    }
                }
                break;
            }

            case SHARE_SELECTED_GROUP:
            {
                // The share text uses describeItem, falling back to the app name; missing items
                // and a missing playlist each get their own toast.
                if (!this.shareEnabled) break;

                Intent shareIntent = null;

                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        String listeningTo = describeItem(audioItem);
                        if (listeningTo.length() == 0)
                            listeningTo = getString(R.string.listening_to, AppName.getName(this, nameResId));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                    startActivity(shareIntent);
                break;
            }

            // Stores the row and opens progress dialog 3; onPrepareDialog starts the lookup, and
            // its result replaces dialog 3 with dialog 2.
            case TRACK_INFO_SELECTED_GROUP:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Pending sound request kept across permission and settings callbacks: the menu group and the
     * row; -1 in either means none.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    private void requestStorageAndSet(int menuGroup, int itemIndex)
    {
        // The pending request is kept in fields because the permission or settings round trip
        // returns through separate callbacks. permissionRequestCode holds the menu group, which is
        // also the request code, and permissionItemIndex holds the item index.
        this.permissionRequestCode = menuGroup;
        this.permissionItemIndex = itemIndex;
        // Without storage permission, either a rationale dialog or the system prompt follows, and
        // onRequestPermissionsResult finishes with the stored row. With permission the sound is
        // set at once and the pending request cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Storage permission check failed, so request the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user first; the permission is requested
                // when the user accepts it.
                this.showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the stored menu group, read when the
                                        // button is pressed.
                                        ActivityCompat.requestPermissions(Audio579701.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio579701.this.permissionRequestCode);
                                        break;

                                    // The negative button also drops the pending request, as does
                                    // cancelling the dialog.
                                    default:
                                        Audio579701.this.permissionRequestCode = -1;
                                        Audio579701.this.permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio579701.this.permissionRequestCode = -1;
                                Audio579701.this.permissionItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroup);
            }
        }
        else
        {
            // Permission has already been granted
            switch (menuGroup)
            {
                case RINGTONE_SELECTED_GROUP:
                {
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_SELECTED_GROUP:
                {
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_SELECTED_GROUP:
                {
                    this.setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Matches the request code against the menu groups used as request codes. An empty or denied
     * result sets nothing, and in every case the pending request is cleared afterwards. Example:
     * code 2 with a granted result sets the stored row as notification sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_SELECTED_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case NOTIFICATION_SELECTED_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case ALARM_SELECTED_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    this.setAsSound(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * Stores the request, explains the need to change system settings, and on OK opens this
     * package's write-settings screen with REQUEST_CODE_WRITE_SETTINGS; onActivityResult resumes
     * from the stored fields.
     */
    private void requestSettingsAndSet(final int menuGroup, final int itemIndex)
    {
        this.permissionRequestCode = menuGroup;
        this.permissionItemIndex = itemIndex;

        this.showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev872461.app1019666"));
                                Audio579701.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                Audio579701.this.permissionRequestCode = -1;
                                Audio579701.this.permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio579701.this.permissionRequestCode = -1;
                        Audio579701.this.permissionItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is not used; canWriteSettings is asked again, and a
        // grant continues to the storage step with the stored group and row.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (this.canWriteSettings())
            {
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1)
                    this.requestStorageAndSet(this.permissionRequestCode, this.permissionItemIndex);
            }
            else
            {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is returned.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for a ringtone a phone radio; each failure shows a toast and stops. The work then goes to
     * SetRingtoneService with the item, the playlist's asset folder and the sound type, whose
     * outcome comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.trackType.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev872461.app1019666.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev872461.app1019666.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
        intent.putExtra("com.mivorio.dev872461.app1019666.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        switch (soundType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share line. With a title, a non-empty artist, album and year are added in
     * parentheses in that order, comma-separated, and a web link's uri follows after a space;
     * without a title the uri alone is used. Example: title "Song", no artist, album "Best", year
     * "2001" gives "Song (Best, 2001)". The result always goes through the listening_to format,
     * even when the description is empty.
     */
    private String describeItem(AudioItem audioItem)
    {
        String description = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }
                description = audioItem.isWebLink() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    description = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Last step of every lookup path. It clears the task and pending item at once, then on the
     * main thread removes progress dialog 3, fills the track-info fields and shows dialog 2.
     * Artist, album and year are always blanked, so those sections stay hidden; the title gets the
     * stream's song title as a second paragraph when one is known.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo)
    {
        loadTask = null;
        this.pendingItem = null;
        // handler was created with the activity on the main thread, so the dialog work runs there
        // whichever thread called.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio579701.this.removeDialog(3); // status task dialog

                    // The empty marker is compared by reference with TrackInfo2.empty().
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        if (trackInfo.getSongTitle().length() > 0)
                            Audio579701.this.trackInfoTitle = item.title + nl + nl + trackInfo.getSongTitle();
                        else
                            Audio579701.this.trackInfoTitle = item.title;
                        // This status block is built only from a non-empty TrackInfo2. Stream
                        // status 0 reads as offline, and any other value reads as online.
                        Audio579701.this.trackInfoShoutcast =
                            Audio579701.this.getString(trackInfo.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
                            nl +
                            Audio579701.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                            nl +
                            Audio579701.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                            nl +
                            Audio579701.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                            nl +
                            Audio579701.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        Audio579701.this.trackInfoTitle = item.title;
                        Audio579701.this.trackInfoShoutcast = "";
                    }
                    Audio579701.this.trackInfoArtist = "";
                    Audio579701.this.trackInfoAlbum = "";
                    Audio579701.this.trackInfoYear = "";
                    Audio579701.this.trackInfoDescription = item.description;
                    // A new result always starts scrolled to the top.
                    Audio579701.this.trackInfoScrollY = 0;

                    Audio579701.this.showingTrackInfo = true;
                    Audio579701.this.showDialog(2);
                    Audio579701.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Gate for live-stream lookups in onPrepareDialog(3).
     */
    private boolean hasNewHtml(String uri)
    {
        // Null never counts as new. Any other uri is new unless it equals the uri of the last
        // failed lookup, which is stored as lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stops a running track-info lookup and drops its pending item.
     */
    void cancelInfoTask()
    {
        if (this.loadTask != null)
        {
            this.loadTask.cancel(true);
            this.loadTask = null;
            this.pendingItem = null;
        }
    }

    /**
     * Posted when an asset cannot be opened; shows the dialog with empty stream info, so the title
     * and description still appear. The weak reference lets a finished activity be collected
     * before the post runs.
     */
    final static class AssetErrorRunnable implements Runnable
    {
        WeakReference<Audio579701> activityRef;
        AudioItem item;

        AssetErrorRunnable(Audio579701 activity, AudioItem item)
        {
            this.activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public final void run()
        {
            Audio579701 activity = this.activityRef.get();
            if (activity != null)
            {
                activity.showTrackInfoDialog(this.item, TrackInfo2.empty());
            }
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item; it only dismisses the progress
     * dialog, through a weak reference to the activity.
     */
    final static class NoItemRunnable implements Runnable
    {
        WeakReference<Audio579701> activityRef;

        NoItemRunnable(Audio579701 activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void run()
        {
            Audio579701 activity = this.activityRef.get();
            if (activity != null)
            {
                activity.removeDialog(3); // status task dialog
            }
        }
    }

    /**
     * Receives metadata lookups for live streams. An empty result records the item uri as
     * bad, which suppresses refetching that uri; a real result clears the record.
     */
    final static class MetadataListener implements BackgroundLoader.Listener<TrackInfo2>
    {
        WeakReference<Audio579701> activityRef;
        AudioItem item;

        MetadataListener(Audio579701 activity, AudioItem item)
        {
            this.activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        public final void onSuccess(TrackInfo2 trackInfo, String html)
        {
            Audio579701 activity = this.activityRef.get();
            if (activity != null)
            {
                activity.lastBadHtml = null;
                activity.showTrackInfoDialog(this.item, trackInfo);
            }
        }

        @Override
        public final void onResult(TrackInfo2 trackInfo)
        {
            Audio579701 activity = this.activityRef.get();
            if (activity != null)
            {
                // Example: an empty result for uri u stores u, so asking for u's info again shows
                // the dialog without a new lookup; a real result clears the record.
                activity.lastBadHtml = (trackInfo == null || trackInfo == TrackInfo2.empty()) ? this.item.uri : null;
                activity.showTrackInfoDialog(this.item, trackInfo);
            }
        }

        public final void onError(TrackInfo2 trackInfo, String html)
        {
            Audio579701 activity = this.activityRef.get();
            if (activity != null)
            {
                activity.lastBadHtml = this.item.uri;
                activity.showTrackInfoDialog(this.item, trackInfo);
            }
        }

        public final void onError(TrackInfo2 trackInfo)
        {
            Audio579701 activity = this.activityRef.get();
            if (activity != null)
            {
                activity.lastBadHtml = null;
                activity.showTrackInfoDialog(this.item, trackInfo);
            }
        }
    }

    /**
     * Receives tag lookups for files and assets. The tags are not copied into the dialog: both
     * callbacks clear lastBadHtml and show it with the item's own title and description.
     */
    final static class TrackInfoListener implements BackgroundLoader.Listener<TrackInfo>
    {
        WeakReference<Audio579701> activityRef;
        AudioItem item;

        TrackInfoListener(Audio579701 activity, AudioItem item)
        {
            this.activityRef = new WeakReference<>(activity);
            this.item = item;
        }

        @Override
        public final void onResult(TrackInfo tags)
        {
            Audio579701 activity = this.activityRef.get();
            if (activity != null)
            {
                activity.lastBadHtml = null;
                activity.showTrackInfoDialog(this.item, TrackInfo2.empty());
            }
        }

        public final void onError(TrackInfo2 trackInfo)
        {
            Audio579701 activity = this.activityRef.get();
            if (activity != null)
            {
                activity.lastBadHtml = null;
                activity.showTrackInfoDialog(this.item, trackInfo);
            }
        }
    }

    /**
     * True while dialog 2 is up; saved across recreation and cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Creates the managed dialogs: 2 is the track-info view and 3 the indeterminate progress shown
     * during a lookup. A managed dialog is created once and reused, so its content is set in
     * onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Dialog.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            Audio579701.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new Dialog.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            Audio579701.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and removes dialog 3, so
                        // a later showDialog(3) creates it again.
                        if (Audio579701.this.loadTask != null)
                        {
                            Audio579701.this.loadTask.cancel(true);
                            Audio579701.this.loadTask = null;
                            Audio579701.this.pendingItem = null;
                            Audio579701.this.removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each show. For 2 it copies the track-info fields into the view; for 3 it starts
     * the lookup for pendingItem, which also resumes a lookup when a restored progress dialog is
     * prepared after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                if (this.showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        // A missing title falls back to the track_has_no_title text rather than
                        // hiding the line.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                            title.setText(this.trackInfoTitle);
                        else
                            title.setText(this.getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
                         artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, separator and text are shown together only when its
                    // field is non-empty and hidden together otherwise; the album, year, stream
                    // and description blocks below follow the same rule.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistSeparator != null)
                            artistSeparator.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            artist.setText(this.trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistSeparator != null)
                            artistSeparator.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading),
                        albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumSeparator != null)
                            albumSeparator.setVisibility(View.VISIBLE);
                        if (album != null)
                        {
                            album.setText(this.trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumSeparator != null)
                            albumSeparator.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading),
                        yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearSeparator != null)
                            yearSeparator.setVisibility(View.VISIBLE);
                        if (year != null)
                        {
                            year.setText(this.trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearSeparator != null)
                            yearSeparator.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    // Shoutcast metadata
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
                        shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastSeparator != null)
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        if (shoutcast != null)
                        {
                            shoutcast.setText(this.trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastSeparator != null)
                            shoutcastSeparator.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
                         descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionSeparator != null)
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        if (description != null)
                        {
                            description.setText(this.trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null)
                            {
                                final ScrollView finalScrollView = scroller;
                                // Posted so the saved offset is applied after the dialog's layout
                                // gives the scroll view its content height; a scroll before layout
                                // would have no effect.
                                scroller.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        finalScrollView.scrollTo(0, Audio579701.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionSeparator != null)
                            descriptionSeparator.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3:
            {
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    // Live streams use the metadata task unless this uri is the last bad one;
                    // other tracks read tags from the bundled asset or from the remote file.
                    if (item.trackType.isLiveStream())
                    {
                        if (this.hasNewHtml(item.uri))
                        {
                            this.pendingItem = item;

                            MetadataListener listener = new MetadataListener(this, item);
                            MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                            this.loadTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // The last bad html matches, so the track info is not reloaded
                            this.showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        this.pendingItem = item;

                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.loadTask = assetTask;
                            try
                            {
                                String filename = item.uri;
                                // A dialog restored before the list has loaded again uses the
                                // playlist key, which is the list's asset folder.
                                String targetPath = playlist != null ? playlist.assetFolder : "Audio579701/playlist_0";
                                if (targetPath != null && !"".equals(targetPath))
                                    filename = targetPath + "/" + filename;
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                // On failure the pending state is cleared and the dialog shown
                                // with empty info once this call has returned.
                                e.printStackTrace();
                                this.loadTask = null;
                                this.pendingItem = null;
                                if (handler != null)
                                    handler.post(new AssetErrorRunnable(Audio579701.this, item));
                            }
                        }
                        else
                        {
                            RemoteTask remoteTask = new RemoteTask(listener);
                            this.loadTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                        handler.post(new NoItemRunnable(Audio579701.this));
                }
                break;
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app1019666.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev872461.app1019666.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * while keeping the user's repeat and shuffle modes; LOADED also saves it, NOT_LOADED falls
     * back to expansion, and an ERROR for expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous one: true when the service has no list or is on the same playlist.
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.PlayOrder existingPlayOrder = getShuffleMode();
                Playlist newPlaylist = Audio579701_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // The loaded list may carry other modes; the saved ones are applied over them.
                    playlist.repeatMode = existingRepeatMode;
                    playlist.playOrder = existingPlayOrder;
                    // Moves the service's current track over to the new list before the list view
                    // is refreshed, so the highlighted row matches playback.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service on this playlist restarts the time blink.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved list could not be loaded it is rebuilt by expansion, whose result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.PlayOrder existingPlayOrder = getShuffleMode();
                Playlist newPlaylist = Audio579701_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = existingRepeatMode;
                    playlist.playOrder = existingPlayOrder;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            Audio579701.this.stopRefreshAnimation();
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track that the service is on
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.sync();
                if (!servicePlaylist.matches(this.playlist))
                {
                    // A service playing another playlist keeps it; nothing is handed over and the
                    // method returns without calling setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while it still points at its current item;
                    // otherwise the new list is searched by item, then by uri. Example: index -1
                    // with the current item at row 5 of the new list gives 5; no match leaves the
                    // new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's player state, so list rows and saved state
                // match playback.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Toggles the current-time view's visibility on each tick to mark a paused track. It is
     * started from the pause paths and stopped by resetTimeBlink and onStop; resetTimeBlink also
     * leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio579701.this.currentTimeView != null)
            {
                if (Audio579701.this.blinkVisible)
                    Audio579701.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio579701.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio579701.this.blinkVisible = !Audio579701.this.blinkVisible;
            }
        }
    });

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Applies service broadcasts to the control bar. All are ignored unless the service is playing
     * this activity's playlist, so playback of another list does not show here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;


            if ("com.mivorio.dev872461.app1019666.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.STATE");
                intent.getIntExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState)
                {
                    case Preparing:
                    {
                        if (Audio579701.this.audioService != null)
                            Audio579701.this.setTrackTitle(audioService.getNowPlayingText());
                        // Preparing already shows the pause button and resets the seek bar and
                        // time to the start.
                        Audio579701.this.setPlayButtonsVisible(true);
                        Audio579701.this.resetTimeBlink();
                        if (Audio579701.this.seekBar != null)
                            Audio579701.this.seekBar.setProgress(0);
                        Audio579701.this.setCurrentTime("0:00");
                        break;
                    }

                    case Playing:
                    {
                        Audio579701.this.refreshPlaybackUi();
                        Audio579701.this.setPlayButtonsVisible(true);
                        Audio579701.this.resetTimeBlink();
                        break;
                    }

                    case Paused:
                    {
                        // Paused shows the play button and starts the blink.
                        Audio579701.this.setPlayButtonsVisible(false);
                        if (Audio579701.this.blinker != null)
                            Audio579701.this.blinker.start();
                        break;
                    }

                    case Stopped:
                    {
                        if (Audio579701.this.seekBar == null)
                            Audio579701.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (Audio579701.this.seekBar != null)
                            Audio579701.this.seekBar.setProgress(0);
                        Audio579701.this.setCurrentTime("0:00");
                        Audio579701.this.setPlayButtonsVisible(false);
                        Audio579701.this.resetTimeBlink();
                        // Stopped blanks a real title but keeps the no_track placeholder.
                        if (Audio579701.this.statusText != null && !Audio579701.this.statusText.equals(Audio579701.this.getString(R.string.no_track)))
                            Audio579701.this.setTrackTitle("");
                        break;
                    }
                }
                // Refresh the view where the current track will show a state icon
                RecyclerView.Adapter adapter = Audio579701.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev872461.app1019666.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped until refreshPlaybackUi has looked up the seek bar,
                // and again after onStop cleared it.
                if (Audio579701.this.seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev872461.app1019666.extra.SEEK_POSITION", 0);
                    Audio579701.this.seekBar.setProgress(position);
                    Audio579701.this.setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev872461.app1019666.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = Audio579701.this.getString(R.string.no_track);
                else
                {
                    // A title arriving while stopped is blanked unless no_track is showing,
                    // matching the Stopped branch.
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio579701.this.statusText != null && !Audio579701.this.statusText.equals(Audio579701.this.getString(R.string.no_track)))
                        trackTitle = "";
                }
                Audio579701.this.setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev872461.app1019666.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev872461.app1019666.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    Audio579701.this.setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Set when a spinner is requested before the refresh item exists; onCreateOptionsMenu starts
     * it then. Saved across recreation.
     */
    private boolean startProgressWhenReady;

    private void startRefreshAnimation()
    {
        if (this.itemRefresh != null)
        {
            MenuItemCompat.setActionView(this.itemRefresh, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (this.itemRefresh != null)
        {
            MenuItemCompat.setActionView(this.itemRefresh, null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this playlist, the seek
     * bar takes the duration as its maximum plus the current position, the times and title are
     * filled, and progressUpdater is scheduled if playing. Otherwise every control is reset to the
     * no-track state and the list redrawn.
     */
    private void refreshPlaybackUi()
    {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if (this.audioService != null && this.isPlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached yet, no text is stored or
                    // the placeholder is showing, so a title set by a broadcast stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    int position = this.audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0:00; the duration below
                    // uses the same rule.
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                        this.setTotalTime(TimeFormat.format(duration));
                    else
                        this.setTotalTime("0:00");

                    // Starts the one-second position polling, which then reposts itself while
                    // playing.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Only user drags seek, and only while this
                // playlist plays; setProgress calls from code arrive with fromUser false and are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && Audio579701.this.audioService != null)
                        {
                            if (Audio579701.this.isPlayingThisPlaylist())
                                Audio579701.this.audioService.seekTo(progress);
                            Audio579701.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                this.setPlayButtonsVisible(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setPlayButtonsVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetTimeBlink();
                // Update the highlighted track
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private final Handler handler = new Handler();
    private TextView titleView;
    private SeekBar seekBar;

    /**
     * Polls the service position once per second while it plays; it stops reposting as soon as
     * isPlaying is false, and does nothing once the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio579701.this.audioService != null)
            {
                if (Audio579701.this.seekBar != null)
                {
                    int position = Audio579701.this.audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        Audio579701.this.seekBar.setProgress(position);
                        Audio579701.this.setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        Audio579701.this.setCurrentTime("0:00");
                    }
                    if (Audio579701.this.audioService.isPlaying())
                        Audio579701.this.seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Asks the manager to load Audio579701_playlist.json, passing the maximum age; the outcome
     * arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load the saved playlist
        Intent intent = new Intent("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.action.LOAD", null, this, Audio579701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", "Audio579701_playlist.json");
        intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes this.playlist as the manager's current playlist, then asks it to save to the same
     * file loadPlaylist reads.
     */
    private void savePlaylist()
    {
        // Save the playlist
        Intent intent = new Intent("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.action.SAVE", null, this, Audio579701_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", "Audio579701_playlist.json");
        Audio579701_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private int rotation = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service is on
     * this playlist. Example: true while the service plays another list still shows play.
     */
    private void setPlayButtonsVisible(boolean isPlaying)
    {
        boolean shouldShowPause = (isPlaying && isPlayingThisPlaylist());

        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (!shouldShowPause)
                this.playButton.setVisibility(View.VISIBLE);
            else
                this.playButton.setVisibility(View.GONE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (shouldShowPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE tints the current drawable with the accent; any other order resets the shuffle
     * drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder)
    {
        ImageButton activityIndicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (activityIndicatorShuffle != null)
        {
            switch (playOrder)
            {
                case SEQUENTIAL:
                    activityIndicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activityIndicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    activityIndicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    activityIndicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activityIndicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat drawable in the inactive colour, ONE_TRACK the repeat-one drawable in
     * the accent, and ALL_TRACKS the repeat drawable in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView activityIndicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (activityIndicatorRepeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    activityIndicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activityIndicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    activityIndicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activityIndicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    activityIndicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activityIndicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    activityIndicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    activityIndicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activityIndicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast and replaces its text, so quick repeated taps show the latest message
     * rather than queueing one toast each; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0) return;

        if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (this.toast != null)
        {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * The view is looked up on first use and cached; setCurrentTime works the same way.
     */
    private void setTotalTime(String totalTime)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(totalTime);
    }

    private TextView totalTimeView;
    private TextView currentTimeView;

    private void setCurrentTime(String currentTime)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(currentTime);
    }

    /**
     * statusText keeps the text even when no title view is found; it is saved in the instance
     * state and compared with no_track by the refresh and broadcast code.
     */
    private void setTrackTitle(String trackTitle)
    {
        this.statusText = trackTitle;
        if (this.titleView == null)
            this.titleView = (TextView) findViewById(R.id.track_title);

        if (this.titleView != null)
            this.titleView.setText(trackTitle);
    }

    /**
     * Stops the blinker and forces the time visible, so it never stays hidden.
     */
    private void resetTimeBlink()
    {
        if (blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Control-bar clicks. Play, pause and stop go to the service as intents and are ignored while
     * it is unbound; previous and next go to the service when it plays this list and otherwise
     * only move the local index.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        switch (view.getId())
        {
            case R.id.play:
            {
                if (this.audioService != null)
                {
                    // Hook up the current playlist and index
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist, row 0 is sent; otherwise the list's current index.
                    intent.putExtra("com.mivorio.dev872461.app1019666.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause:
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }

            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }

            case R.id.prev:
            {
                if (this.isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    if (this.playlist == null)
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Moves the highlighted row without starting playback; the redraw shows
                        // the new current row.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case R.id.next:
            {
                if (this.isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    if (this.playlist == null)
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        this.playlist.next(Playlist.AdvanceCause.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle:
            {
                // Toggles between SEQUENTIAL and SHUFFLE, toasting the new state.
                Playlist.PlayOrder playOrder = this.getShuffleMode();
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each. Example: from
                // ONE_TRACK a tap selects ALL_TRACKS.
                switch (repeatMode)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Refresh menu item; null until the menu is created, and kept null when refresh is not
     * offered.
     */
    private MenuItem itemRefresh;
}
