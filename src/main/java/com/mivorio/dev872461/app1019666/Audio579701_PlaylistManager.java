/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. Load
 * reads a stored file through Playlist.PlaylistLoader and rejects it when it is older than the max
 * age. Expand rebuilds the static current playlist with tracks from four resource string arrays
 * through Playlist.Builder, and save writes that playlist out. Every status change goes to a
 * volatile field and to a private preferences file, which other components poll through
 * readStatus. Cancel requests are handled on arrival in onStartCommand, which flags the loader and
 * builder that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio579701_PlaylistManager extends IntentService
{
	// Used privately to set and query the status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Static reference to the current playlist so other parts of the system can access it
	private static Playlist currentPlaylist; 

	/**
	 * Matched in onStartCommand rather than onHandleIntent, so it takes effect while earlier work
	 * is still running.
	 */
	private static String actionCancel()
	{
		return getActionPrefix() + "action.CANCEL";
	}
	
	// Set up broadcaster for notifying the gui
	private LocalBroadcastManager broadcaster;


	// The playlist loader
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel it from the main thread while the
	 * worker thread is building.
	 */
	private volatile Playlist.Builder playlistExpander;

	// Flag for task control
	private volatile boolean cancelled;

	/**
	 * IntentService takes a name for its worker thread. The system needs this no-argument
	 * constructor to create the service.
	 */
	public Audio579701_PlaylistManager()
	{
		super("Audio579701_PlaylistManager");
	}

	/**
	 * The field is static, so the playlist outlives each service instance. The expand and save
	 * actions read it.
	 */
	static void setCurrentPlaylist(final Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created in onCreate because the service's Context is only usable from this point.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the last status is SAVING the loader is left alone, so a running save is not
		// marked cancelled. Otherwise a loader still loading or saving is flagged CANCELLED.
		if( status != PlaylistStatus.SAVING )
		{
			if( playlistLoader != null )
			{
				if( playlistLoader.isLoading() || playlistLoader.isSaving() )
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if( playlistExpander != null )
		{
			if( playlistExpander.isBuilding() || playlistExpander.isExpanding() )
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// The intent can be null, so its action is read only when present.
		final String action = intent != null ? intent.getAction() : null;
		if( action != null )
		{
			if( actionCancel().equals(action) )
			{
				// Runs on the main thread as the request arrives, so these flags can change while
				// the worker is mid-task. The worker checks them only after its current call
				// returns.
				cancelled = true;
				if( playlistLoader != null )
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				if( playlistExpander != null )
					playlistExpander.cancel();
                stopSelf();
            }
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		Playlist newPlaylist = null;
		String filename;
		long maxAgeMillis;
		boolean saveAfterExpand;

		if( intent != null )
		{
			final String action = intent.getAction();
			if( actionLoad().equals(action) )
			{
				// Status is written before any work, so pollers see LOADING for the whole attempt.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(getFilenameExtra());
				// Defaults to one day when the extra is missing. A value of 0 or less turns off
				// the age check in loadPlaylist.
				maxAgeMillis = intent.getLongExtra(getMaxAgeMillisecsExtra(), DateUtils.DAY_IN_MILLIS);
				if( filename != null && ! "".equals(filename) )
				{
					// Attempt to load the playlist from the file store unless it is too old
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Three cancel sources are checked: the service flag, the loader's state and
					// any builder left from an earlier expand. Any of them yields
					// CANCELLED_LOADING and an error broadcast, even when loadPlaylist returned a
					// playlist.
					if( ! cancelled )
					{
						if( playlistLoader == null || ! playlistLoader.isCancelled() )
						{
							if( playlistExpander == null || ! playlistExpander.isCancelled() )
							{
								if( newPlaylist != null )
								{
									sendBroadcastPlaylistLoaded(newPlaylist, filename);
								}
								else
								{
									sendBroadcastPlaylistNotLoaded(filename);
								}
							}
							else
							{
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						}
						else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// No filename specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					// filename is null or empty here. A null one is left out of the error
					// broadcast.
					broadcastError(filename, null);
				}
			}
			else if( actionExpand().equals(action) )
			{
				// Expand works on the static current playlist, so something must have set it
				// first. With none, ERROR_EXPANDING is broadcast with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist preExpandedPlaylist = getCurrentPlaylist();
				if( preExpandedPlaylist != null )
				{
					final String playlistId = preExpandedPlaylist.id;
					
					// The four resource ids default to 0 when absent and go straight to
					// getStringArray below, so the request must supply all four.
					final int filesResId = intent.getIntExtra(getFilesResIdExtra(), 0);
					final int titlesResId = intent.getIntExtra(getTitlesResIdExtra(), 0);
					final int descriptionsResId = intent.getIntExtra(getDescriptionsResIdExtra(), 0);
					final int trackTypesResId = intent.getIntExtra(getTrackTypesResIdExtra(), 0);
					final String expandedFilename = intent.getStringExtra(getFilenameExtra());
					// Needs the flag set and a filename that is not empty. A null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpand = ! "".equals(expandedFilename) && intent.getBooleanExtra(getSaveAfterExpandingExtra(), false);
					if( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpandedPlaylist.id);
						return;
					}
					else if( preExpandedPlaylist != null )
					{
						final Resources resources = getResources();
						if( resources != null )
						{
							// The builder is seeded with the current playlist's id, title, urls,
							// description and author, then the four arrays are added and built.
							playlistExpander = new Playlist.Builder(preExpandedPlaylist.id, preExpandedPlaylist.title);
							if( playlistExpander != null )
							{
								playlistExpander.sourceUrl = preExpandedPlaylist.sourceUrl;
								playlistExpander.imageUrl = preExpandedPlaylist.imageUrl;
								playlistExpander.description = preExpandedPlaylist.description;
								playlistExpander.author = preExpandedPlaylist.author;
								newPlaylist = playlistExpander
									.addTracks(
										resources.getStringArray(filesResId), 
										resources.getStringArray(titlesResId),
										resources.getStringArray(descriptionsResId),
										resources.getStringArray(trackTypesResId)
									)
									.build();
							}
						}
					}
					// A cancel that arrives during building is seen here through the builder's
					// state. The cancelled flag itself is only checked before building starts.
					if( playlistExpander == null || ! playlistExpander.isCancelled() )
					{
						if( newPlaylist != null )
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first and the broadcast follows. The optional
							// save runs last, moving status on to SAVING, then SAVED or
							// ERROR_SAVING, after EXPANDED has been sent.
							AudioService.onPlaylistExpanded(newPlaylist);
							sendBroadcastPlaylistExpanded(newPlaylist);
							if( saveAfterExpand )
								savePlaylist(newPlaylist, expandedFilename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);                
                }
			}
			else if( actionSave().equals(action) )
			{
				// Saves whatever the static current playlist is. A null playlist or a missing
				// filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(getFilenameExtra());
				newPlaylist = getCurrentPlaylist();
				savePlaylist(newPlaylist, filename);
			}
			else if( actionCancel().equals(action) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist newPlaylist = null;
		// Stored in the field before loading, so the main thread can mark it CANCELLED while the
		// load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if( playlistLoader != null )
		{
			try
			{
				// Time is taken before loading, so the age is measured from the start of the
				// request.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader leaves status at LOADING here, and onHandleIntent then sets
				// CANCELLED_LOADING.
				if( ! playlistLoader.isCancelled() && ! playlistLoader.isFailed() )
				{
					// With maxAgeMillis above 0, a save time in the future or older than the limit
					// gives STALE and returns null. Example: a one-day limit and a file saved 25
					// hours earlier give STALE.
					if( maxAgeMillis > 0 && (nowMillis - playlistLoader.savedTimeMillis < 0 || nowMillis - playlistLoader.savedTimeMillis > maxAgeMillis) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent
						// decides whether to broadcast it or report a cancel.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
				else if( playlistLoader.isFailed() )
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch( final FileNotFoundException ex )
			{
				// FileNotFoundException extends IOException, so it must be caught first to keep
				// its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch( final IOException ex )
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean success = false;
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// the error path.
		if( playlist != null && filename != null && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from a load, so a later cancel or onDestroy targets this
			// save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if( playlistLoader != null )
			{
				try
				{
					playlistLoader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch( final IOException ex )
				{
					ex.printStackTrace();
				}
			}
		}
		if( ! success )
		{
			// Any failure, including an IOException from save, reports ERROR_SAVING. The filename
			// is attached only when it is not null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Writes both the field, which this instance's broadcasts read, and the preferences, which
	 * readStatus reads from other components.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus("STATUS", newStatus);
	}
	
	private void putStatus(final String key, final PlaylistStatus newStatus)
	{
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager", MODE_PRIVATE);
		if( sharedPreferences != null )
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if( editor != null )
			{
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the stored status is up to date once setStatus
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored in the preferences file.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager",  MODE_PRIVATE);
		if( sharedPreferences != null )
		{
			if( sharedPreferences.contains("STATUS") )
			{
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Both isLoading and isSaving count EXPANDING as busy, so an expand reports as loading and
	 * saving at once.
	 */
	static boolean isLoading(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSaving(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(actionLoad(), null, context, Audio579701_PlaylistManager.class);
		intent.putExtra(getFilenameExtra(), filename);
		// Intents built here accept a stored playlist of any age.
		intent.putExtra(getMaxAgeMillisecsExtra(), 0L);
		return intent;
	}
	
	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must
	 * build the same strings to match.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev872461.app1019666.Audio579701.PlaylistManager.";
	}

	private static String actionBroadcastPrefix()
	{
		return getActionPrefix() + "broadcast.";
	}

	private static String actionBroadcastPlaylistLoaded()
	{
		return actionBroadcastPrefix() + "PLAYLIST_LOADED";
	}

	// Action to load a saved playlist from the internal store
	private static String actionLoad()
	{
		return getActionPrefix() + "action.LOAD";
	}

	private static String actionBroadcastPlaylistNotLoaded()
	{
		return actionBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
	}

	private static String actionBroadcastPlaylistExpanded()
	{
		return actionBroadcastPrefix() + "PLAYLIST_EXPANDED";
	}

	private static String actionBroadcastPlaylistSaved()
	{
		return actionBroadcastPrefix() + "PLAYLIST_SAVED";
	}

	private static String actionBroadcastError()
	{
		return actionBroadcastPrefix() + "ERROR";
	}

	// Action to save the given playlist into internal store
	private static String actionSave()
	{
		return getActionPrefix() + "action.SAVE";
	}

	// Action to expand the current playlist from resource arrays
	private static String actionExpand()
	{
		return getActionPrefix() + "action.EXPAND";
	}

	private static String getFilenameExtra()
	{
		return "com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILENAME";
	}

	private static String getStatusExtra()
	{
		return "com.mivorio.dev872461.app1019666.PlaylistManager.extra.STATUS";
	}

	private static String getPlaylistIdExtra()
	{
		return "com.mivorio.dev872461.app1019666.PlaylistManager.extra.PLAYLIST_ID";
	}

	private static String getFilesResIdExtra()
	{
		return "com.mivorio.dev872461.app1019666.PlaylistManager.extra.FILES_RES_ID";
	}

	private static String getTitlesResIdExtra()
	{
		return "com.mivorio.dev872461.app1019666.PlaylistManager.extra.TITLES_RES_ID";
	}

	private static String getDescriptionsResIdExtra()
	{
		return "com.mivorio.dev872461.app1019666.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	}

	private static String getTrackTypesResIdExtra()
	{
		return "com.mivorio.dev872461.app1019666.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	}

	private static String getMaxAgeMillisecsExtra()
	{
		return "com.mivorio.dev872461.app1019666.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}

	private static String getSaveAfterExpandingExtra()
	{
		return "com.mivorio.dev872461.app1019666.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}
	
	private void broadcastSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(actionBroadcastPlaylistSaved());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getFilenameExtra(), filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(actionBroadcastError());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status already set, so callers must call setStatus before broadcastError.
		intent.putExtra(getStatusExtra(), status.name());
		if( filename != null )
			intent.putExtra(getFilenameExtra(), filename);
		if( playlistId != null )
			intent.putExtra(getPlaylistIdExtra(), playlistId);
		broadcaster.sendBroadcast(intent);
	}

	private void sendBroadcastPlaylistLoaded(final Playlist playlist, final String filename)
	{
		if( playlist != null )
		{
			Intent intent = new Intent();
			intent.setAction(actionBroadcastPlaylistLoaded());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static playlist is replaced only when a load is broadcast, not when loadPlaylist
			// returns.
			currentPlaylist = playlist;
			intent.putExtra(getFilenameExtra(), filename);
			intent.putExtra(getPlaylistIdExtra(), playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void sendBroadcastPlaylistNotLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(actionBroadcastPlaylistNotLoaded());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn why nothing loaded from the status loadPlaylist recorded, such as STALE
		// or NOT_FOUND.
		intent.putExtra(getStatusExtra(), status.name());
		intent.putExtra(getFilenameExtra(), filename);
		broadcaster.sendBroadcast(intent);
	}

	private void sendBroadcastPlaylistExpanded(final Playlist playlist)
	{
		if( playlist != null )
		{
			Intent intent = new Intent();
			intent.setAction(actionBroadcastPlaylistExpanded());
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist becomes the expanded one, which later expand and save actions
			// will use.
			currentPlaylist = playlist;
			intent.putExtra(getPlaylistIdExtra(), playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
}
