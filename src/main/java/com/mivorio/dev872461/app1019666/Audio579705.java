/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and keeps
 * download and position records in a bound AudioCacheService in step with the list. The playlist
 * comes either straight from resource arrays or, when Playlist.isExpandable says so, from
 * Audio579705_PlaylistManager. The manager answers its LOAD and EXPAND requests through local
 * broadcasts; those replace the playlist, pass it to the service through syncServicePlaylist and
 * redraw the list. onStart binds both services and registers three receivers, and onStop undoes
 * all of it, so every service call here allows for a null reference. Shuffle and repeat choices
 * are stored in a private preferences file and read before any playlist or service value. Context
 * menu rows lead through write-settings and storage permission steps to SetRingtoneService, and
 * track info shows a progress dialog while a background task loads tags or stream metadata, then a
 * details dialog.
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
 * Acts as the click listener for the control bar buttons and as the row click and row context-menu
 * listener for the PlaylistAdapter it creates in refreshPlaylistView, so all user input on the
 * screen arrives in this class.
 */
public class Audio579705 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Key given to every Playlist.Builder here; onPrepareDialog also uses it as the asset folder
	 * when an asset track's info is requested before the playlist has been set.
	 */
	private static final String PLAYLIST_KEY = "Audio579705/playlist_1";

	private static boolean autoLoadAdvancedPreferences = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Resolved once in onCreate through AppName, with -1 meaning not resolved yet. It names the
	 * app in share text when no track text is available.
	 */
	int nameResId = -1;

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
	 * expandable playlists and kept across recreation in the saved state.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Set when startRefreshSpinner runs before the menu item exists, so the next
	 * onCreateOptionsMenu starts the spinner; it is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	private boolean configChanging;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must load or
	 * expand rather than one built directly; onRestart and onStop load, expand or save only when
	 * it is set.
	 */
	private boolean playlistExpandable;

	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Uri of the last live stream whose metadata load returned nothing; hasNewHtml compares
	 * against it so the same stream is not queried again. It is written from a loader callback,
	 * hence volatile, and survives recreation through the saved state.
	 */
	volatile String lastBad7Html;

	/**
	 * Together with autoPlayTrackIndex, asks for one automatic start once both a playlist and the
	 * service are present; an index of -1 means the AutoPlayTrack extra asked for no track.
	 * onServiceConnected or refreshPlaylistView clears both after use.
	 */
	private boolean playFirstOnLoad;
	private int autoPlayTrackIndex = -1;
	/**
	 * Holds the return value of bindService, so it can be true before onServiceConnected runs;
	 * onStop unbinds only when it is set.
	 */
	private boolean cacheServiceBound;
	private AudioCacheApi cacheServiceInfo;
	private CacheSyncTask cacheSyncTask;

	/**
	 * serviceBinding covers the gap between bindService and onServiceConnected; onStop unbinds in
	 * either state so a pending bind is not left behind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private ImageButton playButton;
	private ImageButton pauseButton;

	// Track info dialog state.
	boolean showingTrackInfo;
	/**
	 * Item whose info is loading. It is non-null only while a load is pending, which is why
	 * onSaveInstanceState writes it only then and onCreate treats its presence as a dialog to
	 * restore.
	 */
	AudioItem trackInfoItem;
	/**
	 * Background loader for the current info request; onDestroy, cancelInfoTask and the progress
	 * dialog's cancel listener cancel it and clear it.
	 */
	BackgroundLoader trackInfoTask;
	private View trackInfoView;
	/**
	 * These texts fill dialog 2, and a null or empty value hides that section's heading, line and
	 * text in onPrepareDialog. They are saved and restored so a recreated dialog shows the same
	 * data.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog. onSaveInstanceState captures it, onPrepareDialog applies
	 * it after layout, and each new result resets it to 0.
	 */
	int trackInfoScrollY;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;

	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	/**
	 * One Toast reused by showToast, so repeated toggles replace the text on screen instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Tints for active controls and for indicators that are off. Both start with the same value,
	 * and applyColorTheme replaces them from the toolbar theme or the swatch base color.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;

	/**
	 * Ringtone request waiting on a permission step: code 1, 2 or 3 for ringtone, notification or
	 * alarm, and the playlist position. -1 means nothing is pending; dialog dismissals, permission
	 * results and the settings return clear both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * Preferences file for the shuffle and repeat modes only; the list scroll position goes to the
	 * activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev872461.app1019666.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	private boolean indicatorVisible = false;

	/**
	 * Created with the activity on the main thread, so its posts run dialog work from loader
	 * callbacks on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Last swatch color other than -1 from onToolbarSwatchReady, used as the control bar
	 * background.
	 */
	private int swatchColor;

	/**
	 * Runs the steps that need a live service: refresh the controls, restart the pause blink,
	 * reconcile playlists and fire a pending autoplay. The service runs in this process, so the
	 * binder's reference yields the service object itself.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its binder gives direct access to it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// audioService must be set before this call, since updatePlaybackUi reads it to fill
			// the seek bar, times and buttons.
			updatePlaybackUi();

			// onStop stops the blinker, so a track that was paused while the screen was hidden
			// starts blinking again here.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// If the playlist was changed externally, redisplay it using the updated playlist.
			if (playlist != null &&
					audioService != null) {
				// This local shadows the field; the field is reached as Audio579705.this.playlist
				// below.
				Playlist playlist = audioService.getPlaylist();
				// A non-empty service playlist is adopted only when it is the same playlist as
				// ours, so its current index and order show in the list. An empty or null one is
				// replaced by ours. A different non-empty playlist in the service is left alone.
				if (playlist != null && playlist.size() != 0) {
					if (Audio579705.this.playlist.isSamePlaylist(playlist)) {
						// Make the active playlist the new master playlist but
						// don't start playing a new track.
						Audio579705.this.playlist = playlist;
						audioService.startPosition = 0;
						audioService.setResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					// Going from a service-started playlist to a UI playlist.
					audioService.setPlaylist(Audio579705.this.playlist);
					audioService.startPosition = 0;
					audioService.setResume(false);
				}
				// An explicit AutoPlayTrack index wins over playFirstOnLoad, and each is cleared
				// so it fires only once. Both wait here until the playlist exists; if the playlist
				// arrives later, refreshPlaylistView performs the same check.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstOnLoad = false;
				}
				else if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}

			// getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
			// show the stored choice rather than the service's.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is made current and the per-screen file merged into it before any
			// download or position call on this service.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio579705_cache.dat");
			// A new sync pass starts on every connection. host is set before execute because
			// doInBackground reads the activity's playlist and services through it; onStop cancels
			// the pass.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.host = Audio579705.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheServiceInfo = null;
		}

	};

	/**
	 * Each tick flips the current-time view between visible and invisible. indicatorVisible starts
	 * false, so the first tick hides the time and the next shows it. resetTimeBlink stops the
	 * ticks and leaves the view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (indicatorVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				indicatorVisible = !indicatorVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time once per second while the service plays. It reposts itself
	 * only while isPlaying is true, so a pause or stop ends the chain; seekBar is null after
	 * onStop, which also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				// Refresh the track progress meter.
				int timeMilliseconds = audioService.getCurrentPosition();
				// getCurrentPosition returns -1 when there is no position, and the text then reads
				// 0:00.
				if (timeMilliseconds != -1) {
					seekBar.setProgress(timeMilliseconds);
					setCurrentTimeText(TimeFormat.format(timeMilliseconds));
				} else {
					seekBar.setProgress(timeMilliseconds);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio579705_activity_title);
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets the screen up in order: controls from the stub, button listeners, the list, restored
	 * dialog and title state, the autoplay request, then the playlist route. Theme colors come
	 * last so they reach the inflated controls.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio579705_activity_title);

		// The controls are inflated from a stub. With NO_ID the inflated root keeps the id from
		// its own layout instead of taking the stub's, and the stub is hidden if inflation yields
		// nothing.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached because setPlayingButtons toggles their visibility
		// often; the other buttons only need listeners.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		// load the Recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (nameResId == -1)
			nameResId = AppName.getNameResId(this);

		// True when the info dialog was showing or an info load was running at save time; either
		// case makes the playlist load below use a max age of 0.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back, which also stores it in statusText again.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		// The index is -1 when the extra is absent, which means no autoplay.
		Intent thisIntent = getIntent();
		if (thisIntent != null) {
			autoPlayTrackIndex = thisIntent.getIntExtra("AutoPlayTrack", -1);
			thisIntent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnLoad = false;

		// When the manager is already loading or expanding, for example for an earlier instance,
		// no new request is sent; the result reaches this screen through the receiver registered
		// in onStart.
		if (!Audio579705_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio579705_track_types, R.array.Audio579705_track_files);

			if (playlistExpandable) {
				refreshActionNeeded = true;

				// If the playlist is expandable, load it first.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

				// The default max age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms. While the info
				// dialog is being restored, 0 is passed instead.
				if (showingTrackInfo || restoringTrackInfo)
					maxAgeMillis = 0L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Fixed playlists are built at once from four parallel resource arrays, with the
				// stored shuffle and repeat modes, and shown immediately.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.playlistKey = PLAYLIST_KEY;
				builder = builder.fromResources(this,
						R.array.Audio579705_track_files,
						R.array.Audio579705_track_titles,
						R.array.Audio579705_track_descriptions,
						R.array.Audio579705_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a recreation these flags were already restored from the saved state, so they are
			// computed only on a first launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio579705_track_types, R.array.Audio579705_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			// If the menu has not been created yet, startRefreshSpinner only sets
			// startProgressWhenReady, and onCreateOptionsMenu starts the spinner later.
			if (Audio579705_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Set the hardware playback volume to affect the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 selects the toolbar theme's foreground color; onToolbarSwatchReady calls again later
		// with a real base color.
		applyColorTheme(-1);
	}

	/**
	 * baseColor -1 means the active tint comes from the toolbar theme's foreground; any other
	 * value is used as is. The inactive tint is derived from the active one when the theme is
	 * found; otherwise both keep their earlier values. Playback controls, title and times get the
	 * active tint. Both mode indicators get the inactive tint whatever the mode, until
	 * updateShuffleIndicator or updateRepeatIndicator repaints them.
	 */
	private void applyColorTheme(int baseColor) {
		if (baseColor == -1) {
			int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResourceId));
			}
		} else {
			activeTint = baseColor;
		}

		inactiveTint = activeTint;
		int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResourceId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResourceId), activeTint);
		}

		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(activeTint);
		}
		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(activeTint);
		}
	}

	/**
	 * A swatch of -1 means none, so the control bar background changes only for a real color.
	 * baseColor is passed on, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int baseColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyColorTheme(baseColor);
	}

	/**
	 * Builds the analytics key from the type name: "Audio" lower-cased plus "_event" gives
	 * "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds to both services and registers the three local receivers. Each receiver is created
	 * only if null, and onStop unregisters and nulls it, so registrations stay paired. The audio
	 * bind is skipped while already bound or pending; binding creates the service without starting
	 * it, and the intent asks for player type 0. Until the new connection arrives, the closing
	 * updatePlaybackUi uses any audioService reference left from an earlier connection.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Ensure the player type is correct.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service but don't start it yet.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev872461.app1019666.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, and its flag takes the result of bindService.
		cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			// Register a receiver for status messages.
			final String[] actions = {
					"com.mivorio.dev872461.app1019666.broadcast.STATE_CHANGED",
					"com.mivorio.dev872461.app1019666.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"com.mivorio.dev872461.app1019666.broadcast.POSITION_CHANGED",
					"com.mivorio.dev872461.app1019666.broadcast.TRACK_CHANGED",
					"com.mivorio.dev872461.app1019666.broadcast.ERROR"
			};
			// The filter starts from the first action and the loop adds the rest.
			IntentFilter filter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; ++i) {
				filter.addAction(actions[i]);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			// Register a receiver for status messages.
			final String[] actions = {
					"com.mivorio.dev872461.app1019666.SetRingtoneService.RINGTONE_SET",
					"com.mivorio.dev872461.app1019666.SetRingtoneService.ERROR"
			};
			IntentFilter filter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; ++i) {
				filter.addAction(actions[i]);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Register a receiver for status messages.
			final String[] actions = {
					"com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_LOADED",
					"com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_SAVED",
					"com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.ERROR"
			};
			IntentFilter filter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; ++i) {
				filter.addAction(actions[i]);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Only expandable playlists are refreshed on restart. A stored EXPANDED status expands again,
	 * SAVED reloads with a one-day max age, and any other status does nothing. The ad banner is
	 * refreshed in the same case.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio579705_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED){
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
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

	/**
	 * Saves the first fully visible row so that restoreListPosition can scroll back to it when the
	 * list is next shown.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		configChanging = false;
	}

	/**
	 * Reloads the banner into the same layout that onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Tears down what onStart set up. First it saves an expandable playlist, unless the manager is
	 * already saving or expanding it.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio579705_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// The sync task reads the cache service, which is released below, so the task is cancelled
		// first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service, also while the bind is still pending.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		// With audioCacheService null, the download, delete and autoplay menu actions fall back to
		// sending intents to the cache service, while cancel and position reset do nothing.
		audioCacheService = null;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these makes the next setTrackTitle look the view up again, and progressUpdater,
		// which checks seekBar, stops at its next run.
		trackTitleView = null;
		seekBar = null;

		// The blink starts again when the service connects after a restart.
		if (blinker != null) {
			blinker.stop();
		}

		stopRefreshSpinner();
	}

	/**
	 * Cancels a running info load and drops the service reference before the superclass teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Marks a configuration change in progress; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything that onCreate reads back. The item is written only while an info load runs,
	 * and the scroll offset is read from the live dialog only while it is showing; otherwise the
	 * key is absent and onCreate uses 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Nothing else is needed here, because onCreate already reads every saved key.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to build the full playlist from the resource arrays and save it to
	 * Audio579705_playlist.json after expanding. A base playlist carrying the key and the stored
	 * modes is published through setCurrentPlaylist before the service starts. The answer arrives
	 * as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both stop the spinner started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio579705_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.playlistKey = PLAYLIST_KEY;
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Playlist basePlaylist = builder.build();

		Audio579705_PlaylistManager.setCurrentPlaylist(basePlaylist);
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILES_RES_ID", R.array.Audio579705_track_files);
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio579705_track_titles);
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio579705_track_descriptions);
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio579705_track_types);
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", "Audio579705_playlist.json");
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once, passing this screen as its three listeners, and afterwards only
	 * swaps the playlist in. It then restores the scroll position and handles a pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist, R.layout.audio_list_row_audio579705));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// A pending start plays only when the service is stopped, or paused on another
			// playlist, so a playing track is never interrupted. Example: with the service paused
			// on this playlist and autoPlayTrackIndex 2, nothing plays, and the index is still
			// reset to -1.
			if (autoPlayTrackIndex >= 0) {
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isActivePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (playFirstOnLoad) {
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isActivePlaylist)) {
					playTrack(0);
				}
			}
			playFirstOnLoad = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index, then starts playback through the service with the index
	 * as an intent extra. Nothing is sent unless the adapter has an item at that index and the
	 * service reference exists. The service receives this playlist from its start, without resume.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (currentItem != null && audioService != null) {
			// Set the playlist for the active service.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			audioService.setResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev872461.app1019666.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// A null view makes the next updatePlaybackUi look the view up again and set the title
			// from the service.
			trackTitleView = null;
			// After a disconnect the reference can remain while the bind is gone, so the same
			// intent is used to bind again.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores its name with a
	 * synchronous commit. Menu paths pass null text, so only the repeat button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the order on our playlist and shuffles it when SHUFFLE is chosen, then sets the order
	 * on the service's playlist too. The service list is shuffled here only when this screen has
	 * no playlist or the two hold different tracks. The choice is stored in the same way as the
	 * repeat mode.
	 */
	private void setShuffleMode(Playlist.PlayOrder shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.playOrder = shuffleMode;
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.playOrder = shuffleMode;
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE &&
					(playlist == null || !serviceList.hasSameTracks(playlist))) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The stored value comes first. getSavedRepeatMode defaults to OFF when nothing is stored, so
	 * it returns null only when getPrefs gives null, and only then do the playlist, service and
	 * OFF fallbacks apply.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: stored value, else playlist, else service, else SEQUENTIAL. The
	 * stored lookup itself defaults to SEQUENTIAL.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playOrder;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String savedMode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(savedMode);
		}
		return repeatMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a PlayOrder name.
	 */
	private Playlist.PlayOrder getSavedShuffleMode() {
		Playlist.PlayOrder shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String savedMode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlayOrder.SEQUENTIAL.name());
			shuffleMode = Playlist.PlayOrder.valueOf(savedMode);
		}
		return shuffleMode;
	}

	/**
	 * Reads from the activity's own preferences, not PREFS_NAME; with nothing stored it scrolls to
	 * row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * NO_POSITION, when no row is fully visible, is stored as 0. The playlist's player state name
	 * and current index are stored alongside it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// A SharedPreferences.Editor object is required to put name/value
				// pairs into the SharedPreferences object.
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The share action is either pinned to the action bar with its icon or removed. The refresh
	 * item is kept only when refreshActionNeeded; holding it in refreshMenuItem lets a deferred
	 * spinner start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Inflate the menu resource providing the menu items.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			// Make the "share" action item always stay in the action bar.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The extra arguments go to MivorioActivity's own overload, not the framework method.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entry matching the current mode each time the menu opens; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				menuItem = submenu.findItem(shuffleMode == Playlist.PlayOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = submenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items. The shuffle items, and the repeat items when there is no
	 * playlist, return false, so the final OR still passes them to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// Saves the scroll position before the expansion rebuilds the list.
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.stop:
				// Stop is sent only while a service reference exists.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				result = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				// Repeat entries need a playlist; without one they return false and do nothing
				// here.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else {
					result = false;
				}
				break;

			case R.id.share:
				// With a current service track, the text is listening_to built from the service's
				// now-playing text, skipped when that text equals no_track, plus the item's uri
				// for web links. Otherwise buildNowPlayingText formats the playlist's current
				// item. Example: title "Song" on a web link with uri "u" gives the listening_to
				// text for "Song", a space, then "u". Empty text falls back to listening_to with
				// the app name.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isWebLink()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += " ";
							}
							nowPlayingText += audioItem.uri;
						}
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				String defaultShareMessage = nowPlayingText.length() == 0 ?
						getString(R.string.listening_to, AppName.getName(this, nameResId))
						:
						nowPlayingText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, defaultShareMessage);
				startActivity(shareIntent);
				result = true;
				break;

			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Despite its name, this is true whenever the service holds the same playlist as this screen,
	 * whether it is playing, paused or stopped; many UI updates depend on it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The group id picks the action and the item id carries the row position, which
	 * onContextItemSelected reads back. Groups 1, 2, 3, 4 and 6 are added here. The info entry
	 * needs a non-null item, and the ringtone entry needs a phone-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				AudioItem audioItem = playlist.getItem(pos);
				if (audioItem != null) {
					// Set the context menu header to the track name.
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
				}
				else {
					// Otherwise, set the menu header to a generic title.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && isPhoneCapable()) {
					menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, pos, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the row; an id of -1 and unknown groups go
	 * to the superclass. Groups 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 13 download or
	 * cancel, 14 and 15 play, 16 and 17 pause or stop, 18 resets the saved position and 19 deletes
	 * a cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		Intent shareIntent = null;
		int pos = item.getItemId();
		if (pos != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Access to write settings is asked for first and storage permission second;
					// onActivityResult continues with the storage step when the settings screen
					// returns.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, pos);
						}
						else {
							requestWriteSettings(1, pos);
						}
					}
					result = true;
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, pos);
						}
						else {
							requestWriteSettings(2, pos);
						}
					}
					result = true;
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, pos);
						}
						else {
							requestWriteSettings(3, pos);
						}
					}
					result = true;
					break;
				case 4:
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								String defaultShareMessage = nowPlayingText.length() == 0 ?
										getString(R.string.listening_to, AppName.getName(this, nameResId))
										:
										nowPlayingText;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, defaultShareMessage);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					result = true;
					break;
				case 6:
					// Track info.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							// Dialog 3 is the progress dialog, and its onPrepareDialog starts the
							// load for trackInfoItem, so the item must be set before this call.
							showDialog(3);
						}
					}
					result = true;
					break;
				case 11:
					// Download the track and play it once it is cached.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.trackType.isLiveStream()) {
							final PendingIntent intent;
							// Intents that differ only in extras match the same PendingIntent, so
							// fresh request codes from IdGenerator keep each play and load intent
							// separate with its own extras.
							int requestCode = IdGenerator.next();

							Playlist trackList = playlist;
							String title = audioItem.title;

							Intent playSingleCacheIntent = new Intent("com.mivorio.dev872461.app1019666.audio.action.PLAY", null,
									Audio579705.this, AudioService.class);
							playSingleCacheIntent.putExtra("com.mivorio.dev872461.app1019666.extra.TRACK_INDEX", pos);
							playSingleCacheIntent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0);
							if (trackList != null) {
								playSingleCacheIntent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_ID", trackList.id);
							}
							playSingleCacheIntent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_MANAGER_PREFIX", Audio579705_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playSingleCacheIntent.putExtra("com.mivorio.dev872461.app1019666.extra.TITLE", title);
							}
							// The play intent also carries a PendingIntent that sends the
							// manager's load request for Audio579705_playlist.json.
							Intent loadPlaylistIntent = Audio579705_PlaylistManager.createLoadIntent(Audio579705.this, "Audio579705_playlist.json");
							playSingleCacheIntent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio579705.this, IdGenerator.next(), loadPlaylistIntent, 0));
							intent = PendingIntent.getService(Audio579705.this, requestCode, playSingleCacheIntent, 0);
							if (intent != null) {
								// A bound cache service is called directly with the pending play
								// intent; otherwise a DOWNLOAD intent with AUTOPLAY true carries
								// it.
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, intent);
								}
								else {
									// Ask the cache service to download the file and autoplay it.
									Intent addCacheItemIntent = new Intent("com.mivorio.dev872461.app1019666.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									addCacheItemIntent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", audioItem.uri);
									addCacheItemIntent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY", true);
									addCacheItemIntent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY_INTENT", intent);
									startService(addCacheItemIntent);
								}
								getEventKey();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					result = true;
					break;
				case 12:
					// Download the track without playing it.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri);
							}
							else {
								Intent addCacheItemIntent = new Intent("com.mivorio.dev872461.app1019666.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								addCacheItemIntent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", audioItem.uri);
								addCacheItemIntent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY", false);
								startService(addCacheItemIntent);
							}
						}
					}
					result = true;
					break;
				case 13:
					// Cancelling needs the bound cache service, and there is no intent fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					result = true;
					break;
				case 14:
					playTrack(pos);
					getEventKey();
					getActivityTitleForAnalytics();
					result = true;
					break;
				case 15:
					playTrack(pos);
					getEventKey();
					getActivityTitleForAnalytics();
					result = true;
					break;
				case 16:
					// Pause and stop act only when the row is the current track of the service's
					// playlist and that playlist is ours; other rows are ignored.
					if (audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos)) {
						audioService.startPosition = 0;
						audioService.setResume(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					result = true;
					break;
				case 17:
					if (audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(pos)) {
						audioService.startPosition = 0;
						audioService.setResume(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					result = true;
					break;
				case 18:
					// For the service's current track, playback seeks to 0 and the cached position
					// is reset. For any other row only the cached position is reset, and only
					// while the cache service is bound. The list is redrawn when something
					// changed.
					if (audioService != null && playlist != null) {
						boolean updateList = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(pos)) {
							audioService.startPosition = 0;
							audioService.setResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getItemUri(pos), 0);
							}
							updateList = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setItemPosition(playlist.getItemUri(pos), 0);
								updateList = true;
							}
						}
						if (updateList) {
							RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent deleteCacheItemIntent = new Intent("com.mivorio.dev872461.app1019666.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteCacheItemIntent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", audioItem.uri);
								startService(deleteCacheItemIntent);
							}
						}
					}
					result = true;
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Records the request as pending and either asks for storage permission or runs it at once.
	 * permissionCode 1, 2 or 3 selects ringtone, notification or alarm, and position is the track
	 * position.
	 */
	private void ensureStoragePermission(int permissionCode, int position) {
		// The pending pair is stored first so that the dialog and permission callbacks can act on
		// it later.
		pendingPermissionCode = permissionCode;
		pendingPermissionPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is requested
				// again if the user accepts it.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending code, which
								// onRequestPermissionsResult maps back to ringtone, notification
								// or alarm.
								ActivityCompat.requestPermissions(Audio579705.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// User cancelled.
								pendingPermissionCode = -1;
								pendingPermissionPosition = -1;
								break;
							default:
								// User cancelled.
								pendingPermissionCode = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// User cancelled.
						pendingPermissionCode = -1;
						pendingPermissionPosition = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionCode);
			}
		}
		else {
			// With the permission already granted, the sound is set now and the pending pair is
			// cleared.
			switch (permissionCode) {
				case 1:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionPosition = -1;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by which; dismissing the dialog
	 * without a button reaches cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 map to ringtone, notification and alarm, using the stored position. An
	 * empty grantResults array means the request was interrupted. The pending pair is cleared
	 * afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionCode = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Explains the need, then on OK opens the system screen for changing system settings for this
	 * package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettings(int permissionCode, int position) {
		pendingPermissionCode = permissionCode;
		pendingPermissionPosition = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev872461.app1019666"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// User cancelled.
						pendingPermissionCode = -1;
						pendingPermissionPosition = -1;
						break;
					default:
						// User cancelled.
						pendingPermissionCode = -1;
						pendingPermissionPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// User cancelled.
				pendingPermissionCode = -1;
				pendingPermissionPosition = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Before API 23 there is no runtime grant for settings, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Called from a loader callback, so the dialog work is posted to the main-thread handler. Task
	 * and item are cleared first so onSaveInstanceState no longer saves a pending load. For stream
	 * metadata, the title gains the song title after a blank line, and a status text lists the
	 * online state, listener counts and bitrate; artist, album and year stay empty.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// TrackInfo2.empty() is compared by reference, so only that exact object
					// counts as empty. Example: item title "Radio" with song title "Tune" gives
					// "Radio", two line separators, then "Tune".
					if (metadata != null && metadata != TrackInfo2.empty()) {
						String separator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = "";
						// Any non-zero streamStatus is shown as online.
						String status = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast += status + separator;
						String count = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += count
								+ separator;
						String peakCount = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						trackInfoShoutcast += peakCount
								+ separator;
						String maxCount = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						trackInfoShoutcast += maxCount + separator;
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast += bitrate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBad7Html, and false for a null uri.
	 * Example: lastBad7Html "x" and uri "x" give false, so dialog 3 shows the empty info at once
	 * without a new load.
	 */
	private boolean hasNewHtml(String metadataUri) {
		return metadataUri != null && !metadataUri.equals(lastBad7Html);
	}

	/**
	 * Cancels a running track-info load and forgets the task and its item.
	 */
	void cancelInfoTask() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
			trackInfoItem = null;
		}
	}

	/**
	 * Dialog 2 shows the details, and its inflated view is kept in trackInfoView for
	 * onPrepareDialog and for reading the scroll offset on save; OK and cancel clear
	 * showingTrackInfo. Dialog 3 is the progress dialog, and cancelling it cancels the running
	 * task and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
															int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// Progress dialog shown while the track info is loading.
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * For dialog 2, fills five sections, hiding a section's heading, line and text when its value
	 * is empty. For dialog 3, starts the load for trackInfoItem: stream metadata for live streams
	 * not already known to lack it, tags for assets, and a remote load otherwise. A null item
	 * removes the dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				trackInfoHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				trackInfoHeading = trackInfoView
						.findViewById(R.id.description_heading);
				trackInfoLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.VISIBLE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so the offset is applied after the new text has
						// been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (trackInfoHeading != null) {
						trackInfoHeading.setVisibility(View.GONE);
					}
					if (trackInfoLine != null) {
						trackInfoLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Load information about the selected track.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A stream whose uri matches lastBad7Html skips the query and shows the empty
					// info straight away.
					if (hasNewHtml(item.uri)) {
						trackInfoItem = item;
						BackgroundLoader.Listener<TrackInfo2> metadataListener = new BackgroundLoader.Listener<TrackInfo2>() {
							@Override
							public void onResult(final TrackInfo2 metadata) {
								final String trackUri = item.uri;
								// A failed or empty result records the uri, so later requests for
								// this stream skip the query.
								if (metadata == null || metadata == TrackInfo2.empty()) {
									if (trackUri != null) {
										lastBad7Html = trackUri;
									}
								}
								showTrackInfo(item, metadata);
							}
						};
						MetadataLoadTask task = new MetadataLoadTask(metadataListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				trackInfoItem = item;
				BackgroundLoader.Listener<TrackInfo> infoListener = new BackgroundLoader.Listener<TrackInfo>() {
					@Override
					public void onResult(final TrackInfo fileInfo) {
						// Task and item are cleared at once, and the dialog swap runs on the main
						// thread through the handler.
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoArtist = fileInfo.artist;
									trackInfoAlbum = fileInfo.album;
									trackInfoYear = fileInfo.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					trackInfoTask = assetTask;

					try {
						String trackUri = item.uri;
						// A dialog restored before the list has loaded again uses the playlist
						// key, which is the list's asset folder.
						String assetDir = playlist != null ? playlist.assetFolder : PLAYLIST_KEY;
						// The asset path joins the folder and the uri: folder "tracks" and uri
						// "a.mp3" give "tracks/a.mp3", and a null or empty folder leaves "a.mp3".
						String assetPath = assetDir != null && !"".equals(assetDir) ? assetDir + "/" + trackUri : trackUri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				RemoteTask remoteTask = new RemoteTask(infoListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Request 50 returns from the settings screen. resultCode is not used; canWriteSettings
	 * decides. With access granted, the pending request goes on to the storage step; otherwise it
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					int currentPermissionCode = pendingPermissionCode;
					int currentPermissionPosition = pendingPermissionPosition;
					if (currentPermissionCode != -1 && currentPermissionPosition != -1) {
						ensureStoragePermission(currentPermissionCode, currentPermissionPosition);
					}
				} else {
					pendingPermissionCode = -1;
					pendingPermissionPosition = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a device out.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
	 * and for ringtones a phone-capable device. If all pass, SetRingtoneService receives the item,
	 * the asset folder and the type; each failure shows a toast instead.
	 */
	private void setAsRingtoneOrSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ?
						playlist.getItem(position) : null;
				if (audioItem != null) {
					boolean canSet = true;
					String errorMessage = "";
					if (audioItem.trackType.isLiveStream()) {
						canSet = false;
						errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					}
					else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						canSet = false;
						errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
					}
					else {
						Intent intent = new Intent(Audio579705.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev872461.app1019666.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev872461.app1019666.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("com.mivorio.dev872461.app1019666.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					if (!canSet) {
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types, and any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Formats a track for sharing. With a title, whichever of artist, album and year are present
	 * are added in parentheses, joined by commas, and web links get the uri after a space; without
	 * a title the uri alone is used. Example: title "T", artist "A", no album and year "1999" give
	 * "T (A, 1999)". The result is always wrapped in listening_to, so a null item yields
	 * listening_to of an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				if (audioItem.isWebLink()) {
					nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				}
				else {
					nowPlayingText = title;
				}
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * The service reference is read once into a local. Play hands this playlist to the service and
	 * starts the current index, or 0 with no playlist. Previous and next go to the service when it
	 * holds our playlist; otherwise they only move the local index and redraw the rows. Shuffle
	 * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * OFF.
	 */
	@Override
	public void onClick(View v) {
		final AudioService service = audioService;

		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (service != null) {
					service.setPlaylist(playlist);
					service.startPosition = 0;
					Intent intent = new Intent(service.getPlayAction(), null,
							Audio579705.this, service.getClass());
					intent.putExtra("com.mivorio.dev872461.app1019666.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (service != null) {
					startService(new Intent(service.getPauseAction(), null,
							Audio579705.this, service.getClass()));
				}
			} else if (id == R.id.stop) {
				if (service != null) {
					startService(new Intent(service.getStopAction(), null,
							Audio579705.this, service.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					// isCurrentPlaylistPlaying requires a non-null audioService, which is the
					// value held in service.
					startService(new Intent(service.getPreviousAction(), null,
							Audio579705.this, service.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(service.getNextAction(), null,
							Audio579705.this, service.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceCause.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Shows the progress view in the refresh item, or defers it through startProgressWhenReady
	 * until onCreateOptionsMenu supplies the item.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred request is cleared too, so a later menu creation does not start a spinner.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on every call, since onStop clears it. When the service holds our
	 * playlist, the bar is enabled, sized to the track duration and set to the position, and the
	 * per-second updater starts while playing. The title comes from the service when no title view
	 * is cached, no status text exists, or the status is no_track. Otherwise every control resets
	 * to the no-track state and the list is redrawn.
	 */
	private void updatePlaybackUi() {
		int timeMilliseconds;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Refresh the track progress meter.
					timeMilliseconds = audioService.getCurrentPosition();
					// A position of -1 shows as 0 and 0:00, and a duration of -1 shows as 0:00.
					if (timeMilliseconds != -1) {
						seekBar.setProgress(timeMilliseconds);
						setCurrentTimeText(TimeFormat.format(timeMilliseconds));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					timeMilliseconds = audioService.getDuration();
					if (timeMilliseconds != -1) {
						setTotalTimeText(TimeFormat.format(timeMilliseconds));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A user drag seeks in the service only while it holds our playlist, but the time
				// text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				setPlayingButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayingButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Sends a LOAD request for the saved playlist file with the given max age. The manager answers
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliSeconds) {
		Intent intent = new Intent("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.action.LOAD", null,
				Audio579705.this, Audio579705_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", "Audio579705_playlist.json");
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
		startService(intent);
	}

	/**
	 * The playlist is published through setCurrentPlaylist before the SAVE request is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.action.SAVE", null,
				Audio579705.this, Audio579705_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", "Audio579705_playlist.json");
		Audio579705_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is true and the
	 * service holds our playlist.
	 */
	private void setPlayingButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Playlist.sync() runs first. If the service list does not match ours and is also a
		// different playlist from the new one, the method returns without handing anything over. A
		// null service list skips straight to the handover.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.sync();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when it points at the service's current
					// item; otherwise that item is looked up in the new list, first as an item and
					// then by uri. Example: the service plays uri "b", which sits at index 3 in
					// the new list, so index 3 is set. An index that is not valid in the new list
					// is not applied.
					int savedIndex = serviceList.getCurrentIndex();
					if (savedIndex == -1 ||
							!AudioItem.areSame(serviceList.getItem(savedIndex),
									audioService.getCurrentItem())) {
						// Find the service track in the new playlist by item, then by uri.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							savedIndex = newPlaylist.indexOf(audioItem);
							if (savedIndex == -1) {
								savedIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							savedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(savedIndex)) {
						newPlaylist.setCurrentIndex(savedIndex);
					}
				}
				// The service's player state is copied onto the new list, which then becomes the
				// service's playlist with a start position of 0.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Receives AudioService status broadcasts and ignores all of them unless the service holds
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles status messages broadcast by AudioService.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.mivorio.dev872461.app1019666.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateString =
						intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.STATE");
				intent.getIntExtra("com.mivorio.dev872461.app1019666.extra.PLAYER_TYPE", 0);

				// valueOf maps the STATE extra onto the player state. Preparing shows the title
				// and the pause button, Stopped clears the progress and blanks a real title,
				// Playing refreshes everything, and Paused starts the blink; the list is redrawn
				// after each.
				switch (AudioService.PlayerState.valueOf(playerStateString)) {
					case Preparing:
						// Put the name of the track we are about to play
						// at the top of the display.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayingButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop may have cleared the bar, so it is looked up again here.
						if (seekBar == null) {
							seekBar = (SeekBar) Audio579705.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayingButtons(false);
						resetTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						setPlayingButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						setPlayingButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev872461.app1019666.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped while the bar is not cached, and a missing extra
				// reads as 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev872461.app1019666.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.mivorio.dev872461.app1019666.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped, unless the title currently reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev872461.app1019666.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev872461.app1019666.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.ERROR_MESSAGE");
				// An error without a message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService results; both branches take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev872461.app1019666.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else
			if ("com.mivorio.dev872461.app1019666.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles playlist manager results. A loaded or expanded playlist replaces ours, takes the
	 * stored shuffle and repeat modes, is synced to the service and is redrawn. A missing saved
	 * playlist triggers an expansion, save results are ignored, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist: true when the service has none or holds the one being replaced.
				boolean fallbackToNewPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio579705_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again right away. The expanded case skips this,
					// since the expand request already asked the manager to save after expanding.
					savePlaylist();
					if (fallbackToNewPlaylist) {
						// Make the loaded playlist the service's playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We need a playlist, so we must expand it.
				expandPlaylist();
			}
			else if ("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean fallbackToNewPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Audio579705_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (fallbackToNewPlaylist) {
						// Make the expanded playlist the service's playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no expanded playlist was available.
				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf maps the STATUS extra, and only ERROR_EXPANDING acts, by stopping
					// the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * On a background thread, reconciles the cache records of each playlist item with the files on
	 * disk and with the player, reading the activity's fields through host. It returns true when
	 * any record changed, and only then does onPostExecute redraw the list. With a service it also
	 * queues prefetches and updates play states; without one it only checks files.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio579705 host;

		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist hostPlaylist = host.playlist;
			boolean result = false;
			if (hostPlaylist != null && host.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean prefetchEnabled = CacheSettings.isAutoDownload();
				if (host.audioService != null) {
					boolean isActivePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead, so no item here counts as current.
					AudioItem currentItem = isActivePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = host.playlist.size();
					// The loop checks isCancelled for every item, so a cancel from onStop ends the
					// pass early.
					for (int positionIndex = 0; positionIndex < itemCount && !isCancelled(); ++positionIndex) {
						AudioItem audioItem = host.playlist.getItem(positionIndex);
						if (audioItem == null) {
							// Skip bad items.
							continue;
						}
						String audioUri = audioItem.uri;

						boolean isCurrentItem = audioItem.isSameTrack(currentItem);

						if (host.audioCacheService.hasItem(audioUri)) {
							CacheItem cacheItem = host.audioCacheService.getItem(audioUri);
							// A record marked cached loses the mark when its file is gone, its
							// file name is empty or caching is off. Example: with caching
							// disabled, fileExists is false, so every cached item is unmarked.
							if (cacheItem.cached) {
								boolean fileExists = cacheEnabled
										&& host.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(host.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
								if (!fileExists) {
									// Unmark the cached item if the file has been deleted.
									host.audioCacheService.setItemCached(audioUri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded record not yet marked cached is marked when its
								// file exists and otherwise reset to NONE; either way the list
								// needs a redraw.
								boolean fileExists = cacheEnabled
										&& host.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(host.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
								if (fileExists) {
									host.audioCacheService.setItemCached(audioUri, true);
								}
								else {
									host.audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto download on, queued items that are downloadable and not
							// live streams are requested.
							if (prefetchEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
									host.audioCacheService.requestDownload(audioItem.uri);
								}
							} else {
								// A PLAYING or STREAMING state left on any item that is not the
								// service's current track becomes STOPPED.
								if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING)
										&& (!isActivePlaylist || !isCurrentItem)) {
									// Update cache state for stopped item.
									host.audioCacheService.setItemState(audioUri,
											CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The service's current track gets STREAMING or PLAYING while playing, or
						// PAUSED while paused; a stopped service leaves its state unchanged.
						if (isActivePlaylist && isCurrentItem) {
							if (host.audioService.isPlaying()) {
								if (host.audioService.isStreaming()) {
									host.audioCacheService.setItemState(audioUri,
											CacheItem.CacheState.STREAMING);
								} else {
									host.audioCacheService.setItemState(audioUri,
											CacheItem.CacheState.PLAYING);
								}
								result = true;
							} else if (host.audioService.isPaused()) {
								host.audioCacheService.setItemState(audioUri,
										CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else {
					// Without a service reference the pass only checks files, with no prefetch and
					// no play-state changes.
					int itemCount = host.playlist.size();
					for (int positionIndex = 0; positionIndex < itemCount && !isCancelled(); ++positionIndex) {
						AudioItem audioItem = host.playlist.getItem(positionIndex);
						if (audioItem == null) {
							// Skip bad items.
							continue;
						}
						String audioItemUri = audioItem.uri;

						if (host.audioCacheService.hasItem(audioItemUri)) {
							CacheItem cacheItem = host.audioCacheService.getItem(audioItemUri);
							if (cacheItem.cached) {
								boolean fileExists = cacheEnabled
										&& host.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(host.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
								if (!fileExists) {
									// Unmark the cached item if the file has been deleted.
									host.audioCacheService.setItemCached(audioItemUri, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = cacheEnabled
										&& host.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(host.audioCacheService.getCacheDirectory(), cacheItem.fileName)).exists();
								if (fileExists) {
									host.audioCacheService.setItemCached(audioItemUri, true);
								} else {
									host.audioCacheService.setItemState(audioItemUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled pass, such as one cancelled by onStop, leaves the list alone.
			if (!isCancelled()) {
				if (result) {
					if (host.recyclerView != null) {
						RecyclerView.Adapter listAdapter = host.recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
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
	 * SEQUENTIAL, and any other order, shows the shuffle icon in the inactive tint; SHUFFLE only
	 * switches the tint to active and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.PlayOrder shuffleMode) {
		ImageButton iconButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iconButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					iconButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					iconButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iconButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. OFF and unknown modes use the plain icon in the
	 * inactive tint, while the two repeating modes end up in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iconImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconImage != null) {
			switch (repeatMode) {
				case OFF:
					iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int iconColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					iconImage.setColorFilter(iconColor);
					iconImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Creates the Toast on first use and afterwards only changes its text; null or empty messages
	 * show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Views are looked up lazily and then kept; currentTimeView must be cached for resetTimeBlink
	 * and the blinker to act on it.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is stored before the view check, so the title survives recreation even when no
	 * view was found.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private void resetTimeBlink() {
		// This stops the blink and leaves the time visible. It needs the time view to be cached.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty, and it does not call the superclass method.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
