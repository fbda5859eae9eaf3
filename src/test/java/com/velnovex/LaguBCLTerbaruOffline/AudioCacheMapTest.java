/*
 * Drives AudioCacheMap directly through a 100 MB map. It covers name choice against both other
 * items and files on disk, a merge that keeps this map's own entries, and a write-then-read of the
 * private cache file.
 */
package com.velnovex.LaguBCLTerbaruOffline;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules of AudioCacheMap that the cache service rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final AudioCacheMap map = new AudioCacheMap(100, null);

    @Test
    public void createdFileNamesAreTakenByNoOtherItemOrFile() throws Exception {
        // Another uri already holds song.mp3, so the new uri's name gets the suffix -1.
        map.setFileName("http://a/song.mp3", "song.mp3");
        assertEquals("song-1.mp3", map.createFileName("http://b/song.mp3"));

        // A file on disk takes a name even when no item holds it: with song-1.mp3 created, the
        // next free name is song-2.mp3.
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getDirectory(), "song-1.mp3").createNewFile());
        assertEquals("song-2.mp3", map.createFileName("http://b/song.mp3"));
    }

    @Test
    public void mergeAddsOnlyTheEntriesThisMapLacks() {
        AudioCacheMap other = new AudioCacheMap(100, null);
        map.setSize("shared", 1);
        other.setSize("shared", 2);
        other.setSize("only-other", 3);

        map.merge(other);
        // The shared uri keeps this map's size 1, not the other's 2.
        assertEquals(1, map.getItem("shared").sizeMB);
        assertEquals(3, map.getItem("only-other").sizeMB);
    }

    @Test
    public void fileRoundTripKeepsEveryFieldAndTellsNoListener() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        map.setFileName("song", "song.mp3");
        map.setSizeAndStatus("song", 7, CacheItem.CacheStatus.DOWNLOADED);
        map.setCached("song", true);
        map.write(context, "round-trip");

        AudioCacheMap read = new AudioCacheMap(100, null);
        // read fills the items without going through setStatus, so this listener must never fire.
        read.statusListener = (uri, status) -> fail("reading changed a status");
        read.read(context, "round-trip");
        CacheItem item = read.getItem("song");
        assertEquals("song.mp3", item.fileName);
        assertEquals(7, item.sizeMB);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
    }
}
