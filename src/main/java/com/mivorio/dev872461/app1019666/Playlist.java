package com.mivorio.dev872461.app1019666;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current selection, play order and repeat mode. Built by
 * {@link Builder}, kept on disk by {@link PlaylistLoader}, shared by the screens, their playlist
 * managers and the audio service.
 */
public class Playlist
{
    /**
     * What happens at the end of a track or of the list.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Order in which next() and previous() walk the tracks.
     */
    public enum PlayOrder
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * How the list is loaded.
     */
    public enum LoadMode
    {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Why the selection moves: a user action, or the player reaching the end of a track.
     */
    public enum AdvanceCause
    {
        MANUAL,
        TRACK_ENDED
    }

    /** Stable identity (the builder's playlistKey); equal ids mean the same playlist. */
    public String id;
    /** Display name; after expansion, the feed channel title. */
    public String title;
    /** Asset sub-folder of the asset tracks (the playlistKey). */
    public String assetFolder;
    /** Class name of the screen that owns the list, so the notification can reopen it. */
    public String activityClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    /** State of the player for this list; never null. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Channel metadata of an expanded feed; sourceUrl is the channel link. */
    public String sourceUrl;
    public String imageUrl;
    public String description;
    public String author;

    /**
     * No method of Playlist adds or removes items, so the size is fixed from construction. The
     * shuffled order relies on this.
     */
    private final List<AudioItem> items;
    /**
     * -1 means nothing is selected. next() treats -1 as "before the first track in play order".
     */
    private int currentIndex = -1;
    // Track indexes in shuffled play order; made by shuffle()
    private int[] shuffledOrder;

    private Playlist(String id, List<AudioItem> items)
    {
        this.id = id;
        this.items = items;
    }

    /**
     * True when any token in the track-type array is a feed, so the list must be expanded by the
     * playlist manager.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        // Only the types array is read; filesRes is not used.
        for (String token : context.getResources().getStringArray(typesRes))
        {
            if (AudioItem.TrackType.parse(token) == AudioItem.TrackType.FEED)
                return true;
        }
        return false;
    }

    /**
     * Called before a playlist is handed to the service; nothing needs doing.
     */
    public static void sync()
    {
    }

    public int size()
    {
        return items.size();
    }

    /**
     * The item at the index, or null for an invalid index (including -1).
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * The selected index, or -1 when nothing is selected.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // There is no range check. Any out-of-range value behaves like no selection in
        // getCurrentItem and next/previous.
        currentIndex = index;
    }

    /**
     * The selected item, or null when nothing is selected.
     */
    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    /**
     * The uri at the index, or null for an invalid index.
     */
    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Index of the same item object, or of an item with the same uri, texts and type; -1 when
     * absent.
     */
    public int indexOf(AudioItem item)
    {
        if (item == null)
            return -1;
        for (int i = 0; i < items.size(); i++)
        {
            AudioItem candidate = items.get(i);
            // Identity is checked first, then uri, title, description and type. Artist, album and
            // year are not compared.
            if (candidate == item
                    || (same(candidate.uri, item.uri) && same(candidate.title, item.title)
                    && same(candidate.description, item.description) && candidate.trackType == item.trackType))
                return i;
        }
        return -1;
    }

