/*
 * Exercises AudioCacheMap under Robolectric. One test fills a map of capacity two, then checks
 * that adding a third key evicts the entry used longest ago. The eviction is expected to fire the
 * delete callback and remove that entry's file. The other test checks that merge lets the other
 * map's entries replace same-keyed ones while keeping the rest.
 */
package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void itemUsedLongestAgoIsDroppedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback records each deleted key together with its third argument. With a capacity
        // of 2, the third key added below must push one entry out.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"http://host/a/1.mp3", "http://host/b/1.mp3"}) {
            String path = map.createPath(key);
            assertTrue(new File(path).createNewFile());
            map.setPath(key, path);
            map.setItemFlag(key, true);
        }
        assertNotEquals(map.getItemPath("http://host/a/1.mp3"), map.getItemPath("http://host/b/1.mp3"));
        String oldest = map.getItemPath("http://host/a/1.mp3");
        // The last access goes to b, so a becomes the key used longest ago and is the one expected
        // to be evicted.
        map.getItem("http://host/b/1.mp3");

        map.setStatus("http://host/c/1.mp3", CacheItem.DownloadStatus.QUEUED);

        assertEquals("[http://host/a/1.mp3 true]", deleted.toString());
        assertFalse(new File(oldest).exists());
        assertFalse(map.hasItem("http://host/a/1.mp3"));
        assertTrue(map.isCached("http://host/b/1.mp3"));
    }

    @Test
    public void mergedItemsOfTheOtherMapWin() {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setStatus("kept", CacheItem.DownloadStatus.DOWNLOADED);
        loaded.setStatus("shared", CacheItem.DownloadStatus.READY);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setStatus("shared", CacheItem.DownloadStatus.DOWNLOADING);

        // After the merge, "shared" is expected to take newer's DOWNLOADING status, while "kept",
        // which only the loaded map has, stays DOWNLOADED.
        loaded.merge(newer);

        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, loaded.getItem("kept").status);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADING, loaded.getItem("shared").status);
    }
}
