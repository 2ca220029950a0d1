/*
 * Declares what a bound client can ask of the audio cache: setters for an entry's progress, status
 * and downloaded flag, download, cancel and delete requests by URL, lookups of an entry, its
 * availability and its cached or download path, and loading or selecting a cache file by name.
 * StatusListener receives each status change with the URL it belongs to.
 */
package com.ralrera.mohmad;

import android.app.PendingIntent;

import com.ralrera.mohmad.CacheItem.CacheStatus;

/**
 * What a client bound to AudioCacheService (through its LocalBinder) may ask of the cache.
 */
public interface AudioCacheController
{
    interface StatusListener
    {
        void onStatusChanged(String url, CacheStatus status);
    }

    void setCacheProgress(String key, int progress);

    void setCacheProgressStatus(String key, int progress, CacheStatus status);

    void setItemStatus(String key, CacheStatus status);

    void setItemDownloaded(String key, boolean downloaded);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String url);

    String getCacheDirectory();

    void cancelDownload(String url);

    boolean deleteCache(String url);

    CacheItem getItem(String url);

    boolean isCached(String url);

    boolean isAvailable(String url);

    String getCachedPath(String url);

    String getDownloadPath(String url);

    void loadCache(String cacheFileName);

    void selectFile(String fileName);
}