    /**
     * Index of the first item with this uri, or -1 when absent.
     */
    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (same(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /**
     * True when the other object is this very playlist object.
     */
    public boolean matches(Object other)
    {
        // This checks identity only, unlike isSamePlaylist, which compares ids.
        return this == other;
    }

    /**
     * True for the same object, or for the same playlist holding the same uris in the same order.
     */
    public boolean hasSameTracks(Playlist other)
    {
        if (other == this)
            return true;
        // The ids must match. Two null ids count as the same playlist.
        if (!isSamePlaylist(other) || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!same(items.get(i).uri, other.items.get(i).uri))
                return false;
        }
        return true;
    }

    /**
     * True when the other playlist has the same id; false for null.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && same(id, other.id);
    }

    /**
     * Makes a new random play order. The rows stay where they are; next() and previous() follow
     * the new order while playOrder is SHUFFLE.
     */
    public void shuffle()
    {
        int size = items.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++)
            order[i] = i;
        Random random = new Random();
        // This is a Fisher-Yates shuffle, so every order is equally likely. For example, for 3
        // tracks the result [2,0,1] plays track 2 first, then 0, then 1.
        for (int i = size - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        shuffledOrder = order;
    }

    /**
     * Selects the next track in play order (the first one when nothing is selected). When a track
     * ended under ONE_TRACK the selection stays. At the end ALL_TRACKS wraps to the first track,
     * otherwise the selection stays. Returns whether a track is now selected to play.
     */
    public boolean next(AdvanceCause cause)
    {
        int size = items.size();
        if (size == 0)
            return false;
        // Repeat-one holds only for TRACK_ENDED with a valid selection. A MANUAL next always moves
        // on.
        if (cause == AdvanceCause.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // With no selection the position is -1, so position + 1 selects the first track in play
        // order.
        int position = positionOf(currentIndex);
        // For example, with 3 tracks and the selection at position 2: 3 is not less than 3, so the
        // selection wraps to position 0 under ALL_TRACKS. Otherwise the method returns false and
        // leaves the selection unchanged.
        if (position + 1 < size)
        {
            currentIndex = trackAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = trackAt(0);
            return true;
        }
        return false;
    }

    /**
     * Selects the track before the current one in play order. At the start ALL_TRACKS wraps to
     * the last track, otherwise the selection stays. Returns whether a track is now selected to
     * play.
     */
    public boolean previous()
    {
        int size = items.size();
        if (size == 0)
            return false;
        // With no selection the position is -1, so ALL_TRACKS selects the last track and the other
        // modes return false.
        int position = positionOf(currentIndex);
        if (position > 0)
        {
            currentIndex = trackAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = trackAt(size - 1);
            return true;
        }
        return false;
    }

    // Position of a track index in play order, -1 for no selection
    private int positionOf(int index)
    {
        if (!isValidIndex(index))
            return -1;
        if (playOrder != PlayOrder.SHUFFLE)
            return index;
        // This is a linear scan, so each next()/previous() in SHUFFLE costs O(size).
        int[] order = getShuffledOrder();
        for (int position = 0; position < order.length; position++)
        {
            if (order[position] == index)
                return position;
        }
        return -1;
    }

    // Track index at a position in play order
    private int trackAt(int position)
    {
        // The position must be in 0..size-1. next() and previous() only pass such values.
        return playOrder == PlayOrder.SHUFFLE ? getShuffledOrder()[position] : position;
    }

    // The shuffled order, made anew when missing or out of date
    private int[] getShuffledOrder()
    {
        // The items never change size, so this effectively builds the order lazily. That covers
        // loaded playlists and playOrder switched to SHUFFLE after build, because neither calls
        // shuffle().
        if (shuffledOrder == null || shuffledOrder.length != items.size())
            shuffle();
        return shuffledOrder;
    }

    private static boolean same(String a, String b)
    {
        // This is a null-safe equality check; two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Collects the settings and tracks of a playlist. The screens build it from resource arrays
     * on the UI thread; the playlist managers expand feeds with addTracks on their worker thread.
     */
    public static class Builder
    {
        /** The playlist's id and asset folder, e.g. "Audio579701/playlist_0". */
        public String playlistKey;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String title;
        public String sourceUrl;
        public String imageUrl;
        public String description;
        public String author;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile so that cancel() and the isBuilding/isExpanding checks on other
         * threads see the current value without locking.
         */
        private volatile boolean building;
        private volatile boolean expanding;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * Screen side; the screen sets the fields and adds tracks with fromResources.
         */
        public Builder(Context context)
        {
        }

        /**
         * Expansion side: the id is the playlistKey, and the owning screen's class name is taken
         * from the part of the id before the '/'.
         */
        public Builder(String id, String title)
        {
            this.playlistKey = id;
            this.title = title;
            if (id != null)
            {
                int slash = id.indexOf('/');
                // For example, "Audio579701/playlist_0" gives
                // "com.mivorio.dev872461.app1019666.Audio579701". An id without '/' uses the whole
                // id, and a null id leaves activityClassName null.
                this.activityClassName = "com.mivorio.dev872461.app1019666." + (slash >= 0 ? id.substring(0, slash) : id);
            }
        }

        /**
         * Adds one item per index of the four parallel string arrays (files, titles,
         * descriptions, track types). No network.
         */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            // The finally block clears the flag even when a resource lookup throws.
            building = true;
            try
            {
                String[] files = context.getResources().getStringArray(filesRes);
                String[] titles = context.getResources().getStringArray(titlesRes);
                String[] descriptions = context.getResources().getStringArray(descriptionsRes);
                String[] types = context.getResources().getStringArray(typesRes);
                // files drives the loop, so titles, descriptions and types must each be at least
                // as long as files.
                for (int i = 0; i < files.length; i++)
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            finally
            {
                building = false;
            }
            return this;
        }

        /**
         * Adds the entries in order, replacing each feed entry by the episodes of its RSS feed
         * (fetched over HTTP) and taking the channel's title, description, image, author and link.
         * A feed that cannot be fetched or parsed makes build() fail, so the manager reports
         * ERROR_EXPANDING and the screen keeps the list it shows. Runs on a worker thread and stops
         * once cancelled.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            expanding = true;
            try
            {
                // Cancellation is checked between entries. A feed being parsed also checks it on
                // every parser event.
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    // A feed entry's own title and description are not used. The channel values
                    // take their place.
                    if (type == AudioItem.TrackType.FEED)
                        addFeed(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            finally
            {
                expanding = false;
            }
            return this;
        }

        // Fetches and parses one feed; its episodes and channel data are kept only when it all
        // succeeds.
        private void addFeed(String feedUrl)
        {
            HttpURLConnection connection = null;
            try
            {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // These are 15 s connect and read timeouts, so a silent server fails the feed
                // instead of holding the worker thread.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                InputStream in = connection.getInputStream();
                try
                {
                    parseFeed(in);
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException | XmlPullParserException ex)
            {
                ex.printStackTrace();
                // failed is never reset, so any later build() on this builder returns null. Later
                // entries are still fetched and added.
                failed = true;
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
        }

        private void parseFeed(InputStream in) throws IOException, XmlPullParserException
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getName() returns local names. For example, itunes:author
            // and itunes:image match "author" and "image".
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);

            List<AudioItem> episodes = new ArrayList<AudioItem>();
            String channelTitle = null, channelDescription = null, channelImage = null, channelAuthor = null, channelLink = null;
            String episodeTitle = null, episodeDescription = null, episodeUrl = null;
            boolean inItem = false;
            boolean inImage = false;
            boolean hasChannel = false;

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                // A cancelled parse adds nothing and leaves failed unset. build() still returns
                // null because of the cancel.
                if (isCancelled())
                    return;
                if (event == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    // Depth 2 means a child of the root element. The root's own name is not
                    // checked.
                    if (parser.getDepth() == 2 && "channel".equals(name))
                    {
                        hasChannel = true;
                    }
                    else if ("item".equals(name))
                    {
                        inItem = true;
                        // The fields are reset per item so that an item missing a tag does not
                        // inherit the previous item's values.
                        episodeTitle = episodeDescription = episodeUrl = null;
                    }
                    else if (inItem)
                    {
                        if ("title".equals(name))
                            episodeTitle = parser.nextText();
                        else if ("description".equals(name))
                            episodeDescription = parser.nextText();
                        else if ("enclosure".equals(name))
                            episodeUrl = parser.getAttributeValue(null, "url");
                    }
                    else if (inImage)
                    {
                        if ("url".equals(name))
                            channelImage = parser.nextText();
                    }
                    else if (parser.getDepth() == 3)
                    {
                        // Direct children of rss/channel
                        if ("image".equals(name))
                            inImage = true;
                        else if ("title".equals(name))
                            channelTitle = parser.nextText();
                        else if ("description".equals(name))
                            channelDescription = parser.nextText();
                        else if ("link".equals(name))
                            channelLink = parser.nextText();
                        else if ("author".equals(name))
                            channelAuthor = parser.nextText();
                    }
                }
                else if (event == XmlPullParser.END_TAG)
                {
                    String name = parser.getName();
                    if (inItem && "item".equals(name))
                    {
                        inItem = false;
                        if (episodeUrl != null && episodeUrl.length() > 0)
                            episodes.add(new AudioItem(episodeUrl, episodeTitle, episodeDescription, AudioItem.TrackType.REMOTE_FILE));
                    }
                    else if (inImage && "image".equals(name))
                    {
                        inImage = false;
                    }
                }
                event = parser.next();
            }
            // A page that is not an RSS feed (e.g. an HTML page) fails like a broken feed
            if (!hasChannel)
                throw new XmlPullParserException("Not an RSS feed");

            // This runs only after the whole document has parsed, so a failing feed leaves the
            // builder unchanged. Channel values replace existing ones only when present, so with
            // several feeds the last feed's values win.
            items.addAll(episodes);
            if (channelTitle != null)
                title = channelTitle;
            if (channelDescription != null)
                description = channelDescription;
            if (channelImage != null)
                imageUrl = channelImage;
            if (channelAuthor != null)
                author = channelAuthor;
            if (channelLink != null)
                sourceUrl = channelLink;
        }

        /**
         * The playlist (id and asset folder = playlistKey, nothing selected), or null once
         * cancelled or when a feed failed.
         */
        public Playlist build()
        {
            if (isCancelled() || failed)
                return null;
            // The list is copied, so later addTracks calls on this builder do not change the built
            // playlist.
            Playlist playlist = new Playlist(playlistKey, new ArrayList<AudioItem>(items));
            playlist.assetFolder = playlistKey;
            playlist.title = title;
            playlist.activityClassName = activityClassName;
            playlist.repeatMode = repeatMode;
            playlist.playOrder = playOrder;
            playlist.sourceUrl = sourceUrl;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.author = author;
            // The order is shuffled here so that it exists before the first next().
            if (playOrder == PlayOrder.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /** True while fromResources runs. */
        public boolean isBuilding()
        {
            return building;
        }

        /** True while addTracks runs. */
        public boolean isExpanding()
        {
            return expanding;
        }

        /** Stops a running addTracks; build() then returns null. Safe from any thread. */
        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a private JSON file. The state may be set to
     * CANCELLED from another thread to stop a load.
     */
    public static class PlaylistLoader
    {
        public enum FileState
        {
            IDLE,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile FileState state = FileState.IDLE;
        /** When the file was saved, in epoch milliseconds. */
        public long savedTimeMillis;

        private Playlist playlist;

        /** A loader that reads with load(). */
        public PlaylistLoader()
        {
        }

        /** A loader that writes the playlist with save(). */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isLoading()
        {
            return state == FileState.LOADING;
        }

        public boolean isSaving()
        {
            return state == FileState.SAVING;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == FileState.FAILED;
        }

        /**
         * The loaded playlist, or the one given to be saved.
         */
        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        /**
         * Reads the playlist file. Throws FileNotFoundException when it is absent; returns early
         * when cancelled; bad content sets FAILED and throws an IOException.
         */
        public void load(Context context, String fileName) throws IOException
        {
            // A loader cancelled beforehand keeps CANCELLED and its current playlist.
            if (isCancelled())
                return;
            state = FileState.LOADING;
            String text;
            try
            {
                text = readAll(context, fileName);
            }
            catch (IOException ex)
            {
                // A cancel that arrived during the read keeps CANCELLED. A missing file is a
                // FileNotFoundException, so it also sets FAILED.
                if (!isCancelled())
                    state = FileState.FAILED;
                throw ex;
            }
            if (isCancelled())
                return;
            try
            {
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++)
                {
                    if (isCancelled())
                        return;
                    JSONObject track = tracks.getJSONObject(i);
                    // save() writes null fields through JSONObject.put, which removes the key.
                    // Absent keys therefore read back here as null.
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.parse(track.optString("type", null)));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), items);
                loaded.title = json.optString("title", null);
                loaded.sourceUrl = json.optString("sourceUrl", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.assetFolder = json.optString("assetFolder", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                // A missing key throws JSONException, and an unknown constant name throws
                // IllegalArgumentException. Both end as FAILED and an IOException.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                // The index is not checked against the track count. An out-of-range index reads as
                // no selection.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                savedTimeMillis = json.getLong("savedTimeMillis");
                // The playlist is replaced only after the whole file has parsed, so an error or a
                // cancel keeps the previous one.
                playlist = loaded;
            }
            catch (JSONException | IllegalArgumentException ex)
            {
                state = FileState.FAILED;
                throw new IOException("Bad playlist file " + fileName, ex);
            }
            state = FileState.DONE;
        }

        /**
         * Writes the playlist to a private file, stamping savedTimeMillis with the current time.
         */
        public void save(Context context, String fileName) throws IOException
        {
            // save() does not check for CANCELLED; it overwrites any earlier state.
            state = FileState.SAVING;
            try
            {
                savedTimeMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("sourceUrl", playlist.sourceUrl);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("assetFolder", playlist.assetFolder);
                json.put("activityClassName", playlist.activityClassName);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playOrder", playlist.playOrder.name());
                json.put("currentIndex", playlist.currentIndex);
                json.put("savedTimeMillis", savedTimeMillis);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // The token is written so that TrackType.parse in load() reads the type back.
                    track.put("type", item.trackType.token());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);

                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
            }
            catch (JSONException ex)
            {
                state = FileState.FAILED;
                throw new IOException("Could not write playlist file " + fileName, ex);
            }
            catch (IOException ex)
            {
                state = FileState.FAILED;
                throw ex;
            }
            state = FileState.DONE;
        }

        private String readAll(Context context, String fileName) throws IOException
        {
            InputStream in = context.openFileInput(fileName);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The bytes are collected in 8 KB chunks and decoded once at the end, so a
                // multi-byte UTF-8 character split across chunks stays intact.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
                return bytes.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }
    }
}
