/*
 * Plain mutable record of one cached download; its public fields are read and written directly.
 */
package com.ralrera.mohmad;

/**
 * One URL's entry in an AudioCacheMap. A null path means the file lies at the map's download
 * path for the URL.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    public String path;
    public String tempPath;
    public boolean downloaded;
    /**
     * A new entry, including one from empty(), starts READY with no path, not downloaded and
     * progress 0.
     */
    public CacheStatus status=CacheStatus.READY;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
