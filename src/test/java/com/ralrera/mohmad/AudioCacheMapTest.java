/*
 * Tests AudioCacheMap's least-recently-used eviction and how it forms download paths.
 */
package com.ralrera.mohmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    @Test
    public void dropsTheLeastRecentlyUsedEntryPastCapacityAndDeletesItsFile() throws Exception
    {
        final List<String> deleted=new ArrayList<>();
        // Capacity is 2, and the listener records each eviction as key, path and success flag.
        AudioCacheMap cache=new AudioCacheMap(2, (key, path, success) -> deleted.add(key+" "+path+" "+success));
        String a="http://h/a.mp3", b="http://h/b.mp3";
        File file=new File(cache.getDownloadPath(a));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setDownloaded(a, true);
        cache.setDownloaded(b, true);
        // Reading a makes b the least recently used entry, so adding c evicts b, not a.
        cache.isAvailable(a);
        cache.setDownloaded("http://h/c.mp3", true);
        assertTrue(cache.contains(a));
        assertFalse(cache.contains(b));
        // The listener was not called when b was evicted, and b had no file on disk.
        assertTrue(deleted.isEmpty());
        // a is now the oldest entry, so adding d evicts it, deletes its file and reports success
        // as true.
        cache.setDownloaded("http://h/d.mp3", true);
        assertFalse(cache.contains(a));
        assertFalse(file.exists());
        assertEquals("[" + a + " " + file.getPath() + " true]", deleted.toString());
    }

    @Test
    public void downloadPathIsMadeFromTheUrlAlone()
    {
        String url="http://h/x/song.mp3?id=1";
        // A map with a different capacity gives the same path as defaultCache, so the path depends
        // only on the URL. The query string does not end up in the .mp3 extension.
        String path=new AudioCacheMap(1, null).getDownloadPath(url);
        assertEquals(path, AudioCacheMap.defaultCache.getDownloadPath(url));
        assertEquals(AudioCacheMap.defaultCache.getDirectory(), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        // The same file name under another directory gives a different path, so the whole URL
        // counts.
        assertNotEquals(path, AudioCacheMap.defaultCache.getDownloadPath("http://h/y/song.mp3?id=1"));
    }
}
