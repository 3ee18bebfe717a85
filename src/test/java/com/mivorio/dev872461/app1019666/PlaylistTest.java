/*
 * Exercises Playlist on its own, with no screen: building through Playlist.Builder with feed
 * expansion against the media server, saving and loading through PlaylistLoader, identity and
 * lookup, and moving the current index with next and previous under each repeat mode and under
 * shuffle. The expand helper passes one array as files, titles and descriptions, so only the types
 * differ between its calls. describe turns every field a playlist file keeps into one string, so a
 * save and load round trip is checked with a single equality.
 */
package com.mivorio.dev872461.app1019666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The rules the playlist jobs rest on: feed parsing, the playlist file, identity and the walk through the tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Base URL of the server's media folder; feed and episode URIs in the assertions are built on
     * it.
     */
    private static final String MEDIA = AppHost.SERVER + "/media/";
    /**
     * Used both as the playlist id and as its asset folder, as the first test asserts.
     */
    private static final String KEY = "Audio579705/playlist_1";

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server()
    {
        // The feed tests fetch from this server.
        AppHost.server();
    }

    /** A list built as the manager expands one: the entries with their types, each feed fetched. */
    private static Playlist expand(String[] files, String... types)
    {
        // The files array also serves as titles and descriptions; build returns null when a feed
        // entry cannot be expanded, as a test below asserts.
        return new Playlist.Builder(KEY, "Base").addTracks(files, files, files, types).build();
    }

    private static List<String> uris(Playlist playlist)
    {
        List<String> uris = new ArrayList<>();
        // Reads URIs by index from 0 to size, so the order of the list is checked too.
        for (int i = 0; i < playlist.size(); i++)
            uris.add(playlist.getItemUri(i));
        return uris;
    }

    /** Everything a playlist file must keep, as one line. */
    private static String describe(Playlist p)
    {
        // Fields are joined with | and each track gets its own line; a null prints as the text
        // null, so a null that loads back as empty text shows up as a difference.
        StringBuilder text = new StringBuilder(p.id + "|" + p.title + "|" + p.sourceUrl + "|" + p.imageUrl + "|" + p.description
                + "|" + p.author + "|" + p.assetFolder + "|" + p.activityClassName + "|" + p.repeatMode + "|" + p.playOrder
                + "|" + p.getCurrentIndex());
        for (int i = 0; i < p.size(); i++)
        {
            AudioItem item = p.getItem(i);
            text.append("\n").append(item.uri).append("|").append(item.title).append("|").append(item.description).append("|")
                    .append(item.trackType).append("|").append(item.artist).append("|").append(item.album).append("|").append(item.year);
        }
        return text.toString();
    }

    @Test
    public void feedEntryBecomesItsEpisodesAndGivesTheChannelData()
    {
        // The feed entry in the middle is replaced by its two episodes, so three entries give four
        // tracks.
        Playlist playlist = expand(new String[] {"tone_c.wav", MEDIA + "podcast579705.xml", MEDIA + "remote_tone_2.wav"}, "asset", "feed", "file");

        assertEquals(List.of("tone_c.wav", MEDIA + "episode_579705_1.wav", MEDIA + "episode_579705_2.wav", MEDIA + "remote_tone_2.wav"),
                uris(playlist));
        AudioItem episode = playlist.getItem(2);
        // An episode takes its title and description from the feed item and gets the REMOTE_FILE
        // type.
        assertEquals("Episode 2|The second tone of the week.|REMOTE_FILE", episode.title + "|" + episode.description + "|" + episode.trackType);
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).trackType);
        // The channel's title, description, image and author become the playlist's, and sourceUrl
        // is the feed's URL.
        assertEquals("Morning Tones Podcast|Short test tones, one per episode.|" + MEDIA + "cover579705.png|Tone Studio|" + MEDIA + "podcast579705.xml",
                playlist.title + "|" + playlist.description + "|" + playlist.imageUrl + "|" + playlist.author + "|" + playlist.sourceUrl);
        // id and assetFolder both equal KEY, and the activity class is Audio579705's though only
        // KEY and Base were given to the builder.
        assertEquals(KEY + "|" + KEY + "|" + Audio579705.class.getName(), playlist.id + "|" + playlist.assetFolder + "|" + playlist.activityClassName);
    }

    @Test
    public void feedThatIsMissingOrNotAFeedFailsTheBuild()
    {
        // A missing URL, a wav and an HTML page given as the feed each make build return null
        // instead of a list that leaves that entry out.
        assertNull(expand(new String[] {"tone_c.wav", MEDIA + "missing.xml"}, "asset", "feed"));
        assertNull(expand(new String[] {"tone_c.wav", MEDIA + "remote_tone_1.wav"}, "asset", "feed"));
        assertNull(expand(new String[] {"tone_c.wav", MEDIA + "not_audio.html"}, "asset", "feed"));
    }

    @Test
    public void savedListLoadsAsTheSameList() throws IOException
    {
        // Each field describe reads is set here, so a field the file fails to keep makes the two
        // descriptions differ.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.playlistKey = KEY;
        builder.activityClassName = Audio579705.class.getName();
        builder.title = "Morning";
        builder.sourceUrl = "http://example.com/feed";
        builder.imageUrl = "http://example.com/cover.png";
        builder.description = "Tones";
        builder.author = "Studio";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.playOrder = Playlist.PlayOrder.SHUFFLE;
        Playlist saved = builder.fromResources(context, R.array.Audio579705_track_files, R.array.Audio579705_track_titles,
                R.array.Audio579705_track_descriptions, R.array.Audio579705_track_types).build();
        // Index 2 is set so the loaded list must also keep its current track.
        saved.setCurrentIndex(2);
        saved.getItem(0).artist = "Artist";
        // An empty album and a null description print differently in describe, so the file must
        // keep empty and null apart.
        saved.getItem(0).album = "";
        saved.getItem(0).year = "2020";
        // Taken before the save so the loader's savedTimeMillis can be bounded from both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "Audio579705_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio579705_playlist.json");
        Playlist loaded = loader.getPlaylist(context);

        assertEquals(describe(saved), describe(loaded));
        assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameTracks(saved));
        assertTrue(loader.savedTimeMillis >= before && loader.savedTimeMillis <= System.currentTimeMillis());
    }

    @Test
    public void missingFileIsNotFoundAndABadFileFails() throws IOException
    {
        // With no file yet, load throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistLoader().load(context, "Audio579705_playlist.json"));

        try (OutputStream out = context.openFileOutput("Audio579705_playlist.json", Context.MODE_PRIVATE))
        {
            // JSON cut off after its first key, so parsing fails.
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A broken file throws a plain IOException, not FileNotFoundException, and leaves the
        // loader marked failed.
        IOException error = assertThrows(IOException.class, () -> loader.load(context, "Audio579705_playlist.json"));
        assertFalse(error instanceof FileNotFoundException);
        assertTrue(loader.isFailed());
    }

    @Test
    public void rebuiltListIsTheSameListAndFindsItsTracks()
    {
        Playlist playlist = expand(new String[] {"a.wav", "b.wav"}, "asset", "asset");
        Playlist rebuilt = expand(new String[] {"a.wav", "b.wav"}, "asset", "asset");
        Playlist other = new Playlist.Builder("Audio579739/playlist_2", "Base").build();

        // Two lists built with the same key and tracks count as the same playlist; one with
        // another key does not, nor does null.
        assertTrue(playlist.isSamePlaylist(rebuilt));
        assertFalse(playlist.isSamePlaylist(other) || playlist.isSamePlaylist(null));
        // indexOf locates an item taken from the other list at index 1; a URI not in the list
        // gives -1.
        assertEquals(1, playlist.indexOf(rebuilt.getItem(1)));
        assertEquals(-1, playlist.indexOfUri("c.wav"));
        // Indexes below 0 or at size give null, and a freshly built list has no current item.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(2));
        assertNull(playlist.getCurrentItem());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode()
    {
        // Three tracks and no current track yet, with the repeat mode the builder sets.
        Playlist playlist = expand(new String[] {"a.wav", "b.wav", "c.wav"}, "asset", "asset", "asset");

        // With no current track previous fails, and a manual next moves to the first track, index
        // 0.
        assertFalse(playlist.previous());
        assertTrue(playlist.next(Playlist.AdvanceCause.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last track a track end does not wrap in this mode, and the index stays at 2.
        assertFalse(playlist.next(Playlist.AdvanceCause.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the same track when it ends, yet previous and a manual next still
        // move: 2 to 1 and back to 2.
        assertTrue(playlist.next(Playlist.AdvanceCause.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceCause.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: 2 to 0 on a track end, then 0 back to 2 with previous.
        assertTrue(playlist.next(Playlist.AdvanceCause.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledListPlaysEachTrackOnceEachWay()
    {
        Playlist playlist = expand(new String[] {"a.wav", "b.wav", "c.wav", "d.wav", "e.wav"}, "asset", "asset", "asset", "asset", "asset");
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // shuffle is called after the play order is set, so next follows the shuffled order.
        playlist.shuffle();

        List<Integer> order = new ArrayList<>();
        // From no current track, next runs until it returns false; the five indexes must each
        // appear exactly once.
        while (playlist.next(Playlist.AdvanceCause.TRACK_ENDED))
            order.add(playlist.getCurrentIndex());
        assertEquals(new HashSet<>(List.of(0, 1, 2, 3, 4)), new HashSet<>(order));
        assertEquals(5, order.size());

        List<Integer> back = new ArrayList<>();
        // Walks back from the last track to the first, inserting at the front, so the result must
        // equal the forward order.
        do
            back.add(0, playlist.getCurrentIndex());
        while (playlist.previous());
        assertEquals(order, back);
    }
}
