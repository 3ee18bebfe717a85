/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the intent action. Loading
 * goes through a Playlist.PlaylistLoader. Expanding builds a new playlist from the static current
 * playlist plus string-array resources with a Playlist.Builder. Saving writes the current or
 * just-expanded playlist to a file. Each status change goes through setStatus, which also commits
 * it to private shared preferences for the static query helpers, while a CANCEL intent is acted on
 * in onStartCommand on the main thread so it can flag the loader and builder mid-request.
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

/**
 * Loads, expands or saves a playlist and emits broadcasts to relay the progress.
 * The status is stored in preferences, so it can be checked from anywhere by calling
 * {@link #getStoredStatus(android.content.ContextWrapper)}
 */
public class Audio579705_PlaylistManager extends IntentService {

	/**
	 * Shared by all service instances; replaced after a successful load or expand, and read as the
	 * input of EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only set to true, by a CANCEL intent; it is checked after a load returns and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio579705_PlaylistManager() {
		super("Audio579705_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so a save in progress is not interrupted; a
		// running build is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (builder != null && (builder.isBuilding() || builder.isExpanding())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here rather than in onHandleIntent, which would only see it after
			// the current request finished.
			if ("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (null != builder) {
					builder.cancel();
				}
				stopSelf();
			}
		}


		// The super call queues every intent, CANCEL included, for onHandleIntent, which has no
		// branch for CANCEL and so does nothing more with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME");
				// The default is one day; a value of zero or less turns off the age check in
				// loadPlaylistFile.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename is reported as ERROR_LOADING before any loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylistFile sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
				// returns a playlist only in the FRESH case.
				final Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
				boolean notifyNeeded = true;
				// Cancellation is checked after loading returns, so a CANCEL during the load
				// overrides whatever status loadPlaylistFile set.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					notifyNeeded = false;
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// A null result carries the status from loadPlaylistFile, for example STALE
					// when a file saved two days ago exceeds the default one-day limit.
					if (playlist == null) {
						notifyNeeded = false;
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

				// Notify results, if still needed, and return
				if (playlist != null && notifyNeeded) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced only here, just before PLAYLIST_LOADED is
					// sent, so later EXPAND and SAVE requests use the loaded one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist with the resource arrays given in the intent extras
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					final int fileResId = intent.getIntExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME");
					// The save flag is ignored when the filename is empty; a null filename still
					// passes here and savePlaylist then reports ERROR_SAVING.
					final boolean saveRequested = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so CANCEL or onDestroy can cancel the build while
							// addTracks or build runs.
							builder = new Playlist.Builder(playlist.id, playlist.title);
							if (builder != null) {
								final String[] files = resources.getStringArray(fileResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Source url, image url, description and author are carried over so the
								// expanded playlist differs only by the added tracks.
								builder.sourceUrl = playlist.sourceUrl;
								builder.imageUrl = playlist.imageUrl;
								builder.description = playlist.description;
								builder.author = playlist.author;

								expandedPlaylist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation takes precedence over a playlist that was nevertheless built.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Later EXPAND or SAVE requests start from the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs after PLAYLIST_EXPANDED is sent, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveRequested) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
				// is none.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * The time is taken before load, so loading time is not counted in the age. Example with the
	 * default limit: a file saved one hour earlier gives ageMillis 3,600,000, within 86,400,000,
	 * so it loads as FRESH; a timestamp in the future gives a negative age and STALE unless the
	 * check is off.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		// Stored in the field so a CANCEL can mark it while load runs.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancellation no status is set here; onHandleIntent sets CANCELLED_LOADING
				// afterwards.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Check age of file and if ok, load the playlist
				final long ageMillis = now - loader.savedTimeMillis;
				if (maxAgeMillisecs <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillisecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Save the playlist to the specified file
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field so CANCEL can reach the saver; onDestroy leaves it running because
		// the status is SAVING by now.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException io) {
			io.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status used by broadcastError and onDestroy in step with the stored
	 * copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStoredStatus call right after sees the new
				// value; setStatus is reached only from onHandleIntent, off the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; otherwise the last status written by any
	 * instance, which persists after the service stops, for example SAVED.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other helpers, this reflects only the stored status, not whether a service instance
	 * is actually running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 turns off the age check, so an existing file loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.action.LOAD", null,
				context, Audio579705_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * The current status name goes into every error broadcast so receivers can tell load, expand
	 * and save failures and cancellations apart; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.mivorio.dev872461.app1019666.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Matches the start of every action and broadcast name used here, but not the extra keys,
	 * which use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev872461.app1019666.Audio579705.PlaylistManager.";
	}

}
