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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the current track of the playlist a screen hands over, with MediaPlayer, and tells the
 * screens about it through local broadcasts. The screens bind it with the START action and send
 * it PLAY / PAUSE / STOP / NEXT / PREVIOUS with startService.
 */
public class AudioService extends Service
{
    /** Player states; the names travel in the STATE extra and are read back with valueOf. */
    public enum PlayerState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.mivorio.dev872461.app1019666.";

    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The PLAYLIST_ID extra of the managers' broadcasts. */
    private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This is the cache map that play looks in for downloaded copies of remote tracks.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, set in onCreate and cleared in onDestroy (main thread only). */
    private static AudioService instance;

    /** The list the last manager load produced, for the PLAYLIST_LOADED broadcast. */
    private static volatile Playlist loadedPlaylist;

    /** Offset in ms applied at the next PLAY, then reset to 0. */
    public int startPosition;

    private boolean resume;
    private Playlist playlist;
    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Offset in ms to seek to once prepared; 0 means from the start.
     */
    private int pendingSeek;
    /**
     * Kept for stopSelf(startId), which does nothing if a later start command has arrived.
     */
    private int lastStartId;

    /** Autoplay waiting for its playlist to be loaded: the list id and the track to play. */
    private String pendingPlaylistId;
    /**
     * -1 means the current track, or the first one.
     */
    private int pendingTrackIndex = -1;
    private BroadcastReceiver playlistLoadedReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // Channels exist only from API 26. Creating the same channel again on each onCreate is
        // harmless.
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
            {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        unregisterLoadedReceiver();
        if (playlist != null)
        {
            // The playlist's copy of the state is reset as well, since setState will not run
            // again.
            playlist.playerState = PlayerState.Stopped;
        }
        playerState = PlayerState.Stopped;
        // The static field is cleared only if it still points at this service.
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder around this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        lastStartId = startId;
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action))
            {
                onPlayIntent(intent);
            }
            else if (ACTION_PAUSE.equals(action))
            {
                pause();
            }
            else if (ACTION_STOP.equals(action))
            {
                // STOP also drops an autoplay that is still waiting for its list.
                pendingPlaylistId = null;
                unregisterLoadedReceiver();
                stopPlayback();
                endIfIdle();
            }
            else if (ACTION_NEXT.equals(action))
            {
                moveToNext();
            }
            else if (ACTION_PREVIOUS.equals(action))
            {
                moveToPrevious();
            }
        }
        // START_NOT_STICKY means the system does not restart the service after it is killed just
        // to deliver a null intent.
        return START_NOT_STICKY;
    }

    /** The PLAY action; the screens also write this string literally. */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Adopts the list. A different list (another id) stops what is playing first; a copy of the
     * same list takes over without interrupting playback.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        // Handing over the same object changes nothing, not even the playlist's state.
        if (newPlaylist == null || newPlaylist == playlist)
        {
            return;
        }
        if (playlist != null && !playlist.isSamePlaylist(newPlaylist) && playerState != PlayerState.Stopped)
        {
            stopPlayback();
        }
        playlist = newPlaylist;
        // The new list takes the current state, so screens that read it see playback that went on.
        playlist.playerState = playerState;
    }

    /** false: don't resume a remembered offset. The service keeps no offsets of its own. */
    public void setResume(boolean resume)
    {
        this.resume = resume;
    }

    public PlayerState getPlayerState()
    {
        return playerState;
    }

    /** The track being played or paused; null when none. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean isPlaying()
    {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return playerState == PlayerState.Paused;
    }

    /** Idle: nothing playing, preparing or paused. */
    public boolean isStopped()
    {
        return playerState == PlayerState.Stopped;
    }

    /** Whether the current source is a network URL. */
    public boolean isStreaming()
    {
        return streaming;
    }

    /** A track is playing or paused. */
    public boolean hasCurrentTrack()
    {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    /** The current track's title, or the no_track text when idle. */
    public String getNowPlayingText()
    {
        if (playerState == PlayerState.Stopped || currentItem == null)
        {
            return getString(R.string.no_track);
        }
        if (currentItem.title != null && currentItem.title.length() > 0)
        {
            return currentItem.title;
        }
        // For an untitled track, the uri is shown.
        return currentItem.uri;
    }

    /** Duration in ms of the current track; -1 when unknown. */
    public int getDuration()
    {
        if (mediaPlayer != null && hasCurrentTrack())
        {
            // Only while Playing or Paused; a preparing player gives no valid duration, so -1 is
            // returned then.
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    /** Playback position in ms; -1 when unknown. */
    public int getCurrentPosition()
    {
        if (mediaPlayer != null && hasCurrentTrack())
        {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /** Moves to ms within the current track; while preparing, it applies once prepared. */
    public void seekTo(int ms)
    {
        if (mediaPlayer == null)
        {
            return;
        }
        if (hasCurrentTrack())
        {
            mediaPlayer.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            // The position broadcast goes out only for a seek applied at once.
            broadcast(intent);
        }
        else if (playerState == PlayerState.Preparing)
        {
            // Kept for onPrepared, and a later seek while still preparing replaces it.
            pendingSeek = ms;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Stored on the current playlist. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder()
    {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * Called by the playlist managers on their worker thread once a list is loaded from its file.
     * On the main thread, the running service plays a pending autoplay from it, or takes it as
     * the new copy of the list it holds.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        // The list is stored before posting, so a PLAYLIST_LOADED broadcast handled meanwhile can
        // find it.
        loadedPlaylist = loaded;
        // The service's fields are touched only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // With no running service, the list is only kept in loadedPlaylist.
                if (instance != null && loaded != null)
                {
                    instance.playlistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread after an expansion, with the expanded
     * list: the running service takes it as a loaded one, so it holds the new tracks.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    // Handles PLAY: plays TRACK_INDEX of the held list, or first loads the list an autoplay names.
    private void onPlayIntent(Intent intent)
    {
        // PLAYER_TYPE (always 0) and TITLE are not needed here.
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY that names a list other than the held one waits: the list is loaded first, and
        // playlistLoaded plays the track.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (managerPrefix != null)
            {
                registerLoadedReceiver(managerPrefix + "broadcast.PLAYLIST_LOADED");
            }
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null)
            {
                try
                {
                    // This asks the manager to load the list, and onPlaylistLoaded delivers the
                    // result.
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    e.printStackTrace();
                }
            }
            // Nothing plays yet. Without a load intent the request waits until another PLAY or a
            // STOP.
            return;
        }
        // A PLAY for the held list cancels any autoplay still waiting.
        pendingPlaylistId = null;
        unregisterLoadedReceiver();
        play(trackIndex);
    }

    /**
     * Plays the track at index (-1: the current one, or the first). A paused current track
     * continues; a playing one goes on.
     */
    private void play(int index)
    {
        if (playlist == null)
        {
            return;
        }
        if (index < 0)
        {
            index = playlist.getCurrentIndex();
        }
        if (index < 0)
        {
            // With no current track, next(MANUAL) selects one; false means there is nothing to
            // play.
            if (!playlist.next(Playlist.AdvanceCause.MANUAL))
            {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null)
        {
            return;
        }
        // startPosition is used once and is cleared even when nothing new starts below.
        int offset = startPosition;
        startPosition = 0;
        // Same track means the same index and the same uri, with a live player. An index that now
        // holds another uri starts afresh.
        boolean sameTrack = mediaPlayer != null && index == playlist.getCurrentIndex()
                && currentItem != null && item.uri != null && item.uri.equals(currentItem.uri);
        if (sameTrack && playerState == PlayerState.Paused)
        {
            if (offset > 0)
            {
                mediaPlayer.seekTo(offset);
            }
            mediaPlayer.start();
            setState(PlayerState.Playing);
            return;
        }
        if (sameTrack && playerState != PlayerState.Stopped)
        {
            // The same track, playing or preparing, is left alone, and the offset is dropped.
            return;
        }
        playlist.setCurrentIndex(index);
        playItem(item, offset);
    }

    // Opens the item's source in a new MediaPlayer and prepares it; playback starts in onPrepared.
    private void playItem(AudioItem item, int offset)
    {
        releasePlayer();
        if (item == null)
        {
            stopPlayback();
            return;
        }
        currentItem = item;
        pendingSeek = offset;
        streaming = false;
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);

        // State and texts go out before the source opens, so screens show Preparing even if
        // opening fails right after.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();
        try
        {
            if (item.isAsset())
            {
                String folder = playlist != null ? playlist.assetFolder : null;
                // Asset paths are relative to the list's folder: folder "music" and uri "a.mp3"
                // give "music/a.mp3".
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // The player no longer needs the descriptor once setDataSource has returned.
                    afd.close();
                }
            }
            else
            {
                String source = item.uri;
                // Live streams are never looked up in the cache. Other remote tracks play from
                // their downloaded copy when it is on disk.
                if (!item.trackType.isLiveStream())
                {
                    String cachedPath = getCachedPath(item.uri);
                    if (cachedPath != null)
                    {
                        source = cachedPath;
                    }
                }
                // A cached copy is a local path, so streaming is false for it.
                streaming = isNetworkUrl(source);
                player.setDataSource(source);
            }
            // Preparing asynchronously keeps network sources off the main thread, and onPrepared
            // starts playback.
            player.prepareAsync();
        }
        catch (Exception e)
        {
            // Any failure to open the source ends playback and reports the track.
            fail(item);
        }
    }

    // The path of the downloaded copy of uri, or null when there is none on disk.
    private String getCachedPath(String uri)
    {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap != null && cacheMap.isCached(uri))
        {
            String path = cacheMap.getPath(uri);
            // The map can say cached after the file is gone from external storage; the network is
            // used then.
            if (path != null && path.length() > 0 && new File(path).exists())
            {
                return path;
            }
        }
        return null;
    }

    private static boolean isNetworkUrl(String source)
    {
        return source != null && (source.startsWith("http://") || source.startsWith("https://"));
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            // A callback from a player that has since been replaced is ignored.
            if (mp != mediaPlayer)
            {
                return;
            }
            // This is the offset from play or from a seek made while preparing.
            if (pendingSeek > 0)
            {
                mp.seekTo(pendingSeek);
            }
            pendingSeek = 0;
            mp.start();
            setState(PlayerState.Playing);
        }
    };

    // At a track's end the list moves on by its repeat mode; past the last track it stops.
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            if (mp != mediaPlayer)
            {
                return;
            }
            // next applies the repeat mode, and false ends playback.
            if (playlist != null && playlist.next(Playlist.AdvanceCause.TRACK_ENDED))
            {
                playItem(playlist.getCurrentItem(), 0);
            }
            else
            {
                stopPlayback();
                endIfIdle();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
    {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra)
        {
            if (mp == mediaPlayer)
            {
                fail(currentItem);
            }
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    };

    // A source that cannot play: stop, then report the error (after the state, so it stays shown).
    private void fail(AudioItem item)
    {
        // The title falls back to the uri, and to "" when there is no item.
        String title = item != null ? (item.title != null && item.title.length() > 0 ? item.title : item.uri) : "";
        stopPlayback();
        endIfIdle();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
        broadcast(intent);
    }

    private void pause()
    {
        // While preparing or stopped, PAUSE is ignored.
        if (mediaPlayer != null && playerState == PlayerState.Playing)
        {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    // NEXT: one on in play order. While stopped only the selection moves; past the end it stops.
    private void moveToNext()
    {
        if (playlist == null)
        {
            return;
        }
        // The state is read before next() moves the selection.
        boolean stopped = playerState == PlayerState.Stopped;
        if (playlist.next(Playlist.AdvanceCause.MANUAL))
        {
            startOrSelect(stopped);
        }
        else if (!stopped)
        {
            stopPlayback();
            endIfIdle();
        }
    }

    // PREVIOUS: one back in play order. While stopped only the selection moves.
    private void moveToPrevious()
    {
        if (playlist == null)
        {
            return;
        }
        if (playlist.previous())
        {
            startOrSelect(playerState == PlayerState.Stopped);
        }
    }

    private void startOrSelect(boolean selectOnly)
    {
        if (selectOnly)
        {
            // Only the selection moved, so screens get TRACK_CHANGED and the unchanged Stopped
            // state.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastState();
        }
        else
        {
            playItem(playlist.getCurrentItem(), 0);
        }
    }

    // Stops playback and leaves the foreground.
    private void stopPlayback()
    {
        releasePlayer();
        currentItem = null;
        streaming = false;
        pendingSeek = 0;
        // setState(Stopped) also leaves the foreground.
        setState(PlayerState.Stopped);
        broadcastNowPlayingText();
    }

    // Lets the service end (once unbound) when it is idle and no autoplay waits for its list.
    private void endIfIdle()
    {
        if (playerState == PlayerState.Stopped && pendingPlaylistId == null)
        {
            // A bound service keeps running after this until its clients unbind.
            stopSelf(lastStartId);
        }
    }

    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            MediaPlayer player = mediaPlayer;
            // The field is cleared before release, so callbacks no longer see this player as
            // current.
            mediaPlayer = null;
            player.release();
        }
    }

    // Records the state on the service and its playlist, broadcasts it and updates the foreground.
    private void setState(PlayerState state)
    {
        playerState = state;
        if (playlist != null)
        {
            playlist.playerState = state;
        }
        broadcastState();
        if (state == PlayerState.Stopped)
        {
            // Passing true also removes the notification.
            stopForeground(true);
        }
        else
        {
            // Called on every non-stopped state, so the notification's title follows the track.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    // The ongoing notification; a tap opens the screen that owns the playlist.
    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_24dp)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null)
        {
            if (playlist.title != null)
            {
                builder.setContentText(playlist.title);
            }
            if (playlist.activityClassName != null)
            {
                try
                {
                    // An unknown class name leaves the notification without a tap action.
                    Intent intent = new Intent(this, Class.forName(playlist.activityClassName));
                    intent.putExtra("fromNotification", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, refreshed
                    // on each build.
                    builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
                }
                catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return builder.build();
    }

    // Main thread: a loaded list either serves the waiting autoplay or replaces the held copy.
    private void playlistLoaded(Playlist loaded)
    {
        // The list can arrive both by the posted call and by the broadcast. The first arrival
        // clears pendingPlaylistId, so the track is played only once.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id))
        {
            int trackIndex = pendingTrackIndex;
            pendingPlaylistId = null;
            unregisterLoadedReceiver();
            setPlaylist(loaded);
            play(trackIndex);
        }
        else if (playlist != null && playlist != loaded && playlist.isSamePlaylist(loaded))
        {
            // The loaded copy may order tracks differently, so the current track is found by uri.
            // An unknown uri keeps the loaded index.
            AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
            if (item != null)
            {
                int index = loaded.indexOfUri(item.uri);
                if (index != -1)
                {
                    loaded.setCurrentIndex(index);
                }
            }
            loaded.playerState = playerState;
            playlist = loaded;
        }
    }

    private void registerLoadedReceiver(String action)
    {
        // Only one receiver exists at a time, and a new autoplay replaces the old one's.
        unregisterLoadedReceiver();
        playlistLoadedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String id = intent.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID);
                Playlist loaded = loadedPlaylist;
                // Only the list named in the broadcast is taken, and only if it is the one stored
                // last.
                if (loaded != null && id != null && id.equals(loaded.id))
                {
                    playlistLoaded(loaded);
                }
            }
        };
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadedReceiver, filter);
    }

    private void unregisterLoadedReceiver()
    {
        if (playlistLoadedReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    private void broadcastState()
    {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, playerState.name());
        // PLAYER_TYPE is always 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    // Empty while stopped: the screens show their no_track text for it.
    private void broadcastNowPlayingText()
    {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // The now-playing text is empty while stopped.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, playerState == PlayerState.Stopped ? "" : getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
