/*
 * Keeps the active AudioCacheMap, which holds per-URI download state for one named cache file, and
 * coordinates the helper services that load, save, download into and update these maps. Work is
 * handed off by starting AudioCacheLoader, AudioCacheSaver, FileDownloader or AudioCacheUpdater
 * with an intent. Their results come back as local broadcasts to four inner receivers that
 * onCreate registers and onDestroy removes. Each download counted by showForeground keeps the
 * service in the foreground until the last counted one finishes, is cancelled or fails; then
 * pending changes are saved. The pendingSaveName and pendingLoadName fields stop a save or load
 * from being started twice. Every status change is stamped in lastChangeTime, which hasChanges
 * compares with lastSaveTime.
 */
package com.mivorio.dev872461.app1019666;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients receive a ServiceBinder wrapping this instance, and intents sent to onStartCommand
 * drive the same operations.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Name of the private SharedPreferences file that holds the not-found flags written by
	 * setNotFound and read by isNotFound.
	 */
	private static final String SHARED_PREFS = "AudioCacheService";
	private static final String PREFS_NOT_FOUND = "notfound_";

	/**
	 * Static registry of maps by cache file name, shared by every instance and kept across service
	 * restarts within the process. It is created on the first registerCacheMap call with a
	 * non-empty name, so getCacheMap returns null until then.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the cache file that cacheMap belongs to; empty until setCurrentFile runs. Downloads
	 * are tagged with it, and the downloader receiver compares the tag against it to tell current
	 * results from stale ones.
	 */
	private String currentFileName = "";
	/**
	 * A load waiting for the pending save to end. The saver receiver starts it and clears it;
	 * startLoad and the loader receiver clear it when they load that same name.
	 */
	private String queuedFileName = "";

	/**
	 * Set when the saver confirms the pending save. hasChanges compares it with lastChangeTime: a
	 * change at 2000 ms after a save at 1500 ms counts as unsaved, but a change at 1000 ms does
	 * not.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on every status change and after each load or merge, so the next saveIfChanged
	 * writes the result.
	 */
	private long lastChangeTime;

	/**
	 * File name of the save in progress, or empty. startSave refuses a second save under the same
	 * name while this is set. All three saver outcomes reset it to empty.
	 */
	private String pendingSaveName;
	/**
	 * File name of the load in progress, or empty. It works like pendingSaveName but for loads,
	 * and the loader receiver clears it.
	 */
	private String pendingLoadName;

	/**
	 * URIs of downloads this service is tracking. It is created lazily and set back to null when
	 * emptied, so null means none. An ArraySet keeps only one copy of a key that is added twice.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of foreground download requests not yet finished. Each finish, cancel or error lowers
	 * it; it is clamped at zero, and reaching zero saves any changes and leaves the foreground.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Counts one download and (re)enters the foreground. Every call uses the same notification id,
	 * so the downloads share a single notification instead of stacking.
	 */
	private void showForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves to the current cache file only when a status change came after the last confirmed
	 * save.
	 */
	private void saveIfChanged() {
		if (hasChanges()) {
			startSave(currentFileName, cacheMap);
		}
	}

	/**
	 * Saves the active map under fileName whether or not anything changed. It still goes through
	 * startSave's guards.
	 */
	private void saveCache(String fileName) {
		startSave(fileName, cacheMap);
	}

	/**
	 * An empty name, a null map or a save already pending under this name makes this a no-op, so a
	 * repeated request during a save is dropped, not queued. The map is registered under the name
	 * first, so getCacheMap(fileName) returns it while the saver runs.
	 */
	private void startSave(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null
				&& !fileName.equals(pendingSaveName)) {
			Intent service = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(fileName, cacheMap);
			service.putExtra("com.mivorio.dev872461.app1019666.extra.FILENAME", fileName);
			pendingSaveName = fileName;
			ContextCompat.startForegroundService(this, service);
		}
	}

	/**
	 * Starts AudioCacheLoader unless the name is empty or a load under it is already pending.
	 * Starting the queued name here also clears the queue, so the saver receiver does not start it
	 * a second time.
	 */
	final void startLoad(String fileName) {
		if (fileName != null && fileName.length() > 0
				&& !fileName.equals(pendingLoadName)) {
			Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.mivorio.dev872461.app1019666.extra.FILENAME", fileName);
			pendingLoadName = fileName;
			startService(service);
			if (fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel id "audio_cache" must match the one getNotificationBuilder uses. Low
		// importance, no lights or vibration, and secret lock-screen visibility keep the download
		// notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android 8+ we need a channel id
			String channelId = "audio_cache";
			String channelName = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(channelId,
					channelName, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			// Initialize a default cache map until we get an active cache
			// filename
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
		}
		// Attaching the listener here makes every state change in the active map stamp
		// lastChangeTime and reach the STATUS_CHANGE broadcast.
		cacheMap.statusListener = cacheStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1019666.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev872461.app1019666.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev872461.app1019666.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev872461.app1019666.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev872461.app1019666.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1019666.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev872461.app1019666.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev872461.app1019666.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
			}
			// Starts with no pending save, so the first save request is not blocked by a null or
			// stale name.
			pendingSaveName = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
			}
			// Starts with no pending load for the same reason.
			pendingLoadName = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev872461.app1019666.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev872461.app1019666.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev872461.app1019666.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		if (action.equals("com.mivorio.dev872461.app1019666.AudioCache.action.START")) {
			// NOP
		} else if (action.equals("com.mivorio.dev872461.app1019666.AudioCache.action.SAVE_CACHE")) {
			String targetName = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the current cache file. With both
			// empty, nothing is saved.
			if (targetName == null || targetName.length() == 0) {
				targetName = currentFileName;
			}
			if (targetName != null && targetName.length() > 0) {
				boolean changedOnly = intent.getBooleanExtra(
						"com.mivorio.dev872461.app1019666.extra.ONLY_IF_CHANGED", false);
				// When ONLY_IF_CHANGED is true, the save runs only if a status change came after
				// the last confirmed save. Without the flag, it always runs.
				if (!changedOnly || hasChanges()) {
					saveCache(targetName);
				}
			}
		} else if (action.equals("com.mivorio.dev872461.app1019666.AudioCache.action.LOAD_CACHE")) {
			String targetName = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.FILENAME");
			if (targetName == null || targetName.length() == 0) {
				targetName = currentFileName;
			}
			// startLoad ignores an empty name, so a LOAD_CACHE with no name and no current file
			// does nothing.
			startLoad(targetName);
		} else if (action.equals("com.mivorio.dev872461.app1019666.AudioCache.action.SET_ITEM")) {
			// NOP
		} else if (action.equals("com.mivorio.dev872461.app1019666.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev872461.app1019666.extra.OVERWRITE",
					false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent
					.getParcelableExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY_INTENT");
			// A null FROM_URI reaches startDownload, which then returns false after showing the
			// notification.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev872461.app1019666.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Called by the map after it tries to delete a file. On success it broadcasts DELETED; on
	 * failure it broadcasts an error whose message names the path.
	 */
	private AudioCacheMap.CacheEventListener mapListener = new AudioCacheMap.CacheEventListener() {

		@Override
		public void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
						path));
			}
		}
	};

	/**
	 * Field initializers run in text order, so mapListener above is already set when this map is
	 * built. Moving this line above it would pass null.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);

	/**
	 * Stamps the change time, broadcasts STATUS_CHANGE with the state's enum name and the item
	 * key, then forwards the change to statusListener.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {

		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev872461.app1019666.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev872461.app1019666.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev872461.app1019666.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			// The field is read once into a local, so the null check and the call see the same
			// listener.
			StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Optional listener that gets each status change after the broadcast. It is skipped when null.
	 */
	private StatusListener statusListener;

	/**
	 * Puts a map under fileName, or removes the entry when cacheMap is null. Calls with an empty
	 * or null name are ignored.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(fileName, cacheMap);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for empty names, before any registration, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap getCacheMap(String fileName) {
		AudioCacheMap cacheMap = null;
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			cacheMap = cacheMaps.get(fileName);
		}
		return cacheMap;
	}

	/**
	 * fileName must not be null. The loader is asked to read the named file with MERGE_AND_DELETE,
	 * and the loader receiver does the merge. Files already flagged as not found, and the current
	 * file, are skipped.
	 */
	public final void mergeAndDelete(String fileName) {
		if (fileName.length() > 0 && !isNotFound(this, fileName)
				&& !fileName.equals(currentFileName)) {
			Intent service = new Intent(this, AudioCacheLoader.class);
			service.putExtra("com.mivorio.dev872461.app1019666.extra.FILENAME", fileName);
			service.putExtra("com.mivorio.dev872461.app1019666.extra.MERGE_AND_DELETE", true);
			startService(service);
		}
	}

	// Registers the current map under the current file name and saves it.
	private void persistCurrent() {
		registerCacheMap(currentFileName, cacheMap);
		saveCache(currentFileName);
	}

	/**
	 * Switches the active map to the one for fileName. If none is registered, a new map is
	 * registered and a load is started to fill it. Either way it takes this service's listeners
	 * and, when merge is set, absorbs the entries of the previous map.
	 */
	private void selectCache(String fileName, boolean merge) {
		// The map registered under this name, or null when that file has not been loaded or saved
		// in this process.
		AudioCacheMap cacheMap = getCacheMap(fileName);
		if (cacheMap == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
			cacheMap.statusListener = cacheStatusListener;
			if (merge && this.cacheMap != null) cacheMap.merge(this.cacheMap);
			registerCacheMap(fileName, cacheMap);
			startLoad(fileName);
		} else {
			cacheMap.eventListener = mapListener;
			cacheMap.statusListener = cacheStatusListener;
			if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
				cacheMap.merge(this.cacheMap);
			}
		}
		this.cacheMap = cacheMap;
		currentFileName = fileName;
	}

	/**
	 * Example: with "a" current, a call with "b" saves "a" and then selects "b" without merging.
	 * With no current name, "b" absorbs the default map's entries. With "a" again, nothing
	 * happens. fileName must not be null.
	 */
	public final void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName)) {
					return;
				} else if (currentFileName != null && currentFileName.length() > 0) {
					persistCurrent();
				} else {
					// If we don't have a current cache (this is our first), then
					// merge it with whatever map is currently in use.
					selectCache(fileName, true);
					return;
				}
			}
			selectCache(fileName, false);
		}
	}

	/**
	 * Uses a strict comparison, so a change stamped in the same millisecond as the save counts as
	 * saved.
	 */
	private boolean hasChanges() {
		return lastChangeTime > lastSaveTime;
	}

	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Null-safe: a null key or a null set both give false.
	 */
	final boolean isPendingDownload(String key) {
		return pendingDownloads != null && key != null
				&& pendingDownloads.contains(key);
	}

	/**
	 * Plain download: no overwrite, no autoplay.
	 */
	public final boolean requestDownload(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Built once and reused. The builder is mutated, so content text and progress set for one
	 * update carry over until they are set again. setOnlyAlertOnce keeps progress updates from
	 * alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			String channelId = "audio_cache";
			notificationBuilder = new NotificationCompat.Builder(context, channelId)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URI is already pending, with nothing shown or counted. Otherwise it
	 * shows and counts the foreground notification, then returns false for a null map, an empty
	 * URI or a disabled cache. Returns true when the file was already cached or a download was
	 * started.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite,
			boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			return true;
		}
		NotificationCompat.Builder builder = getNotificationBuilder();
		Notification notification = builder.setContentText("").build();
		showForeground(notification);
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		// Being cached is trusted only if the file still exists. A cached flag whose file is gone
		// falls through to a new download.
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String toPath = cacheMap.getPath(fromUri);
			if (new File(toPath).exists()) {
				// The item is set to READY here, not DOWNLOADED, and autoplay fires at once
				// because no downloader broadcast will follow.
				cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				if (autoplay && autoplayIntent != null) try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) {}
				return true;
			}
		}
		if (!AudioCache.isEnabled()) {
			return false;
		}

		// Setting QUEUED goes through the status listener, which stamps lastChangeTime, so the new
		// item is written by the next saveIfChanged.
		cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
		String outPath, fileName;
		File cacheDir = new File(cacheMap.getDirectory());
		// The result of mkdirs is not checked; it is a no-op when the directory already exists.
		cacheDir.mkdirs();
		// A fresh file name is made and stored for the URI before its path is read, so getPath
		// returns the new target and not an earlier file.
		fileName = cacheMap.createFileName(fromUri);
		cacheMap.setFileName(fromUri, fileName);
		outPath = cacheMap.getPath(fromUri);
		Intent intent = new Intent (this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.TO_PATH", outPath);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.ACCEPT_HEADER",
				"audio/*");
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY", autoplay);
		// This tag comes back on every downloader broadcast. It is how the receiver decides
		// whether the result belongs to the current map.
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.OVERWRITE", false);
		// Reject HTML responses
		ArrayList<String> invalidTypes = new ArrayList<String>();
		invalidTypes.add("text/html");
		// The downloader is given text/html as an unacceptable type, so an HTML response is not
		// stored as audio.
		intent.putStringArrayListExtra("com.mivorio.dev872461.app1019666.extra.UNACCEPTABLE_MIME_TYPES",
				invalidTypes);
		startService(intent);
		// The key is recorded after the start request. The receivers then match later broadcasts
		// for this URI against it to lower activeDownloads.
		addPendingDownload(fromUri);
		return true;
	}

	/**
	 * Only items in the QUEUED or DOWNLOADING state are cancelled. The outcome arrives later as a
	 * CANCELLED broadcast, which updates state and counters.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}
		CacheItem.CacheState state = cacheMap.getState(fromUri);
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			Context context = getApplicationContext();
			Intent intent = new Intent("com.mivorio.dev872461.app1019666.FileDownloader.action.CANCEL", null,
					context, FileDownloader.class);
			intent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev872461.app1019666.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.mivorio.dev872461.app1019666.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	/**
	 * Returns true whenever the item is marked cached, even though deletion runs later and reports
	 * its result by broadcast. A file already missing just has its flags reset, with no broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cacheMap == null) {
			return false;
		}
		if (fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		if (!AudioCache.isEnabled()) {
			return false;
		}
		if (cacheMap.isCached(fromUri)) {
			final String fullPath = cacheMap.getPath(fromUri);
			if (fullPath != null && fullPath.length() > 0) {
				File cachedFile = new File(fullPath);
				if (cachedFile.exists()) {
					// The callback reads the cacheMap field when it runs, so it updates whichever
					// map is active at that moment.
					FileDeleteTask deleteTask = new FileDeleteTask(
							new FileDeleteTask.FileDeleteListener() {
								@Override
								public void onResult(boolean success) {
									if (success) {
										cacheMap.setCached(fromUri, false);
										cacheMap.setState(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, fullPath);
									} else {
										broadcastErrorMessage(fromUri,
												getString(R.string.unable_to_delete_file,
														fullPath));
									}
								}
							});
					deleteTask.execute(fullPath);
				} else {
					cacheMap.setCached(fromUri, false);
					cacheMap.setState(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * This and the accessors below delegate to the active map. When it is null, for example after
	 * onDestroy, they return an empty string, CacheItem.empty(), false, or do nothing.
	 */
	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	public final CacheItem getItem(String location) {
		return cacheMap != null ? cacheMap.getItem(location) : CacheItem.empty();
	}

	public final boolean hasItem(String location) {
		return cacheMap != null && cacheMap.containsItem(location);
	}

	public final boolean isItemCached(String location) {
		return cacheMap != null && cacheMap.isCached(location);
	}

	public final void setItemCached(String location, boolean isCached) {
		if (cacheMap != null) {
			cacheMap.setCached(location, isCached);
		}
	}

	public final void setItemPosition(String location, int position) {
		if (cacheMap != null) {
			cacheMap.setPosition(location, position);
		}
	}

	public final void setItemState(String location, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setState(location, status);
		}
	}

	public final void setItemPositionState(String location, int position,
			CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setPositionAndState(location, position, status);
		}
	}

	public final String getItemPath(String location) {
		return cacheMap != null ? cacheMap.getPath(location) : "";
	}

	public final String getItemTempPath(String location) {
		return cacheMap != null ? cacheMap.getTempPath(location) : "";
	}

	/**
	 * Handles FileDownloader results. A broadcast is acted on only if its cache file tag matches
	 * the current file or the URI is already in the active map. The counter and notification are
	 * touched only for current or pending downloads.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrent = false;
			String targetName = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.AUDIO_CACHE_FILENAME");
			if (targetName != null && targetName.equals(currentFileName)) {
				isCurrent = true;
			}
			if ("com.mivorio.dev872461.app1019666.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsItem(fromUri))) {
					String toPath = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.TO_PATH");
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Also records downloads this service did not start itself, so their
					// completion removes them from the set.
					addPendingDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.mivorio.dev872461.app1019666.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Before changing the map, it checks that the URI belongs to the active map.
					// The stale-file branch below runs whether or not this one did.
					if (isCurrent || cacheMap.containsItem(fromUri)) {
						String toPath = intent
								.getStringExtra("com.mivorio.dev872461.app1019666.extra.TO_PATH");
						cacheMap.setCached(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY",
								false)) {
							PendingIntent autoplayIntent = intent
									.getParcelableExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// NOP
								}
							}
						}
						// Read once before removal, because both the set cleanup and the counter
						// update below depend on the same answer.
						boolean isPending = isPendingDownload(fromUri);
						if (isCurrent || isPending) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (isCurrent || isPending) {
							activeDownloads--;
							// When the last counted download ends, changes are saved before
							// leaving the foreground. The notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download made for a cache file that is no longer current is handed to
					// AudioCacheUpdater, which records it in that file's map. The extras carry the
					// autoplay data along with it, switched off if the block above already played it.
					if (!isCurrent) {
						String toPath = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.TO_PATH");
						if (targetName != null && !targetName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
							Intent updaterIntent = new Intent("com.mivorio.dev872461.app1019666.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}

							updaterIntent.putExtra("com.mivorio.dev872461.app1019666.extra.AUDIO_CACHE_FILENAME", targetName);
							updaterIntent.putExtra("com.mivorio.dev872461.app1019666.extra.KEY", fromUri);
							updaterIntent.putExtra("com.mivorio.dev872461.app1019666.extra.PATH", toPath);
							if (cacheMap.containsItem(fromUri)) updaterIntent.putExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY", false);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev872461.app1019666.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsItem(fromUri))) {
					// The long extras are cast to int, so sizes above 2147483647 bytes wrap to
					// wrong values in the progress bar.
					int progressBytes = (int) intent.getLongExtra(
							"com.mivorio.dev872461.app1019666.extra.PROGRESS_BYTES", 0);
					int totalBytes = (int) intent.getLongExtra(
							"com.mivorio.dev872461.app1019666.extra.TOTAL_BYTES", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.TO_PATH");
					if (fileName != null) {
						// Keeps only the last path segment for display. For example,
						// "/files/audio/a1.mp3" shows "a1.mp3". If there is no slash, the last
						// backslash is used; with neither, the whole string stays.
						int index = fileName.lastIndexOf('/');
						if (index < 0) {
							index = fileName.lastIndexOf('\\');
						}
						if (index >= 0) {
							fileName = fileName.substring(index + 1);
						}
					} else {
						fileName = "";
					}
					Notification notification = getNotificationBuilder().setContentText(fileName)
							.setProgress(totalBytes, progressBytes, false).build();
					// Reuses the foreground notification id, so the progress replaces the shown
					// notification instead of adding one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if ("com.mivorio.dev872461.app1019666.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsItem(fromUri))) {
					cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
					boolean isPending = isPendingDownload(fromUri);
					if (isCurrent || isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev872461.app1019666.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.containsItem(fromUri))) {
					// The downloader's message travels in the FILE extra of the error broadcast.
					// With no message, a generic error with an empty FILE is sent.
					cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
					String message = intent
							.getStringExtra("com.mivorio.dev872461.app1019666.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev872461.app1019666.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev872461.app1019666.extra.FILE", message);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					boolean isPending = isPendingDownload(fromUri);
					if (isCurrent || isPending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}

	LocalBroadcastManager broadcastManager;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Handles AudioCacheSaver results only for the save named in pendingSaveName; others are
	 * ignored. Every outcome clears the pending save and then starts any queued load, so a load
	 * never runs while this service's save of the map is pending.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev872461.app1019666.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					// Only a confirmed save moves lastSaveTime. After a cancel or error,
					// hasChanges stays true, so the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					pendingSaveName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						// Start pending load
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}
			if ("com.mivorio.dev872461.app1019666.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					broadcastCancelled(fileName);
					pendingSaveName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						// Start pending load
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}
			if ("com.mivorio.dev872461.app1019666.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveName)) {
					broadcastError();
					pendingSaveName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						// Start pending load
						startLoad(queuedFileName);
						queuedFileName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Loads made with MERGE_AND_DELETE are told apart by that
	 * extra and never touch pendingLoadName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.mivorio.dev872461.app1019666.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Merge path: the loaded map takes over as the active map under the
						// current name, taking the previous map's entries. Its source file is then
						// deleted, flagged as not found, and dropped from the registry, so
						// mergeAndDelete will not process it again.
						if (!fileName.equals(currentFileName)) {
							AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
							if (cacheMap != null) {
								cacheMap.eventListener = mapListener;
								cacheMap.statusListener = cacheStatusListener;
								if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
									cacheMap.merge(AudioCacheService.this.cacheMap);
								}
								AudioCacheService.this.cacheMap = cacheMap;
								AudioCacheService.registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);
								File target = getFileStreamPath(fileName);
								final String targetPath = target.getAbsolutePath();
								// The delete result is ignored; the not-found flag is set whether
								// or not deletion succeeds.
								if (target.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(
											new FileDeleteTask.FileDeleteListener() {
												@Override
												public void onResult(boolean success) {
												}
											});
									deleteTask.execute(targetPath);
								}
								setNotFound(AudioCacheService.this, fileName);
								registerCacheMap(fileName, null);
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					} else if (fileName.equals(currentFileName)) {
						// Normal path for the current file only: selectCache uses the map
						// registered under this name and merges the previously active map into it
						// when they differ.
						selectCache(fileName, true);
						if (fileName.equals(queuedFileName)) {
							queuedFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						pendingLoadName = "";
					}
				}
				return;
			}
			if ("com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingLoadName)) {
					broadcastCancelled(fileName);
					pendingLoadName = "";
				}
				return;
			}
			// For a merge load, a missing file is flagged so later mergeAndDelete calls skip it.
			// For a normal load, an error is broadcast only if it was the pending one.
			if ("com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev872461.app1019666.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					setNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(pendingLoadName)) {
						broadcastError();
						pendingLoadName = "";
					}
				}
				return;
			}
			if ("com.mivorio.dev872461.app1019666.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.mivorio.dev872461.app1019666.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without a broadcast or a flag, so the merge
				// can be tried again later.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(pendingLoadName)) {
						broadcastError();
						pendingLoadName = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads made for a cache file that is not current.
	 * Updates for a key still in pendingDownloads also clear it and lower the download counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev872461.app1019666.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				String toPath = intent.getStringExtra("com.mivorio.dev872461.app1019666.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY", false);
				// Autoplay arrives as false when the downloader receiver already played this item.
				if (autoplay) {
					PendingIntent autoplayIntent = intent
							.getParcelableExtra("com.mivorio.dev872461.app1019666.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e) {
							// NOP
						}
					}
				}
				boolean isPending = isPendingDownload(key);
				if (isPending) {
					// pendingDownloads is not null here, because isPendingDownload returned true.
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
					broadcastDownloaded(key, toPath);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, toPath);
				}
				return;
			}
			if ("com.mivorio.dev872461.app1019666.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				boolean isPending = isPendingDownload(key);
				if (isPending) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if ("com.mivorio.dev872461.app1019666.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent
						.getStringExtra("com.mivorio.dev872461.app1019666.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				boolean isPending = isPendingDownload(key);
				if (isPending) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) {
						pendingDownloads = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			pendingLoadName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.eventListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Every broadcast below goes through LocalBroadcastManager, so only receivers in this process
	 * get them, and each carries CATEGORY_DEFAULT.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev872461.app1019666.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev872461.app1019666.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev872461.app1019666.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev872461.app1019666.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev872461.app1019666.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev872461.app1019666.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String fullPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev872461.app1019666.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.TO_PATH", fullPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev872461.app1019666.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error about one item: the key goes in FILE and the text in ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev872461.app1019666.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev872461.app1019666.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	private static void setNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					SHARED_PREFS, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// One boolean entry per file name, made by putting the prefix before the name.
					// For example, "x.dat" becomes "notfound_x.dat". Nothing ever clears it.
					String prefName = PREFS_NOT_FOUND + fileName;
					editor.putBoolean(prefName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false for null or empty names and for names never flagged. The key is built the same
	 * way as in setNotFound.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					SHARED_PREFS, Context.MODE_PRIVATE);
			if (prefs != null) {
				String prefName = PREFS_NOT_FOUND + fileName;
				return prefs.getBoolean(prefName, false);
			}
		}
		return false;
	}

	/**
	 * Size argument given to every new AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}
}
