/*
 * Backs each cache with an access-ordered LinkedHashMap, so a get counts as use and eviction
 * removes the longest-unused URL and deletes its file. Every setter creates a missing entry
 * through obtain, and that insert can evict another. A missing stored path falls back to a name
 * derived from the URL under the external AudioCache folder. write and read turn the map into
 * tab-separated lines and back, keeping LRU order.
 */
package com.ralrera.mohmad;

import android.os.Environment;

import com.ralrera.mohmad.CacheItem.CacheStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Audio URLs mapped to their entries, holding at most capacity entries: past it the least
 * recently used entry is dropped and its file deleted. The services read and change a map from
 * their worker threads too, so every access holds the map's lock.
 */
public class AudioCacheMap
{
    /**
     * Called only for an evicted entry whose file existed; success is the result of File.delete.
     * It runs while the map's lock is held, because eviction happens inside put.
     */
    public interface DeleteListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Holds no listeners. Its paths tell where a URL is downloaded to.
     */
    public static final AudioCacheMap defaultCache=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Read once into a local before use, so the null check and the call see the same listener even
     * if it is swapped meanwhile.
     */
    volatile AudioCacheController.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final LinkedHashMap<String,CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener=deleteListener;
        // The third argument true selects access order: get moves an entry to the most recent end,
        // so even lookups change the map and need the lock.
        items=new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
            {
                // With capacity 2, the third distinct put makes size 3, so the eldest entry is
                // removed and its file deleted.
                if(size()<=capacity) return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String key, CacheItem item)
    {
        // An entry without a stored path is taken to live at the path derived from its URL.
        String path=item.path!=null ? item.path : getDownloadPath(key);
        File file=new File(path);
        // A file that is already gone is skipped silently, and the listener is not told.
        if(!file.exists()) return;
        boolean success=file.delete();
        DeleteListener listener=deleteListener;
        if(listener!=null) listener.onFileDeleted(key, path, success);
    }

    /**
     * Callers hold the lock; a new entry is inserted at once, which can evict the eldest.
     */
    private CacheItem obtain(String url)
    {
        CacheItem item=items.get(url);
        if(item==null) {
            item=new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Puts the entries of other into this map, replacing those of the same URL.
     */
    public void merge(AudioCacheMap other)
    {
        ArrayList<Map.Entry<String,CacheItem>> entries;
        // The entries are copied under other's lock and that lock is released before this one is
        // taken, so the two locks are never held together. The same CacheItem objects are put
        // here, so both maps then share them.
        synchronized(other) {
            entries=new ArrayList<>(other.items.entrySet());
        }
        synchronized(this) {
            // Merged entries become the most recent in other's order, and any beyond capacity
            // evict this map's oldest entries along with their files.
            for(Map.Entry<String,CacheItem> entry : entries) items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url)
    {
        CacheItem item=items.get(url);
        // A missing URL yields CacheItem.empty() rather than null and inserts nothing.
        return item!=null ? item : CacheItem.empty();
    }

    public CacheStatus getStatus(String url)
    {
        // Goes through getItem, so asking for a status also marks the URL as recently used.
        return getItem(url).status;
    }

    public void setStatus(String url, CacheStatus status)
    {
        synchronized(this) {
            obtain(url).status=status;
        }
        // The listener is called after the lock is released, so it can call back into this map
        // without holding it.
        AudioCacheController.StatusListener listener=statusListener;
        if(listener!=null) listener.onStatusChanged(url, status);
    }

    public synchronized void setDownloaded(String url, boolean downloaded)
    {
        obtain(url).downloaded=downloaded;
    }

    /**
     * Records a file downloaded for url at path without telling the status listener: the updater
     * calls it for a cache file that is not the selected one.
     */
    synchronized void setDownloadedAt(String url, String path)
    {
        CacheItem item=obtain(url);
        item.path=path;
        item.downloaded=true;
        item.status=CacheStatus.DOWNLOADED;
    }

    public synchronized void setProgress(String url, int progress)
    {
        obtain(url).progress=progress;
    }

    public void setProgressStatus(String url, int progress, CacheStatus status)
    {
        // Progress and status are set under two separate lock holds, and only the status change
        // reaches the listener.
        setProgress(url, progress);
        setStatus(url, status);
    }

    public synchronized boolean isAvailable(String url)
    {
        CacheItem item=items.get(url);
        // True only for a stored entry flagged downloaded; a missing entry is never available.
        return item!=null && item.downloaded;
    }

    public synchronized String getCachedPath(String url)
    {
        CacheItem item=items.get(url);
        if(item!=null && item.path!=null) return item.path;
        return getDownloadPath(url);
    }

    /**
     * The cache folder plus a name made from the URL alone: its last path segment, made safe for
     * a file name, the hash of the whole URL and the segment's extension.
     */
    public String getDownloadPath(String url)
    {
        String name=url.replaceFirst("[?#].*$", "");
        name=name.substring(name.lastIndexOf('/')+1);
        String extension="";
        int dot=name.lastIndexOf('.');
        // dot>0 leaves a name like ".ogg" with no extension; its dot then becomes "_" below. A URL
        // ending in "/" gives an empty name, so the file is "_" plus the hash.
        if(dot>0) {
            extension=name.substring(dot).replaceAll("[^A-Za-z0-9.]", "_");
            name=name.substring(0, dot);
        }
        name=name.replaceAll("[^A-Za-z0-9_-]", "_");
        // The cap applies to the base name only; the hash and the extension are added after it.
        if(name.length()>64) name=name.substring(0, 64);
        return getDirectory()+File.separator+name+"_"+Integer.toHexString(url.hashCode())+extension;
    }

    public String getTempPath(String url)
    {
        return getDownloadPath(url)+".part";
    }

    public synchronized void setTempPath(String url, String tempPath)
    {
        obtain(url).tempPath=tempPath;
    }

    public String getDirectory()
    {
        // Only the path is built here; the folder is not created.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * The cache file format: one line per entry, least recently used first, holding the URL, the
     * path (empty for the download path), downloaded and the status, separated by tabs.
     */
    synchronized void write(Writer writer) throws IOException
    {
        for(Map.Entry<String,CacheItem> entry : items.entrySet()) {
            CacheItem item=entry.getValue();
            // A null path is written as an empty field, which read turns back into null.
            writer.write(entry.getKey()+"\t"+(item.path!=null ? item.path : "")+"\t"+item.downloaded+"\t"+item.status.name()+"\n");
        }
    }

    synchronized void read(BufferedReader reader) throws IOException
    {
        String line;
        while((line=reader.readLine())!=null) {
            // The limit -1 keeps empty fields, so a well-formed line always splits into exactly
            // four fields even with an empty path.
            String[] fields=line.split("\t", -1);
            if(fields.length!=4) throw new IOException("Malformed cache line: "+line);
            CacheItem item=new CacheItem();
            if(fields[1].length()>0) item.path=fields[1];
            // Any text other than "true", ignoring case, reads as false.
            item.downloaded=Boolean.parseBoolean(fields[2]);
            // An unknown name throws IllegalArgumentException, which the loader and updater report
            // as an error.
            item.status=CacheStatus.valueOf(fields[3]);
            // Lines come least recent first, so putting them in file order rebuilds the same LRU
            // order.
            items.put(fields[0], item);
        }
    }
}
