/*
 * Serialises one registered map to the private file of the same name on a worker thread, after
 * entering the foreground with the notification that AudioCacheUpdater also uses. save holds the
 * map's lock from opening the file to closing it, so setters wait until the write ends, and the
 * updater calls it directly as well.
 */
package com.ralrera.mohmad;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Differs from AudioCacheUpdater's id, so the two services keep separate foreground
     * notifications.
     */
    private static final int NOTIFICATION_ID=0x5a7e;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each command goes into the foreground first.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Done before super, which only queues the intent for the worker thread, so the foreground
        // call is not delayed by queued work.
        showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Puts a service started with startForegroundService into the foreground with a notification
     * of its own.
     */
    static void showForegroundNotification(Service service, int id)
    {
        // Builds on the "audio_cache" channel id.
        Notification notification=new NotificationCompat.Builder(service, "audio_cache")
            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
        service.startForeground(id, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String key=intent.getStringExtra("com.example.player.extra.FILENAME");
        // null when no map is registered under this name; the result is then ERROR and no file is
        // written.
        AudioCacheMap cache=AudioCacheService.getCache(key);
        String action="com.example.player.AudioCacheSaver.broadcast.ERROR";
        if(cache!=null) {
            try {
                save(this, key, cache);
                action="com.example.player.AudioCacheSaver.broadcast.SAVED";
            } catch(IOException ignore) {
            }
        }
        Intent result=new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.player.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Holds the map's lock for the whole write, so two writers of one map never mix their lines.
     */
    static void save(Context context, String key, AudioCacheMap cache) throws IOException
    {
        synchronized(cache) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            Writer writer=new OutputStreamWriter(context.openFileOutput(key, Context.MODE_PRIVATE), "UTF-8");
            try {
                cache.write(writer);
            } finally {
                // Closing in finally also flushes the writer's buffered lines.
                writer.close();
            }
        }
    }
}
