package com.mivorio.dev872461.app1019666;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm. On its worker thread it copies
 * the track (from the assets, from the audio cache, or downloaded) into the public Ringtones,
 * Notifications or Alarms folder, adds it to the MediaStore and sets it as the default of its
 * kind. Broadcasts RINGTONE_SET, or ERROR when the track cannot be read or set.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * IntentService handles one intent at a time on its worker thread, so two requests never copy
     * at once.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev872461.app1019666.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev872461.app1019666.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev872461.app1019666.SetRingtoneService.RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev872461.app1019666.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev872461.app1019666.SetRingtoneService.ERROR";

    /** The shared cache file whose map may hold a cached copy of the track. */
    private static final String CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone. An unknown type makes setSound return false, and ERROR is
        // broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done = item != null && setSound(item, folder, type);
        Intent broadcast = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category of an intent must appear in the receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies, registers and sets the track; false if any step fails. */
    private boolean setSound(AudioItem item, String folder, int type)
    {
        String directoryType;
        if (type == RingtoneManager.TYPE_RINGTONE)
        {
            directoryType = Environment.DIRECTORY_RINGTONES;
        }
        else if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directoryType = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directoryType = Environment.DIRECTORY_ALARMS;
        }
        else
        {
            return false;
        }

        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0)
        {
            name = name.substring(0, query);
        }
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // The result is ignored; a folder that cannot be made surfaces as an IOException from the
        // copy.
        directory.mkdirs();
        // A file of the same name in that folder is overwritten.
        File target = new File(directory, name);
        try
        {
            copyTrack(item, folder, target);
        }
        catch (IOException e)
        {
            // The partly written file is removed, so no half-copied sound is left behind.
            target.delete();
            return false;
        }

        String path = target.getAbsolutePath();
        // The public sound folders are on external storage.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A row left by an earlier set of the same file is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // type is known to be one of the three kinds here, so exactly one of these flags is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // If the insert fails, false is returned and the copied file stays on disk.
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null)
        {
            return false;
        }
        try
        {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (SecurityException e)
        {
            // Writing system settings was not allowed.
            return false;
        }
        return true;
    }

    /**
     * Copies the track to target: an asset from assets/folder/uri; a remote track from the cache
     * when it holds the file, else downloaded.
     */
    private void copyTrack(AudioItem item, String folder, File target) throws IOException
    {
        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset())
        {
            // For example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3". A null or empty
            // folder opens the uri as it is.
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(assetPath);
        }
        else
        {
            String cachedPath = "";
            // The map may be null; the track is then downloaded.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
            if (cacheMap != null && cacheMap.isCached(item.uri))
            {
                cachedPath = cacheMap.getPath(item.uri);
            }
            // A cache entry whose file is gone falls back to the download.
            if (cachedPath.length() > 0 && new File(cachedPath).exists())
            {
                in = new FileInputStream(cachedPath);
            }
            else
            {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                int status = connection.getResponseCode();
                // Only codes of 400 and up fail; the body of any lower code is copied.
                if (status >= 400)
                {
                    // Disconnected here because the finally below does not cover this path.
                    connection.disconnect();
                    throw new IOException("HTTP " + status);
                }
                in = connection.getInputStream();
            }
        }
        try
        {
            // If the target cannot be opened, the outer finally still closes the input.
            OutputStream out = new FileOutputStream(target);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KiB blocks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            // The input and the connection are released even when the copy or the output close
            // throws.
            in.close();
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
