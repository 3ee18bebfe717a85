/*
 * Checks the cache table on its own, without a running service. It covers how the table picks file
 * names for new downloads, how setting a state creates an entry and notifies a listener, how
 * another table's entries are merged in, and that a table written to a private file reads back
 * unchanged. Each test works on its own table built with the service's default size.
 */
package com.mivorio.dev872461.app1019666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of the cache table the cache jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    /**
     * Two uris whose paths end in the same file name, so a name taken by one must not be handed to
     * the other.
     */
    private static final String A = "http://localhost:8765/media/tone.wav";
    private static final String B = "http://localhost:8765/other/tone.wav";

    /**
     * A new table for each test, since JUnit makes a fresh instance of the class for every test
     * method.
     */
    private final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    @Test
    public void createFileNameNeverReusesAName() throws Exception
    {
        // The directory has to exist before the placeholder file below can be created in it.
        File directory = new File(map.getDirectory());
        directory.mkdirs();
        // With nothing on disk and nothing recorded, the uri's last path segment is used as it is.
        assertEquals("tone.wav", map.createFileName(A));
        new File(directory, "tone.wav").createNewFile();
        // A file of that name now exists on disk, so the table counts up to the first free suffix
        // and puts it before the extension: tone.wav becomes tone-1.wav.
        assertEquals("tone-1.wav", map.createFileName(A));
        // Recording tone-1.wav for A reserves that name as well, so B gets tone-2.wav although its
        // own name is tone.wav. A name is skipped if it is on disk or already held by an entry.
        map.setFileName(A, "tone-1.wav");
        assertEquals("tone-2.wav", map.createFileName(B));
    }

    @Test
    public void setStateMakesTheEntryAndReportsOnlyRealChanges()
    {
        List<String> reported = new ArrayList<String>();
        // Collects each status callback as "key status" text, so the list's size shows how many
        // changes were reported.
        map.statusListener = (key, status) -> reported.add(key + " " + status);
        // An unknown uri reads as the shared empty item, the same instance, and its path reads as
        // an empty string.
        assertSame(CacheItem.empty(), map.getItem(A));
        assertEquals("", map.getPath(A));
        map.setState(A, CacheItem.CacheState.QUEUED);
        // Setting the same state a second time is no change, so the listener is expected to have
        // fired once and not twice.
        map.setState(A, CacheItem.CacheState.QUEUED);
        assertTrue(map.containsItem(A));
        assertEquals(1, reported.size());
        assertEquals(A + " QUEUED", reported.get(0));
    }

    @Test
    public void mergeTakesInTheOtherMapsEntries()
    {
        // B exists only in this table, so the merge must keep it and its position of 700.
        map.setState(A, CacheItem.CacheState.QUEUED);
        map.setPosition(B, 700);
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setCached(A, true);
        other.setFileName(A, "tone.wav");
        other.setState(A, CacheItem.CacheState.DOWNLOADED);
        // A takes the other table's cached mark, file name and DOWNLOADED state in place of its
        // own QUEUED state.
        map.merge(other);
        assertTrue(map.isCached(A));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState(A));
        // The expected path is the directory string followed directly by the stored file name.
        assertEquals(map.getDirectory() + "tone.wav", map.getPath(A));
        assertEquals(700, map.getItem(B).position);
    }

    @Test
    public void savedMapLoadsBackTheSame() throws Exception
    {
        map.setCached(A, true);
        map.setFileName(A, "tone.wav");
        // A carries a cached file, a position and a PAUSED state, while B has only an ERROR state,
        // so both a full entry and a bare entry go through the save.
        map.setPositionAndState(A, 1500, CacheItem.CacheState.PAUSED);
        map.setState(B, CacheItem.CacheState.ERROR);
        AudioCacheSaver.write(RuntimeEnvironment.getApplication(), "audio_cache.dat", map);
        AudioCacheMap loaded = AudioCacheLoader.read(RuntimeEnvironment.getApplication(), "audio_cache.dat");
        CacheItem a = loaded.getItem(A);
        assertTrue(a.cached);
        assertEquals("tone.wav", a.fileName);
        assertEquals(CacheItem.CacheState.PAUSED, a.state);
        assertEquals(1500, a.position);
        // B was never marked cached, and the loaded copy must keep that default together with its
        // error state.
        assertFalse(loaded.isCached(B));
        assertEquals(CacheItem.CacheState.ERROR, loaded.getState(B));
    }
}
