package com.mivorio.dev872461.app1019666;

import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache table: one {@link CacheItem} per audio uri. Every setter creates the entry it needs,
 * and a change of state is reported to {@link #statusListener}, which the cache service uses to
 * notice changes and save them. Every method is synchronized: the saver, the main thread and the
 * screens' background task all use the map.
 */
public class AudioCacheMap
{
    /** Told when the map deleted a cached file. */
    public interface CacheEventListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** The "no map" marker. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of every real change of an entry's state. */
    public StatusListener statusListener;

    /** Told of file deletions made by the map. */
    public CacheEventListener eventListener;

    /**
     * A LinkedHashMap keeps first-insertion order, so snapshot and the saved file list entries in
     * that order. Keys that merge adds go at the end.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /** The capacity is not enforced: entries are never dropped. */
    public AudioCacheMap(int capacity, CacheEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    /** The entry for key, made if it is missing. */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The getters hand out copies, so callers cannot change an entry outside the lock.
     */
    private static CacheItem copyOf(CacheItem item)
    {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.state = item.state;
        copy.position = item.position;
        return copy;
    }

    /** Whether there is an entry for key. */
    public synchronized boolean containsItem(String key)
    {
        return items.containsKey(key);
    }

    /** Whether key's file is in the cache. */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        // Unlike setState, this change is not reported to statusListener.
        obtain(key).cached = cached;
    }

    /** A copy of key's entry, or {@link CacheItem#empty()} for an unknown key; never null. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    /** The state of key's entry, NONE for an unknown key. */
    public synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the state, creating the entry, and reports a real change to statusListener. */
    public synchronized void setState(String key, CacheItem.CacheState state)
    {
        CacheItem item = obtain(key);
        if (item.state != state)
        {
            item.state = state;
            if (statusListener != null)
            {
                // The listener runs while this map's lock is held.
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    /** Sets the saved playback position. */
    public synchronized void setPosition(String key, int position)
    {
        obtain(key).position = position;
    }

    public synchronized void setPositionAndState(String key, int position, CacheItem.CacheState state)
    {
        // The position is set first, so a listener told of the new state already sees the new
        // position.
        setPosition(key, position);
        setState(key, state);
    }

    public synchronized void setFileName(String key, String fileName)
    {
        obtain(key).fileName = fileName;
    }

    /** The cache folder on external storage, ending in a slash. */
    public synchronized String getDirectory()
    {
        // The path is rebuilt from the external storage root on every call. Nothing here checks
        // that the folder exists.
        return Environment.getExternalStorageDirectory()
                + "/Android/data/com.mivorio.dev872461.app1019666/cache/audio/";
    }

    /**
     * A new file name for uri, made from its last path segment. When that name is taken by a file
     * in the cache folder or by another entry, -1, -2 … goes before the extension.
     */
    public synchronized String createFileName(String uri)
    {
        String name = uri;
        int end = name.indexOf('?');
        if (end >= 0)
        {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0)
        {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0)
        {
            // A uri that ends in '/' leaves no last segment, so "audio" is used.
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // The check is dot > 0, so a leading dot belongs to the base: ".mp3" has no extension and
        // its next candidate is ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        String candidate = name;
        // With "song.mp3" taken, "song-1.mp3" is tried, then "song-2.mp3". Nothing is reserved
        // here; a name counts as taken only once setFileName stores it.
        for (int i = 1; new File(directory, candidate).exists() || isNameTaken(uri, candidate); i++)
        {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    /** Whether an entry other than key's already uses fileName. */
    private boolean isNameTaken(String key, String fileName)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            // The uri's own entry does not block its name, so calling again for the same uri can
            // return its current name, unless that file is already on disk.
            if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(key))
            {
                return true;
            }
        }
        return false;
    }

    /** The full path of key's file; "" for an unknown key or an empty file name. */
    public synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        // This returns "" rather than null, so callers test the length.
        if (item == null || item.fileName == null || item.fileName.length() == 0)
        {
            return "";
        }
        return getDirectory() + item.fileName;
    }

    /** getPath + ".tmp"; "" when getPath is "". */
    public synchronized String getTempPath(String key)
    {
        String path = getPath(key);
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /** Copies the other map's entries into this one; the other's entries win. */
    public void merge(AudioCacheMap other)
    {
        if (other == null || other == this)
        {
            return;
        }
        // The other map's lock is taken and released before this one's, so two maps merging
        // into each other cannot deadlock.
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this)
        {
            // The putAll stores the snapshot's copies. Merged states are not reported to
            // statusListener.
            items.putAll(entries);
        }
    }

    /** Copies of all entries in insertion order, for saving. */
    public synchronized Map<String, CacheItem> snapshot()
    {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            copy.put(entry.getKey(), copyOf(entry.getValue()));
        }
        return copy;
    }
}
