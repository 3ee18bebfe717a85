/*
 * An Android activity that lists a playlist of audio tracks, shows playback controls and sends
 * playback commands to a bound AudioService. In onCreate the playlist is either built from
 * resource arrays or requested from Audio579739_PlaylistManager, which replies with local
 * broadcasts that replace the list and pass it on to the service. onStart binds the player and
 * cache services and registers three local receivers; onStop saves the playlist, then unbinds and
 * unregisters them in the reverse order. Shuffle and repeat modes are stored in shared
 * preferences, so they outlive the service connection. Track info uses managed dialogs 2 and 3,
 * and the ringtone actions run through chained permission requests.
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
import android.graphics.Color;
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

/**
 * Acts as its own click listener for the control buttons, and as the adapter's item-click and
 * context-menu listener. The adapter is built with this activity passed for the context and for
 * both listener arguments.
 */
public class Audio579739 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean initialFlag = true;

    /**
     * -1 means the name resource has not been resolved yet. onCreate resolves it once through
     * AppName, and the share actions use it to build the fallback "listening to" text from the app
     * name.
     */
    int nameResId = -1;
    /**
     * Holds the palette swatch colour, and is written only when the swatch is not white.
     * onToolbarSwatchReady then paints the music controls bar with it.
     */
    private int toolbarColor;

    ///////////////////////////////////////////////////////////////
    // Local broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * A new task is created each time the cache service connects. onStop cancels the task and
     * drops the reference before it clears audioCacheService, and the task checks isCancelled on
     * every playlist item.
     */
    private CacheSyncTask cacheSyncTask;

    // Views for track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is written to the saved state while the
     * dialog is showing, reapplied by a posted scrollTo once the description is set, and reset to
     * 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The track info strings below feed dialog 2. onPrepareDialog hides the heading, divider and
     * text of any section whose string is null or empty, so an empty string means "omit this
     * section".
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog to
     * start the lookup, and cleared when the result arrives or the lookup is cancelled. If it is
     * non-null in onCreate, the saved playlist is loaded with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The loader currently running for the track info lookup. It is cancelled and cleared in
     * onDestroy, in cancelInfoTask, and when the progress dialog is cancelled.
     */
    BackgroundLoader trackInfoTask;
    /**
     * Compared against a live stream's uri by isNewMetadataUrl to decide whether a metadata task
     * is started. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastMetadataUrl;

    /**
     * True when Playlist.isExpandable reports that the track arrays must go through the playlist
     * manager. Only then does onStop save the playlist and onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available, and the
     * flag is then cleared. onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * This instance can be replaced by the service's instance when both hold the same playlist, or
     * by the playlist manager's current list after a load or an expansion.
     */
    private Playlist playlist;
    /**
     * Non-null only when the options menu was built while needRefresh was true.
     * startRefreshAnimation and stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu item existed.
     * onCreateOptionsMenu starts the animation when it finds the flag set, and the flag is kept in
     * the saved state.
     */
    private boolean startProgressPending;
    /**
     * Decides whether the refresh menu item is kept. It is set to true for an expandable playlist
     * and is kept in the saved state.
     */
    private boolean needRefresh;

    // Whether the track info dialog is showing
    boolean showingTrackInfo;

    ///////////////////////////////////////////////////////////////
    // Keep track of pending requests to set ringtone after granting permissions
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this holds a ringtone action (code 1, 2 or 3) and its
     * playlist index while permission prompts are open. -1 in both means nothing is pending;
     * denial, cancel or completion resets them.
     */
    private int pendingItemId = -1;

    ///////////////////////////////////////////////////////////////
    // State for player control service binding
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from the cache connection callback until onStop unbinds, so unbindService is only
     * called for a live binding.
     */
    private boolean cacheBound;
    /**
     * Null while the cache service is not connected. Callers then fall back to starting
     * AudioCacheService with an action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * A single Toast is created lazily and reused by showToast, so each message changes the text
     * of that same toast.
     */
    private Toast toast = null;


    private AudioCacheApi serviceConnectionHolder;

    ///////////////////////////////////////////////////////////////
    // accentColor -> color of the music control icons and text
    // tintColor -> color of the shuffle and repeat indicators when they are off
    private int accentColor = 0xdfffffff;
    /**
     * Starts with the same value as accentColor. applyToolbarColors replaces both, and the
     * indicators use tintColor while shuffle or repeat is off.
     */
    private int tintColor = 0xdfffffff;


    ///////////////////////////////////////////////////////////////
    // Widgets on music controls
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily by their setters. onStop clears titleView and seekBar
     * so they are fetched again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons chooses
     * which.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    ///////////////////////////////////////////////////////////////
    // States
    private boolean playerBound = false;
    /**
     * Set to true when bindService is called and cleared in onStop. Together with playerBound it
     * keeps onStart from binding the player a second time while a bind is still pending.
     */
    private boolean playerBinding = false;
    /**
     * These flags decide which context menu entries are added and whether their handlers act. All
     * of them start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The last text passed to setTrackTitle. It is kept in the saved state and compared with the
     * no_track string to decide whether the title should be refreshed from the service.
     */
    private String statusText;
    /**
     * Flipped on every blinker tick, so the current time label switches between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the thread that constructs it. Track info results are posted to
     * it so that dialog calls run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Screen rotation recorded in onCreate from the default display; -1 until it is read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, with -1 meaning none. The service
     * connection or refreshPlaylistAdapter uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the audio service; get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            // Refresh the player controls
            updatePlayerControls();
            // Time blinking is started here too, because a paused state broadcast may have been
            // missed while no binding existed.
            if(audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            // A service with no list, or an empty one, is given this activity's list. A service
            // that already holds the same playlist keeps its own instance, and the activity adopts
            // it so both share one current index and one player state.
            if(playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if(playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Start position 0 and no resume make the next play start from the beginning
                    // of the track.
                    audioService.startPosition = 0;
                    audioService.setResume(false);
                } else if(playlist.isSamePlaylist(playingPlaylist)) {
                    // Use the playlist instance held by the service
                    playlist = playingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setResume(false);

                    // Update the list any time we re-attach to the activity
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // An explicit autoPlayTrack wins over pendingAutoPlay. For example, a launch with
                // AutoPlayTrack=3 plays index 3, then both flags are reset so a later reconnection
                // does not restart playback.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Update the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // clears it.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the cache service; get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The current file is set before the per-activity file is merged and deleted, so the
            // merge has a target in place when it runs.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio579739_cache.dat");
            // activity is assigned before execute because doInBackground reads every piece of
            // state through that field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio579739.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceConnectionHolder = null;
        }
    };

    /**
     * Toggles the current-time label. It is started when the player is paused and stopped by
     * resetTimeBlink and onStop, which leave the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Moves the seek bar once per second and schedules itself again while the service reports
     * playing. It stops once the service or the seek bar is null (onStop clears seekBar) or
     * playback stops. A position of -1 is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Keep updating while the track is playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // The parent check is done through the shared static checker with the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Return the full list of valid class names for this activity in the case that it can be launched from multiple possible parents
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio579739_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The layout chosen here must contain the ViewStub and the recycler ids that onCreate looks
     * up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager instance to assist with sending local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio579739_activity_title);

        // The stub is swapped for the music controls layout. If inflation returns null, the stub
        // is hidden so no empty space remains.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID means the inflated view keeps its own id from the layout, so lookups such as
            // R.id.music_controls still work afterwards.
            musicControlsStub.setInflatedId(View.NO_ID);
            if(musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up click listeners for the music controls
        if(playButton == null) {
            // Looked up only when the field is still null, so a view reference set earlier is
            // reused.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get a reference to the list view and set the adapter for it
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size is declared because changes to the adapter's content do not change the
        // RecyclerView's own dimensions.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, because -1 is the "not yet looked up" marker.
        if(nameResId == -1) {
            nameResId = AppName.getNameResId(this);
        }

        // If there was saved instance state then we should be as it was before
        if (savedInstanceState != null) {
            // The keys read here mirror those written in onSaveInstanceState. Missing strings come
            // back as null, and the scroll offset defaults to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text right away so the label does not flash the default before
            // the service connects.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if(startIntent != null) {
            // -1 when the extra is absent, which means no automatic playback.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification",false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, this instance decides how to get the list. While it is loading
        // or expanding, the activity waits for its broadcast instead of starting a second request.
        if (!Audio579739_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio579739_track_types, R.array.Audio579739_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // While a track info dialog is showing or pending, maxAge 0 is passed, so a saved
                // playlist of any age is too old and the manager reloads it. Otherwise a saved
                // playlist up to a day old can be reused.
                long maxAge = showingTrackInfo || pendingTrackItem != null ? 0 : DateUtils.DAY_IN_MILLIS;
                // For example, with no dialog involved, a saved list written 5 hours ago passes
                // the one-day limit and is reused. The reply arrives as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist(maxAge);
            } else {
                // Build playlist instance from static arrays
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistKey = "Audio579739/playlist_2";
                builder = builder.fromResources(this,
                        R.array.Audio579739_track_files,
                        R.array.Audio579739_track_titles,
                        R.array.Audio579739_track_descriptions,
                        R.array.Audio579739_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // The playlist is still null at this point, so both modes come from preferences
                // (or their defaults) and not from an earlier list.
                builder.playOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                // The service may not be connected yet. In that case a requested autoplay stays
                // pending until onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist manager is already active; restore the expandable state on a fresh start
            if(savedInstanceState == null) {
                // Only a fresh start recomputes these values; a recreated instance keeps the
                // values it read from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio579739_track_types, R.array.Audio579739_track_files);
                needRefresh = playlistExpandable;
            }

            // Else if we are currently rebuilding playlist, start the refresh animation again
            if (Audio579739_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only sets startProgressPending, and
                // onCreateOptionsMenu starts the spinner later.
                startRefreshAnimation();
            }
        }

        // Set volume control streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad in space on screen if appropriate
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null; displayRotation then stays at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // White acts as the marker for "take the colours from the toolbar theme"; see
        // applyToolbarColors.
        applyToolbarColors(Color.WHITE);
    }

    @SuppressWarnings("deprecation")
    private void applyToolbarColors(int toolbarColor) {
        int toolbarThemeResId;

        if(toolbarColor == Color.WHITE) {
            toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // With white passed and no toolbar theme, accentColor keeps its previous value, which
            // at first is its initial value.
            if(toolbarThemeResId != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.accentColor = toolbarColor;
        }

        // The default tint color is just going to be our found accent color
        tintColor = this.accentColor;

        // If toolbar theme exists then it overrides whatever we had before
        toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarThemeResId != 0) {
            // The inactive colour is derived from the accent that was just chosen, which is why
            // accentColor must be set before this line.
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if(titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if(currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator repaint them with the accent when their mode is on.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if(totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if(swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(themeColor);
    }

    private static String getEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Determine which type of player to use
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if(!playerBound && !playerBinding) {
            playerBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev872461.app1019666.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Bound on every start. onStop unbinds it only when cacheBound shows that the connection
        // was made.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register service receiver if needed
        if (audioServiceReceiver == null) {
            // Register for the broadcast messages sent from the service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1019666.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app1019666.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app1019666.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app1019666.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev872461.app1019666.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register ringtone manager receiver if needed
        if (ringtoneReceiver == null) {
            // Register for the broadcast messages sent from the ringtone manager service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1019666.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev872461.app1019666.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager receiver if needed
        if (playlistReceiver == null) {
            // Register for the broadcast messages sent from the playlist manager service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If the service is not connected yet, this shows the no-track state; onServiceConnected
        // fills in the real state later.
        updatePlayerControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand or reload the playlist depending on the playlist manager status
        if(playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio579739_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                // On restart a saved playlist is reloaded only if it is under 24 hours old.
                // An already expanded playlist is instead expanded again from the
                // resource arrays.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Saving in onPause stores the scroll position before the activity can be stopped or
        // destroyed.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container as onCreate does.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is idle, so a save or expansion in progress
        // is not overwritten.
        if(playlistExpandable && !Audio579739_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        audioCacheService = null;

        // Unbind from the service
        if(playerBound || playerBinding) {
            // A bind still pending is unbound too, and clearing playerBinding lets the next
            // onStart bind again.
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        // Unregister action broadcast receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager broadcast receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar makes progressRunnable stop on its next tick, and clearing titleView
        // makes setTrackTitle look the view up again after a restart.
        titleView = null;
        seekBar = null;

        // The blink starts again when the service connects after a restart.
        if (blinker != null) {
            blinker.stop();
        }

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change before the activity is destroyed; onPause later
        // resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Written only when an item is pending, so a restore reads null otherwise and no lookup is
        // resumed.
        if(pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo",pendingTrackItem);
        }
        state.putString("LastBad7Html", lastMetadataUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Store the scroll position of the track info dialog if it is showing
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info contents
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(state);
    }

    /**
     * Builds an empty playlist shell with the same key and modes, stores it as the manager's
     * current playlist, and asks the manager to fill it from the four resource arrays and save it
     * to the JSON file. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        // Expand the automatic playlist
        Intent startIntent = new Intent("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio579739_PlaylistManager.class);

        // Build an empty playlist instance to hold the expanded tracks
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistKey = "Audio579739/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The shell is stored before the service is started, so the manager already has it when it
        // handles the EXPAND intent.
        Audio579739_PlaylistManager.setCurrentPlaylist(builder.build());

        startIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILES_RES_ID", R.array.Audio579739_track_files);
        startIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio579739_track_titles);
        startIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio579739_track_descriptions);
        startIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio579739_track_types);
        startIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", "Audio579739_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        startIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the saved scroll row and acts on any pending autoplay request if the service is
     * connected.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio579739));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Load last saved position, etc
        restoreListPosition();

        // Without both a playlist and a service, the autoplay flags are left as they are, and
        // onServiceConnected acts on them later.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another list. If
                // it is paused on this same list, its paused track is kept, but the request is
                // still used up.
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    // If the service was stopped or if it was paused and on a different list then start playing
                    // the requested track
                    playTrackAt(autoPlayTrack);
                }

                // We have acted on the requested track
                autoPlayTrack = -1;
            } else if(pendingAutoPlay) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    // If the service was stopped or if it was paused and on a different list then start playing
                    // the first track
                    playTrackAt(0);
                }
            } else {
                // Leaves early when no autoplay was requested, so pendingAutoPlay is not touched.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Detect if the selected position is inside the list (not just tapping empty space)
        if(index < 0) {
            return;
        }

        playTrackAt(index);

        // Log for analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the local current index, fetches the item through the adapter, hands the list to the
     * service from position 0 and sends the play action with the track index. If the player is not
     * bound, it binds with the same intent.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView must already exist; onCreate creates it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // With no service or no item at that index, only the local current index changes and
        // nothing plays.
        if (selectedItem != null && audioService != null) {
            // Hand the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev872461.app1019666.extra.TRACK_INDEX", index);
            startService(startIntent);

            // Force the title to be read again
            titleView = null;

            if (!playerBound) {
                playerBinding = true;
                // Marked as binding so that onStart does not bind a second time before the
                // connection arrives.
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                // Refresh the player controls
                updatePlayerControls();
            }
        }
    }

    /**
     * One shared preferences file holds the repeat and shuffle modes. It is separate from
     * getPreferences, which holds the list scroll state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev872461.app1019666.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The new mode is applied to the service, the local list and the indicator, then written to
     * preferences so getRepeatMode returns it even without a service. An empty or null toast
     * message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Preserve new state in case service is disconnected
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the value synchronously, so a getRepeatMode call right afterwards
                // sees the new value.
                editor.commit();
            }
        }

        // Let the user know what changed
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the play order on the local list and on the service's list, shuffling where needed,
     * then updates the indicator and the stored preference.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String toastMessage) {
        // Apply the mode to both the local playlist and the one held by the service
        if(playlist != null) {
            playlist.playOrder = mode;
            if(mode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if(serviceList != null) {
            serviceList.playOrder = mode;

            // When the service's list has the same tracks as the local one, it is not shuffled a
            // second time. A different list, or no local list, is shuffled on its own.
            if(mode == Playlist.PlayOrder.SHUFFLE && (playlist == null || !serviceList.hasSameTracks(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Preserve new state in case service is disconnected
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Let the user know what changed
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference comes first. Because loadRepeatModePref falls back to OFF whenever
     * preferences exist, the playlist, service and default branches are reached only when
     * getAudioPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();

        // If no mode found in preferences then use the one from the activity playlist or service;
        // if neither exists then just use the default mode
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the preference first, then the playlist, the service, and
     * finally SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder mode = loadShuffleModePref();

        // If no mode found in preferences then use the one from the activity playlist or service;
        // if neither exists then just use the default mode
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.playOrder;
            } else if(audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getAudioPrefs();
        // Stored as the enum's name, so valueOf maps it back; for example "ONE_TRACK" gives
        // ONE_TRACK. With nothing stored, OFF's name is used.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlayOrder loadShuffleModePref() {
        SharedPreferences prefs = getAudioPrefs();
        return prefs != null ? Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" from the activity's own preferences, defaulting to row 0, and scrolls the
     * list there.
     */
    private void restoreListPosition() {
        // This function is called when the list is first loaded to restore the saved scroll position
        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index.
     * For example, if row 5 is the topmost fully visible row, 5 is stored and restoreListPosition
     * later scrolls to row 5.
     */
    private void saveListState() {
        if(layoutManager == null) {
            return;
        }

        // This function preserves the scroll position of the list (saving the index)
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION: no row is fully visible, for example in an empty list, so position 0 is stored.
        if(listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if(playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If a refresh animation should be showing start it now
            if(startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set radio buttons indicating selected play mode and repeat mode
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if(subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                int targetId = shuffleMode == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off :  R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(targetId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if(subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode =  getRepeatMode();

                int targetId;
                switch(repeatMode) {
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        targetId = R.id.repeat_mode_off;
                        break;
                    default:
                        targetId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(targetId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Always shows the no_current_track message and takes no other action.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save the list position and expand the playlist again
                saveListState();
                expandPlaylist();

                // Log for analytics
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            // The repeat items act only when a playlist exists; otherwise they go on to the
            // superclass as unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Sends the stop action only when the service is available, but the item counts as
            // handled either way.
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                // The text is built from the service's now-playing line plus the current item's
                // link, or from the local current item. For example, now-playing "Song" on a web
                // link item gives the listening_to text for "Song", then a space, then the item
                // uri. If the text is still empty, the app name is used.
                String shareText = "";

                // Get artist and track title of selected track
                if(audioService != null && audioService.hasCurrentTrack()) {
                    // Get Now Playing text from the service
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a real title.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    // Add on the link of the current item if it has one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isWebLink()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    // Build text for the current list item
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }

                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppName.getName(this, nameResId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // Returns true if the service is using the same playlist as this activity
    private boolean isCurrentPlaylistPlaying() {
        if(audioService == null) {
            return false;
        }

        if(playlist == null) {
            return false;
        }

        Playlist currentList = audioService.getPlaylist();
        return playlist.isSamePlaylist(currentList);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Create the context menu
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index that was stored when the menu was built; -1 goes to
        // the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent targetIntent;

        switch (item.getGroupId()) {
            // Groups 1 to 3 first check the system write-settings grant. Without it, the settings
            // screen is opened and onActivityResult resumes the action.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Group numbers 1, 2 and 3 are also used as permission request codes.
                        // onRequestPermissionsResult and ensureRingtonePermission map 3 to
                        // TYPE_ALARM.
                        ensureRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares a single item. A missing playlist or item produces an error toast and no
                // share intent.
                targetIntent = null;
                if (shareItemEnabled) {
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Build text for selected list item
                            String shareText = buildShareText(selectedItem);
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppName.getName(this, nameResId));
                            }

                            targetIntent = new Intent(Intent.ACTION_SEND);
                            targetIntent.setType("text/plain");
                            targetIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (targetIntent != null) {
                        startActivity(targetIntent);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts the
            // actual lookup.
            case 6:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }

                break;

            case 11:
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Only downloadable items that are not live streams are downloaded; other
                        // items are silently ignored.
                        if (selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                            String trackSrc = selectedItem.uri;
                            switch (item.getGroupId()) {
                                case 11: {
                                    // Download and play track with caching enabled
                                    int requestCode = IdGenerator.next();

                                    Playlist playlist = this.playlist;
                                    String trackTitle = selectedItem.title;

                                    Intent playIntent = new Intent("com.mivorio.dev872461.app1019666.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev872461.app1019666.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0);

                                    if (playlist != null) {
                                        playIntent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_ID", playlist.id);
                                    }

                                    playIntent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_MANAGER_PREFIX", Audio579739_PlaylistManager.getActionPrefix());
                                    if(trackTitle != null && !trackTitle.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev872461.app1019666.extra.TITLE", trackTitle);
                                    }

                                    // The playlist load request is wrapped as its own
                                    // PendingIntent, with a separate fresh request code, and
                                    // carried inside the play intent.
                                    Intent playlistLoadIntent = Audio579739_PlaylistManager.createLoadIntent(this, "Audio579739_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // When the cache service is bound, it is called directly.
                                        // Otherwise it is started with a DOWNLOAD intent carrying
                                        // the same uri, the autoplay flag and the play
                                        // PendingIntent.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(trackSrc, false, true, pendingIntent);
                                        } else {
                                            Intent startIntent = new Intent("com.mivorio.dev872461.app1019666.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            startIntent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", trackSrc);
                                            startIntent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY", true);
                                            startIntent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(startIntent);
                                        }

                                        // Log for analytics
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }

                                    break;
                                }
                                case 12: {
                                    // Download track with caching
                                    if (audioCacheService != null) {
                                        // The same download without autoplay; the fallback intent
                                        // passes AUTOPLAY false and no play intent.
                                        audioCacheService.requestDownload(trackSrc);
                                    } else {
                                        Intent startIntent = new Intent("com.mivorio.dev872461.app1019666.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", trackSrc);
                                        startIntent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY", false);
                                        startService(startIntent);
                                    }

                                    break;
                                }
                            }
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }
            // Groups 14 and 15 both just play the selected track.
            case 14: {
                playTrackAt(position);

                // Log for analytics
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case 15: {
                // Play the selected track
                playTrackAt(position);

                // Log for analytics
                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case 16: {
                // Pause if the selected track is the current one
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }

                break;
            }
            case 17: {
                // Stop if the selected track is the current one
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }

                break;
            }
            case 18: {
                // Reset the playback position of the selected track
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    // The current track is sought to 0 and its cached position reset. Any other
                    // track only has its cached position reset, which needs a bound cache service.
                    // The list is redrawn only when something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResume(false);

                        // Seek the current track back to the start
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(playlist.getItemUri(position), 0);
                        }

                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(playlist.getItemUri(position), 0);

                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 19: {
                // Delete the cached file of the selected item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // The file is deleted directly through the bound service, or through a
                        // DELETE intent when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev872461.app1019666.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", selectedItem.uri);
                            startService(startIntent);
                        }
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports the selection as handled, even when its preconditions stopped
        // the action.
        return true;
    }

    /**
     * Records the pending action first, because the rationale dialog and the permission callback
     * arrive later and only see these fields. With storage permission already granted, it maps the
     * code to a RingtoneManager type and acts at once.
     */
    private void ensureRingtonePermission(int requestCode, int position) {
        // Store request parameters in case we need it after the permission dialog is shown
        pendingRequestCode = requestCode;
        pendingItemId = position;

        // See if we have needed permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; check if we should show permission explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is taken from the field, which still holds this
                                // call's code, so onRequestPermissionsResult maps it back to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio579739.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // Request the permission now
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is granted; perform the action now
            switch (requestCode) {
                case 1:
                    // Request codes map to the RingtoneManager types that getRingtoneTypeLabel
                    // accepts. Passing 3 straight through would throw IllegalArgumentException
                    // there.
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared once the action has been started, so a later activity result cannot repeat
            // it.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * The positive and negative buttons share one listener, which tells them apart by the which
     * argument. The cancel listener covers the back key and outside touches, which press no
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Respond to granted permissions to write external storage
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the pending action and asks the user to open the system write-settings screen for
     * this app's package. The screen is started with request code 50, which onActivityResult uses
     * to continue.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // Store request parameters in case we need it after the action permission dialog is shown
        pendingRequestCode = requestCode;
        pendingItemId = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev872461.app1019666"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Write-settings access is granted with the app install before API 23 (M); from M on,
        // Settings.System.canWrite tells whether the user allowed it.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Can be called from a loader callback, so all dialog work is posted to the handler. It
     * removes the progress dialog, fills the info fields and shows dialog 2. For example, title
     * "A" with song title "B" gives "A", two line separators, then "B"; with empty info only the
     * item title is shown.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    if (info != null && info != TrackInfo2.empty()) {
                        String lf = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lf + lf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus selects the online text. The listener counts and
                        // the bitrate are each put on their own line through formatted resource
                        // strings.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These are always blanked here, so onPrepareDialog hides the artist, album
                    // and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    /** Cancels a running track-info lookup and clears its task and pending item. */
    void cancelInfoTask() {
        // Only an existing task causes the pending item to be cleared as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
        }
    }

    /**
     * A null url counts as not new. Any other url is new unless it equals lastMetadataUrl; for
     * example, with lastMetadataUrl null, every non-null url is new.
     */
    private boolean isNewMetadataUrl(String url) {
        return url != null && !url.equals(lastMetadataUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task exists. It discards the dialog so the
                        // next showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped when no info is meant to be shown, so a stale view is left untouched.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, trackInfoShoutcast and description all follow the same
                    // rule: the heading, divider line and text are visible only when the string is
                    // non-empty, and hidden with GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Set the scroll location of the scroll view
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out; scrolling before layout would use the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Copied into a local so the listeners below capture a fixed item even if the
                // field changes later.
                AudioItem thisItem = pendingTrackItem;
                if (thisItem != null) {
                    if (thisItem.trackType.isLiveStream()) {
                        // A live stream whose uri differs from lastMetadataUrl starts a metadata
                        // task. The same uri goes straight to the dialog with empty info, without
                        // any network lookup.
                        if (isNewMetadataUrl(thisItem.uri)) {
                            pendingTrackItem = thisItem;
                            BackgroundLoader.Listener listener = new BackgroundLoader.Listener() {
                                public void onResult(Object result) {
                                    // A result of any other type, including null, is treated as
                                    // empty info.
                                    final TrackInfo2 info = result instanceof TrackInfo2 ? (TrackInfo2) result : TrackInfo2.empty();
                                    onTrackInfoLoaded(thisItem, info);
                                }
                            };

                            MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{thisItem.uri});
                        } else {
                            onTrackInfoLoaded(thisItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = thisItem;
                        BackgroundLoader.Listener listener = new BackgroundLoader.Listener() {
                            @Override
                            public void onResult(Object result) {
                                final TrackInfo2 info = result instanceof TrackInfo2 ? (TrackInfo2) result : TrackInfo2.empty();
                                onTrackInfoLoaded(thisItem, info);
                            }
                        };

                        // Asset tracks are read from the app's packaged files, and any other track
                        // type is looked up from its uri by a remote task.
                        if (thisItem.isAsset()) {
                            // Asset track so read its info from the asset file
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String trackSrc = thisItem.uri;
                                // A dialog restored before the list has loaded again uses the
                                // playlist key, which is the list's asset folder.
                                String folder = playlist != null ? playlist.assetFolder : "Audio579739/playlist_2";
                                // For example, folder "Audio579739/playlist_2" and track "a.mp3"
                                // open "Audio579739/playlist_2/a.mp3". A null or empty folder
                                // opens the track name as given.
                                String fullPath = folder != null && !"".equals(folder) ? folder + "/" + trackSrc : trackSrc;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            trackInfoTitle = thisItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = thisItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);

                                            isNewMetadataUrl(thisItem.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote track so read its info from the source
                            RemoteTask remoteTask = new RemoteTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{thisItem.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is removed on the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if(canWriteSettings()) {
                    // Now that we can modify settings we can continue with the set ringtone action
                    if(pendingRequestCode != -1 && pendingItemId != -1) {
                        ensureRingtonePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    // If the permission was denied then cancel the set ringtone action
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, a device without a
     * phone radio, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, index valid, not a live stream, and telephony
     * present for the ringtone type. Then it starts SetRingtoneService with the item, the asset
     * folder and the type. Each failed check shows a toast naming the sound type.
     */
    private void setRingtoneOrSound(int itemId, int typeId) {
        // Check if external storage can be used for saving via direct filesystem access
        if (!isExternalStorageMounted()) {
            // External storage not available so cannot perform this action
            String typeText = getRingtoneTypeLabel(typeId);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
            return;
        }

        // Get list item or mp3 file to be set
        AudioItem selectedItem = null;
        if (playlist != null) {
            if(playlist.isValidIndex(itemId)) {
                selectedItem = playlist.getItem(itemId);
            }
            if (selectedItem != null) {
                // Live streams cannot be set as a ringtone
                if (selectedItem.trackType.isLiveStream()) {
                    String typeText = getRingtoneTypeLabel(typeId);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText), Toast.LENGTH_LONG).show();
                    return;
                }

                // We cannot set ringtone on wifi-only device
                if (!hasTelephony() && typeId == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Start service to set ringtone
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.mivorio.dev872461.app1019666.SetRingtoneService.AUDIO_ITEM", selectedItem);
                setIntent.putExtra("com.mivorio.dev872461.app1019666.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                setIntent.putExtra("com.mivorio.dev872461.app1019666.SetRingtoneService.RINGTONE_TYPE", typeId);
                startService(setIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * typeId must be one of these three RingtoneManager types, so callers must map their request
     * codes to them first.
     */
    private String getRingtoneTypeLabel(int typeId) {
        switch (typeId) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Only these three types are valid; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + typeId);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or missing storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The title comes first, then any artist, album and year in parentheses, then a web link's
     * uri. For example, title "T" with artist "A" and year "Y" gives "T (A, Y)". An item without a
     * title uses its uri or "". The result always passes through the listening_to format.
     */
    private String buildShareText(AudioItem selectedItem) {
        // Build text for selected list item
        String shareText;
        if(selectedItem != null) {
            String itemName = selectedItem.title;

            // Add any metadata to the share text
            if(itemName != null && itemName.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear) {
                    itemName += " (";
                    if(hasArtist) {
                        itemName += artist;
                        if(hasAlbum) {
                            itemName += ", " + album;
                        }
                        if(hasYear) {
                            itemName += ", " + year;
                        }
                    } else if(hasAlbum) {
                        itemName += album;
                        if(hasYear) {
                            itemName += ", " + year;
                        }
                    } else if(hasYear) {
                        itemName += year;
                    }

                    itemName += ")";
                }

                if(selectedItem.isWebLink()) {
                    if(itemName.length() > 0) {
                        itemName += " ";
                    }

                    itemName += selectedItem.uri;
                }
            } else {
                itemName = selectedItem.uri != null && selectedItem.uri.length() > 0 ? selectedItem.uri : "";
            }

            shareText = itemName;
        } else {
            shareText = "";
        }

        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Needs a connected service; a tap before the connection is ignored. With no
                // playlist, index 0 is requested.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev872461.app1019666.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Log for analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceCause.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as on, so one tap always returns to
                // SEQUENTIAL.
                Playlist.PlayOrder mode = getShuffleMode();
                if (mode == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // For example, a tap on ONE_TRACK moves to ALL_TRACKS and shows the
                // repeating_all_songs toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Refresh animation methods
    private void startRefreshAnimation() {
        // Without the menu item, the request is remembered in startProgressPending until
        // onCreateOptionsMenu runs.
        if(refreshMenuItem != null) {
            // Start the refresh animation on the menu item
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // Clearing the flag keeps a menu built later from restarting a finished animation.
        startProgressPending = false;
    }

    ///////////////////////////////////////////////////////////////
    // Transfer player state and tracks list between activity UI and service
    private void updatePlayerControls() {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar == null) {
            return;
        }

        // Live controls are shown only when the service holds this playlist. Otherwise the
        // controls are reset to no track, with play shown, "0:00" labels and the no_track title.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            // Establish current position and start position refresh cycle
            if (audioService.hasCurrentTrack()) {
                // Set the seek range to the track duration
                int trackDuration = audioService.getDuration();
                // The seek range is the track duration, so progress values are positions in the
                // same units that getCurrentPosition and seekTo use.
                seekBar.setMax(trackDuration);

                // The title is fetched from the service only when no title view is cached, no
                // status is known, or the placeholder is showing, so an error text is not
                // overwritten.
                if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }

                // Pre-populate seekBar with current track position
                int currentPosition = audioService.getCurrentPosition();
                if(currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    // Set time position labels to agree with current progress
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if(totalTime != -1) {
                    setTotalTimeText(TimeFormat.format(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }

                // If service is still playing then loop
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener seeks only on user drags and only while the service still holds this
            // list. Changes made by code (fromUser false) do not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        // Set time position labels to agree with current progress
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Show or hide play button based on player status
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            // Show play button rather than pause button
            updatePlayPauseButtons(false);

            // Reset labels to default state for no track selected
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stops the pause blink and leaves the time label visible.
            resetTimeBlink();

            // Redraw the adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Redrawn so that rows showing a playing or paused state reset once this list is no
            // longer in the service.
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    ///////////////////////////////////////////////////////////////
    // Playlist management
    private void loadPlaylist(long oldestAllowedMillis) {
        // Start processing the playlists
        Intent startIntent = new Intent("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.action.LOAD", null, this, Audio579739_PlaylistManager.class);
        // The manager reuses the saved JSON only if it is younger than the max age. The reply is
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist.
        startIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", "Audio579739_playlist.json");
        startIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.MAX_AGE_MILLISECS", oldestAllowedMillis);
        startService(startIntent);
    }

    private void savePlaylist() {
        // Save the current playlist
        Intent startIntent = new Intent("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.action.SAVE", null, this, Audio579739_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", "Audio579739_playlist.json");
        // The list is handed over as the manager's current playlist before the SAVE intent is
        // sent, so the manager writes this instance.
        Audio579739_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    // Hand a newly loaded playlist to the service, keeping the current track selected where possible
    private void transferPlaylistToService(Playlist newList) {
        // Keeps the service on the same track when the list it holds is replaced by a newer
        // version of that playlist. A different playlist in the service is left alone. The new
        // list is then handed over with start position 0.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Find the track that the service is playing in the new version of the list
                    int targetIndex = serviceList.getCurrentIndex();
                    // The service's index is kept when the item at it still matches its current
                    // item. Otherwise the item is searched for in the new list, first as an item
                    // and then by uri. For example, if a track was inserted before it, index 4
                    // becomes 5.
                    if (targetIndex == -1 || !AudioItem.areSame(serviceList.getItem(targetIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            targetIndex = newList.indexOf(currentItem);
                            if (targetIndex == -1) {
                                targetIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(targetIndex)) {
                        newList.setCurrentIndex(targetIndex);
                    }
                }
                // The new list takes over the service's player state so that its rows show the
                // right playing or paused marks.
                newList.playerState = audioService.getPlayerState();
            }
            // The service always receives the new list here, even when it held no list before, and
            // the start position is reset so an old offset is not applied to the new list.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    ///////////////////////////////////////////////////////////////
    // Playback control widget updates
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service holds this playlist; every
        // other case shows the play button.
        boolean usePauseButton = playing && isCurrentPlaylistPlaying();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(usePauseButton ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(usePauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current icon and paints it with the accent. SEQUENTIAL and any other order
     * reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon,
     * with the accent for ALL_TRACKS and the tint for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =(ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass null to change a mode without
        // any toast.
        if(message == null || message.length() == 0) {
            return;
        }

        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up lazily, and the text is dropped when the layout has no such view.
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the title survives into the
        // saved state and into later comparisons.
        statusText = text;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(text);
        }
    }

    private void resetTimeBlink() {
        // Does nothing until the current-time view has been looked up, which the time setters do
        // on first use.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs in the background: for each playlist item that has a cache entry, it brings the entry
     * into line with the files on disk and with the player's state. It returns whether any entry
     * changed, and onPostExecute redraws the list when one did. It reads everything through the
     * activity reference.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio579739 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist thisList = activity.playlist;
            if(thisList != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queuingEnabled = CacheSettings.isAutoDownload();

                // If the current activity is controlling the player then get the current track if this list is playing
                if (activity.audioService != null) {
                    AudioItem currentTrack;
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if(samePlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    // Sync the status of the items in this list that have a cache item
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Stop task if it has been cancelled
                        if(isCancelled()) {
                            break;
                        }

                        // Look for item matching cache item source
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemSrc = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);

                            if (activity.audioCacheService.hasItem(itemSrc)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemSrc);

                                // A cached entry is marked uncached when its file is missing. When
                                // caching is disabled, or there is no file name, the file is
                                // treated as missing.
                                if (cacheItem.cached) {
                                    // Only change state if the file has been removed
                                    boolean fileExists;
                                    if(cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(itemSrc, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item has been downloaded to cache so mark it cached if the file exists
                                    boolean fileExists;
                                    if(cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemCached(itemSrc, true);
                                    } else {
                                        // If the file has been removed then mark it as not downloaded
                                        activity.audioCacheService.setItemState(itemSrc, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Restart queued downloads and stop items that are no longer the current track
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are requested again when auto-download is on, but
                                // only for downloadable tracks that are not live streams.
                                if(queuingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of the service's list is set to STOPPED.
                                    if (!samePlaylist || !isCurrentTrack) {
                                        // Item is no longer the current track of the playing list
                                        activity.audioCacheService.setItemState(itemSrc, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If the item is the current track then set the status according to the player
                            if (samePlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemState(itemSrc, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemState(itemSrc, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if(activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(itemSrc, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No player is available, so sync only the cached and downloaded status
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Stop task if it has been cancelled
                        if(isCancelled()) {
                            break;
                        }

                        // Look for item matching cache item source
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemSrc = item.uri;

                            if (activity.audioCacheService.hasItem(itemSrc)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemSrc);

                                if (cacheItem.cached) {
                                    // Only change state if the file has been removed
                                    boolean fileExists;
                                    if(cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemCached(itemSrc, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item has been downloaded to cache so mark it cached if the file exists
                                    boolean fileExists;
                                    if(cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        fileExists = new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists();
                                    } else {
                                        fileExists = false;
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemCached(itemSrc, true);
                                    } else {
                                        // If the file has been removed then mark it as not downloaded
                                        activity.audioCacheService.setItemState(itemSrc, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object changed) {
            if(!isCancelled()) {
                // Refresh display based on changed result if needed
                if ((Boolean) changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Keeps the controls in step with the service's local broadcasts. Broadcasts are ignored
     * unless the service holds this activity's playlist, so another list playing does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only act on broadcasts while the service is playing this playlist
            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev872461.app1019666.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.STATE");
                intent.getIntExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlayerState name, because valueOf rejects anything
                // else.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the pause button, stops the blink and resets the progress to
                    // 0 before the new track reports a position.
                    case Preparing: {
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    case Stopped:
                        // The seek bar is looked up again if it was cleared, so the reset still
                        // reaches it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // If a no-track message is not being shown then clear the currently set title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Update the controls in case this is from a different activity instance and the status changed from paused to playing
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Pausing starts the blink; Preparing, Stopped and Playing each stop it
                    // through resetTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Redraw the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev872461.app1019666.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while the seek bar is null, which is the case between onStop and the
                // next updatePlayerControls call.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev872461.app1019666.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev872461.app1019666.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder. While the player is
                // stopped and another title is showing, the new text is blanked instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // Don't show the text if the player is stopped and a title other than the no-track message is showing
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev872461.app1019666.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies: it adopts loaded or expanded lists, starts an
     * expansion when no saved list is usable, and stops the refresh animation when an expansion
     * ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so the comparison is made
                // against the list the activity held before. The service is updated only if it had
                // no list or held that list.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                Playlist thisList = Audio579739_PlaylistManager.getCurrentPlaylist();
                if (thisList != null) {
                    // The loaded list takes the current preference modes, so a saved file's modes
                    // do not override the user's choice.
                    playlist = thisList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // Point the service at the new playlist
                    transferPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the play and pause buttons accordingly
                    updatePlayerControls();
                    // Same paused check as onServiceConnected: the time label blinks when the
                    // reloaded list is the service's list and the service is paused.
                    if(audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Startup the playlist expansion process
                expandPlaylist();
            } else if ("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED, except there is no save here, because the EXPAND
                // request asked the manager to save. The spinner is stopped even when no list is
                // available.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                Playlist thisList = Audio579739_PlaylistManager.getCurrentPlaylist();
                if (thisList != null) {
                    playlist = thisList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // Point the service at the new playlist
                    transferPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev872461.app1019666.Audio579739.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // The status extra must be a PlaylistStatus name. Only an expansion error
                    // stops the refresh spinner; load and save errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No action is taken on these broadcasts
            if ("com.mivorio.dev872461.app1019666.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev872461.app1019666.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
