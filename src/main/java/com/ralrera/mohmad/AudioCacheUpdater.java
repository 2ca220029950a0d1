/*
 * Applies one finished download to a cache file on a worker thread: it prefers the map registered
 * under the file name, so the live map changes, and otherwise reads a private copy from disk. It
 * then writes the file back and broadcasts the result, carrying the autoplay extras forward so the
 * receiver can start playback.
 */
package com.ralrera.mohmad;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download in a cache file that is not the selected one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map registered as AUDIO_CACHE_FILENAME (else the one read from that
 * file), saves the file and broadcasts SAVED or ERROR with KEY, PATH and the AUTOPLAY extras.
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Differs from AudioCacheSaver's id, so the two services keep separate foreground
     * notifications.
     */
    private static final int NOTIFICATION_ID=0x5a7f;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so each command goes into the foreground first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped with no broadcast at all.
        if(!"com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String fileName=intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key=intent.getStringExtra("com.example.player.extra.KEY");
        String path=intent.getStringExtra("com.example.player.extra.PATH");
        String action="com.example.player.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cache=AudioCacheService.getCache(fileName);
            // A map read here is saved but never registered; a missing file throws
            // FileNotFoundException and ends as ERROR.
            if(cache==null) cache=AudioCacheLoader.load(this, fileName);
            // The insert can evict the oldest entry of the map and delete its file.
            cache.setDownloadedAt(key, path);
            AudioCacheSaver.save(this, fileName, cache);
        } catch(IOException | IllegalArgumentException e) {
            action="com.example.player.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result=new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.player.extra.KEY", key);
        result.putExtra("com.example.player.extra.PATH", path);
        result.putExtra("com.example.player.extra.AUTOPLAY", intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent=intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
        // The PendingIntent is copied only when one was given, so a receiver can tell it is
        // absent.
        if(autoplayIntent!=null) result.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
