/*
 * Runs an Android service that keeps an in-memory audio cache map keyed by URL, and drives
 * separate downloader, saver, loader and updater services through intents. Their results come back
 * as local broadcasts, which the inner receivers turn into item status changes, rebroadcasts under
 * the AudioCache actions and updates to a count of active downloads. While that count is above
 * zero the service stays in the foreground with one progress notification, and when it falls to
 * zero the map is saved if changed and the notification is removed. Maps are shared with the other
 * services through a static registry keyed by cache file name, so a map is registered before a
 * saver is started and is looked up again when a loader reports LOADED. Switching files saves the
 * current map under its old name before selecting or loading the next.
 */
package com.ralrera.mohmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ralrera.mohmad.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Static, so it outlives any one service instance: maps stay reachable by file name after
     * onDestroy, with their listeners cleared there. It is created lazily on the first
     * registerCache, so readers must allow for null.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;
    LocalBroadcastManager broadcastManager;
    private AudioCacheController.StatusListener statusListener;
    /**
     * URLs whose terminal download broadcast is still expected. Set to null again once the last
     * entry is removed, which is why every reader goes through isPending or checks for null.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Key of the save in flight, or "" when none. startSaver refuses a second save of the same key
     * while it is set, and the saver receiver ignores broadcasts for any other key.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Key of the direct load in flight, or "" when none. startLoader uses it to drop duplicate
     * requests; merge loads from loadCache never set it.
     */
    private String loadingFileName;
    /**
     * Wall-clock stamps compared by hasUnsavedChanges: lastChangeTime moves on every status change
     * or merge, lastSaveTime only on a SAVED broadcast for the key being saved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Name of the file the cache field belongs to; "" until the first selectFile. It is attached
     * to each download as AUDIO_CACHE_FILENAME so the receivers can tell whether a broadcast
     * belongs to the current map.
     */
    private String currentKey="";
    /**
     * Once a save finishes, is cancelled or fails, a non-empty value here gets a loader started
     * for it; startLoader and the LOADED branch clear it when that key loads.
     */
    private String pendingKey="";
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads that raised the foreground notification. Every terminal broadcast for a
     * pending URL lowers it, it is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloads;

    /**
     * Size argument passed to every AudioCacheMap this service constructs.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }


    /**
     * Counts the download before entering the foreground. The fixed notification id means repeated
     * calls replace the one notification instead of adding more.
     */
    private void startForegroundWith(Notification notification){
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * Null or empty keys are ignored, and a null map removes the entry. A put replaces any map
     * already held under that key.
     */
    public static void registerCache(String key,AudioCacheMap cache)
    {
        if(key==null || key.length()==0) return;
        if(cacheRegistry==null) cacheRegistry=new ConcurrentHashMap<>();
        if(cache!=null) cacheRegistry.put(key,cache);
        else cacheRegistry.remove(key);
    }

    /**
     * Returns null for an empty key or before anything has been registered.
     */
    public static AudioCacheMap getCache(String key)
    {
        if(key==null || key.length()==0) return null;
        if(cacheRegistry==null) return null;
        return cacheRegistry.get(key);
    }

    /**
     * Stores "notfound_<key>" = true in the private "AudioCacheService" preferences; apply writes
     * asynchronously. loadCache checks this flag and no longer requests that file, and nothing in
     * this class sets it back to false.
     */
    private static void markNotFound(Context context, String key) {
        if(key==null || key.length()==0) return;
        SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if(sharedPrefs==null) return;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        if(editor==null) return;
        editor.putBoolean("notfound_"+key, true);
        editor.apply();
    }

    /**
     * The intent carries only the file name, so the map is registered under that name first, where
     * getCache can reach it. savingFileName is set before the service starts, so a second request
     * for the same key is dropped until the saver reports SAVED, CANCELLED or ERROR.
     */
    private void startSaver(String key, AudioCacheMap cache)
    {
        if(key==null || key.length()==0) return;
        if(cache==null) return;
        if(key.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(key,cache);
        intent.putExtra("com.example.player.extra.FILENAME", key);
        savingFileName=key;
        ContextCompat.startForegroundService(this,intent);
    }

    /**
     * With no registered map for key, the current map (delete true) or a new empty one is
     * registered, and the loaded map is merged with it on LOADED. With a registered map, this
     * service's listeners are moved onto it, and when delete is true the entries of the outgoing
     * cache are merged into it.
     */
    private void selectCache(String key,boolean delete)
    {
        AudioCacheMap loadedCache=getCache(key);
        if(loadedCache==null) {
            // With delete false the outgoing map is replaced by an empty one; it survives only if
            // it was registered beforehand, as selectFile does. With delete true the same map
            // object is reused under the new key.
            if(!delete) cache=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheDeleteListener);
            cache.statusListener=cacheStatusListener;
            registerCache(key,cache);
            // The loader's LOADED broadcast for this key comes back through selectCache(key,
            // true), which then finds whatever map is registered under the key.
            startLoader(key);
        } else {
            loadedCache.deleteListener=cacheDeleteListener;
            loadedCache.statusListener=cacheStatusListener;
            if(delete && cache!=null && loadedCache!=cache) loadedCache.merge(cache);
            cache=loadedCache;
        }
        // Set last, after the map is in place, so downloads started afterwards are tagged with the
        // new file name.
        currentKey=key;
    }

    /**
     * Saves under currentKey; while that is still "", startSaver returns without doing anything.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges()){
            startSaver(currentKey,cache);
        }

    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process hear this and the
     * other broadcasts below.
     */
    final void broadcastAlreadyInCache(String url, String path){
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI",url);
        intent.putExtra("com.example.player.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String url, String path){
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI",url);
        intent.putExtra("com.example.player.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every map this service creates or adopts; turns file deletions reported by the
     * map into DELETED or ERROR broadcasts. Field initializers run top to bottom, so it must stay
     * above the cache field, whose initializer passes it in.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if(success){
                broadcastDeleted(key,path);
            } else {
                broadcastErrorFor(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };
    /**
     * The active map. selectCache and the merge branch of LOADED replace it, and onDestroy sets it
     * to null, which is why the public methods check it for null.
     */
    private AudioCacheMap cache=new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheDeleteListener);

    /**
     * Example: a change stamped at 5000 and a save at 4000 gives true; both still 0 at start gives
     * false. A change and a save in the same millisecond count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates and download() change the same notification. The
     * "audio_cache" channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder==null){
            notificationBuilder=new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Unlike saveIfChanged, this saves whether or not anything changed.
     */
    private void saveCache(String key){
        startSaver(key,cache);
    }
    /**
     * Each status change stamps lastChangeTime, which is what makes hasUnsavedChanges true, then
     * sends STATUS_CHANGE with the enum name and forwards the change to the outside statusListener
     * when one is set.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheStatus status) {
            lastChangeTime=System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE",url);
            broadcastManager.sendBroadcast(intent);
            if(statusListener!=null) statusListener.onStatusChanged(url,status);
        }
    };

    /**
     * A set, so a URL added both by download() and by the DOWNLOADING broadcast is held once.
     */
    private void addPending(String url){
        if(pendingDownloads==null){
            pendingDownloads=new ArraySet<>();
        }
        pendingDownloads.add(url);
    }
    /**
     * Events tagged with another cache file are still applied when their URL is in the current
     * map. A DOWNLOADED event that is not tagged with the current file is also handed to the
     * updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key=intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent=false;
            // A null key, or a download started before any file was selected (tagged ""), counts
            // as current only while currentKey is still "".
            if(key!=null && key.equals(currentKey)) isCurrent=true;

            if("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
                // Only URLs that belong to the current map are marked pending here; the
                // active-download count is not raised on this path.
                if(url!=null && url.length()>0 && (isCurrent || cache.contains(url))) {
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    cache.setStatus(url, CacheStatus.DOWNLOADING);
                    addPending(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.player.extra.FROM_URI",url);
                    downloadingIntent.putExtra("com.example.player.extra.TO_PATH",path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url=intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(url!=null && url.length()>0 ) {
                    if(isCurrent || cache.contains(url)) {
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheStatus.DOWNLOADED);
                        // The play intent arrives with the downloader's broadcast; a cancelled
                        // PendingIntent just means no playback.
                        if(intent.getBooleanExtra("com.example.player.extra.AUTOPLAY",false)){
                            PendingIntent play=intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if(play!=null) {
                                try {
                                    play.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Worked out before the URL leaves the pending set, because after removal
                        // isPending would report false.
                        boolean hasDownloads=false;
                        if(isCurrent) hasDownloads=true;
                        else if(isPending(url)) hasDownloads=true;
                        if(pendingDownloads!=null){
                            pendingDownloads.remove(url);
                            if(pendingDownloads.isEmpty()) pendingDownloads=null;
                        }
                        broadcastDownloaded(url, path);
                        // The last download to finish saves the map if it changed and removes the
                        // foreground notification (true drops it from the shade).
                        if(hasDownloads){
                            activeDownloads--;
                            if(activeDownloads<=0){
                                activeDownloads=0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if(!isCurrent){
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // All three values must be non-empty, or the updater is not asked to
                        // record anything.
                        if(key!=null && !key.isEmpty() && url!=null && !url.isEmpty() && path!=null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra of the downloader broadcast, so AUTOPLAY and
                            // AUTOPLAY_INTENT go along with the request, then overrides the cache
                            // file, key and path.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", key);
                            updaterIntent.putExtra("com.example.player.extra.KEY", url);
                            updaterIntent.putExtra("com.example.player.extra.PATH", path);
                            // When the URL is also in the current map, both branches run: the
                            // current map is updated above and the other file is updated here. By
                            // the time the updater replies, the URL is no longer pending.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
                // Returning here ends onReceive; no later action can match a PROGRESS intent
                // anyway.
                if (url == null || url.length()==0) return;
                if(isCurrent || cache.contains(url)) {
                    long current = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    if (path == null) path = "";
                    // show only the file name
                    int sep = path.lastIndexOf('/');
                    if (sep < 0) sep = path.lastIndexOf('\\');
                    if (sep >= 0) path = path.substring(sep + 1);
                    // The long byte counts are narrowed to int for setProgress. Missing extras
                    // default to 0.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) current, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url=intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(url!=null && url.length()>0 ) {
                    if(isCurrent || cache.contains(url)) {
                        cache.setStatus(url, CacheStatus.CANCELLED);
                        // As with DOWNLOADED, the count is lowered only for downloads tagged with
                        // the current file or still pending.
                        if(isCurrent || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if(activeDownloads<=0){
                                activeDownloads=0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String url=intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(url!=null && url.length()>0 ) {
                    if(isCurrent || cache.contains(url)) {
                        cache.setStatus(url, CacheStatus.ERROR);
                        String error = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded with the URL. Otherwise broadcastError
                        // sends an ERROR with an empty FILE extra.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE",error);
                            errorIntent.putExtra("com.example.player.extra.FILE",url);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same pending and count bookkeeping as CANCELLED, after the status and
                        // error broadcasts.
                        if(isCurrent || isPending(url)) {
                            if(pendingDownloads!=null){
                                pendingDownloads.remove(url);
                                if(pendingDownloads.isEmpty()) pendingDownloads=null;
                            }
                            activeDownloads--;
                            if(activeDownloads<=0){
                                activeDownloads=0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    final void broadcastDeleted(String url,String path){
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI",url);
        intent.putExtra("com.example.player.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * FILE is set to "" rather than left out, so receivers reading it get an empty string and no
     * URL.
     */
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorFor(String url,String error){
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.player.extra.FILE",url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each branch ignores broadcasts whose key differs from savingFileName, then clears it so a
     * later save of the same key can start, and then starts any load that was waiting on the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(key==null || !key.equals(savingFileName)) return;
                // Only SAVED moves lastSaveTime. After CANCELLED or ERROR the changes stay
                // unsaved, so the next saveIfChanged tries again.
                lastSaveTime=System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.example.player.extra.FILENAME", key);
                broadcastManager.sendBroadcast(savedIntent);
                savingFileName="";
                if(pendingKey==null || pendingKey.length()==0) return;
                startLoader(pendingKey);
                pendingKey="";
                return;
            }
            if("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(key==null || !key.equals(savingFileName)) return;
                broadcastCancelled(key);
                savingFileName="";
                if(pendingKey==null || pendingKey.length()==0) return;
                startLoader(pendingKey);
                pendingKey="";
                return;
            }
            if("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(key==null || !key.equals(savingFileName)) return;
                broadcastError();
                savingFileName="";
                if(pendingKey==null || pendingKey.length()==0) return;
                startLoader(pendingKey);
                pendingKey="";
                return;
            }
        }
    }

    /**
     * LOADED has two paths. Merge loads from loadCache fold another file into the current map;
     * direct loads from startLoader adopt the loaded map for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(key==null || key.length()==0) return;
                boolean doMerge=intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",false);
                if(doMerge) {
                    // merge the loaded cache into the current one and delete its file
                    boolean merged=false;
                    // With null and empty keys already rejected above, only a key equal to
                    // currentKey skips the merge, so the current file is never merged into itself.
                    if(key==null || key.length()==0 || key.equals(currentKey)) {
                    } else {
                        AudioCacheMap loadedCache = getCache(key);
                        if (loadedCache == null) {
                        } else {
                            loadedCache.deleteListener = cacheDeleteListener;
                            loadedCache.statusListener = cacheStatusListener;
                            // The current entries are merged into the loaded map, which then
                            // becomes the current map and is registered under the current file
                            // name, so the next save writes the combined content there.
                            if (loadedCache != cache && cache != null) loadedCache.merge(cache);
                            cache = loadedCache;
                            registerCache(currentKey, cache);
                            // The merged source file sits in the app's private files directory
                            // under its key; its deletion runs asynchronously and the result is
                            // ignored.
                            File deleteFile = getFileStreamPath(key);
                            String deletePath = deleteFile.getAbsolutePath();
                            if (deleteFile.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                    }
                                });
                                task.execute(deletePath);
                            }
                            // Marking the key not found, and dropping its registry entry, stops
                            // loadCache from requesting this file again.
                            markNotFound(AudioCacheService.this,key);
                            if(key!=null && key.length()>0 && cacheRegistry!=null) {
                                cacheRegistry.remove(key);
                            }
                            merged=true;
                        }
                    }
                    if(merged) {
                        // Stamping a change makes the next saveIfChanged write the merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                    }
                } else if(!key.equals(currentKey)) {
                } else {
                    // delete true makes selectCache merge the current entries into the loaded map
                    // before adopting it.
                    selectCache(key, true);
                    if(key.equals(pendingKey)) pendingKey="";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(key);
                    loadingFileName = "";
                }
                return;
            }
            if("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Loader CANCELLED is honoured only for the load in flight; merge loads never set
                // loadingFileName, so theirs are ignored.
                if(key==null || !key.equals(loadingFileName)) return;
                broadcastCancelled(key);
                loadingFileName="";
                return;
            }
            if("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean doMerge=intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",false);
                // For a merge load, a missing file is only remembered so loadCache stops asking
                // for it. For a direct load the empty map that selectCache registered stays
                // current and an ERROR is broadcast.
                if(doMerge) {
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key == null || !key.equals(loadingFileName)) return;
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Errors from merge loads are dropped silently; only the direct load in flight
                // produces an ERROR broadcast.
                if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE",false)) return;
                if(key==null || !key.equals(loadingFileName)) return;
                broadcastError();
                loadingFileName="";
                return;
            }
        }
    }

    /**
     * Drops a repeat request while the same key is loading. loadingFileName is set before the
     * service starts, so it is already in place when the loader's broadcasts come back.
     */
    final void startLoader(String key) {
        if(key==null || key.length()==0) return;
        if(key.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.player.extra.FILENAME", key);
        loadingFileName=key;
        startService(intent);
        if(key.equals(pendingKey)) pendingKey="";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this instance for clients in the same process.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * The channel has to exist before any notification is posted on Android O and later. It is
     * created with low importance, no badge, lights or vibration, and hidden on the lock screen.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared AudioCacheMap.defaultCache is replaced with one owned by this
        // instance before the status listener is attached.
        if(cache==null || cache==AudioCacheMap.defaultCache) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), cacheDeleteListener);
        }
        cache.statusListener=cacheStatusListener;

        // Each receiver is registered once per instance; onDestroy unregisters it and sets the
        // field back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFileName="";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName="";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are removed first so no broadcast arrives during teardown. The final save runs
     * before cache is nulled because it needs the map, and listeners are detached from every
     * registered map so none of them calls back into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if(saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFileName="";
        }
        if(loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFileName="";
        }
        if(updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.deleteListener = null;
            cache.statusListener = null;
        }
        if (cacheRegistry != null) {
            for (AudioCacheMap map : cacheRegistry.values()) {
                map.deleteListener = null;
                map.statusListener = null;
            }
        }
        // After this, every public accessor returns its empty default and the setters do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM only keep the service started. SAVE_CACHE and LOAD_CACHE fall back to
     * currentKey when FILENAME is empty. START_NOT_STICKY means the system does not recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if(action.equals("com.example.player.AudioCache.action.START")) {
        } else if(action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.example.player.extra.FILENAME");
            if((key==null || key.length()==0) && currentKey!=null && currentKey.length()>0) key=currentKey;
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED",false);
            // Example: ONLY_IF_CHANGED true with both stamps still 0 saves nothing; without the
            // flag the map is saved regardless.
            if(!onlyIfChanged || hasUnsavedChanges()) saveCache(key);
        } else if(action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String key=intent.getStringExtra("com.example.player.extra.FILENAME");
            if((key==null || key.length()==0) && currentKey!=null && currentKey.length()>0) key=currentKey;
            // This is a direct load, so its LOADED result is applied only if this key is still
            // current when the broadcast arrives.
            startLoader(key);
        } else if(action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
        } else {
            if(action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                download(key,overwrite,autoplay,autoplayIntent);
                return Service.START_NOT_STICKY;
            }
            if(action.equals("com.example.player.AudioCache.action.DELETE")) {
                String url=intent.getStringExtra("com.example.player.extra.FROM_URI");
                deleteCache(url);
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * These setters delegate to the current map, and they do nothing after onDestroy has cleared
     * it.
     */
    @Override
    public final void setCacheProgress(String key, int progress) {
        if(cache!=null) cache.setProgress(key, progress);
    }

    @Override
    public final void setCacheProgressStatus(String key, int progress, CacheStatus status) {
        if(cache!=null) cache.setProgressStatus(key, progress, status);
    }

    @Override
    public final void setItemStatus(String key, CacheStatus status) {
        if(cache!=null) cache.setStatus(key, status);
    }

    @Override
    public final void setItemDownloaded(String key, boolean downloaded) {
        if(cache!=null) cache.setDownloaded(key, downloaded);
    }

    /**
     * Returns true for a URL already pending (no second download), or for a cached file that
     * exists on disk, which is set READY and reported as ALREADY_IN_CACHE. Returns false for a
     * missing URL, no map or no connectivity, and true once a download is started.
     */
    @Override
    public final boolean download(String url, boolean overwrite, boolean autoplay,PendingIntent autoplayIntent) {
        if(isPending(url)) return true;
        // The shared builder keeps the last progress text, so it is reset to "" here.
        final Notification notification = getNotificationBuilder().setContentText("").build();
        if(cache!=null && url!=null && url.length()>0) {
            if(!overwrite && cache.isAvailable(url)) {
                String path = cache.getCachedPath(url);
                File file=new File(path);
                // When the map calls the URL available but the file is gone, control falls through
                // and the URL is downloaded again.
                if(file.exists()) {
                    cache.setStatus(url, CacheStatus.READY);
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }
            if(!ConnectivityChecker.isConnected()) return false;
            // Goes into the foreground and raises activeDownloads only for a download that is
            // started, whose DOWNLOADED, CANCELLED or ERROR lowers the count again.
            startForegroundWith(notification);
            cache.setStatus(url, CacheStatus.QUEUED);
            File parentFile = new File(cache.getDirectory());
            // Makes sure the cache directory exists before the downloader writes there; the mkdirs
            // result is not checked.
            parentFile.mkdirs();
            String tempPath=cache.getTempPath(url);
            cache.setTempPath(url, tempPath);
            Intent intent=new Intent(this,FileDownloader.class);
            intent.putExtra("com.example.player.extra.FROM_URI",url);
            intent.putExtra("com.example.player.extra.TO_PATH",cache.getCachedPath(url));
            intent.putExtra("com.example.player.extra.ACCEPT_HEADER","audio/*");
            intent.putExtra("com.example.player.extra.AUTOPLAY",autoplay);
            // Tagging with currentKey lets the downloader receiver compute isCurrent, and lets a
            // finished download be recorded in this file by the updater even after a switch.
            intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",currentKey);
            intent.putExtra("com.example.player.extra.TIMESTAMP",System.currentTimeMillis());
            if(autoplayIntent!=null) intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT",autoplayIntent);
            // The downloader always gets OVERWRITE false; the overwrite argument only decides
            // whether the cached-copy check above is skipped.
            intent.putExtra("com.example.player.extra.OVERWRITE",false);
            ArrayList<String> unacceptable=new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);
            startService(intent);
            // Marked pending only after the service has been started; an earlier isPending call
            // returns true for this URL until a terminal broadcast arrives.
            addPending(url);
            return true;
        }
        return false;
    }

    /**
     * No overwrite and no autoplay.
     */
    @Override
    public final boolean downloadFile(String url) {
        return download(url,false,false,null);
    }

    @Override
    public final String getCacheDirectory() {
        if(cache!=null) return cache.getDirectory();
        return "";
    }

    @Override
    public final void cancelDownload(String url) {
        if(cache!=null && url!=null && url.length()>0) {
            CacheStatus status = cache.getStatus(url);
            // Only queued or running downloads are cancelled, and the status is left alone here.
            // The downloader's CANCELLED broadcast later sets it and lowers the active count.
            if(status==CacheStatus.QUEUED || status==CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", url);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME",currentKey);
                startService(intent);
            }
        }
    }

    final boolean isPending(String url){
        return pendingDownloads!=null && url!=null && pendingDownloads.contains(url);
    }

    /**
     * Returns false for no map, an empty URL or an item that isn't available. Otherwise it returns
     * true at once, even though the file deletion runs asynchronously and may fail.
     */
    @Override
    public final boolean deleteCache(final String url) {
        if(cache!=null && url!=null && url.length()>0) {
            if(!cache.isAvailable(url)) return false;
            final String path = cache.getCachedPath(url);
            if(path!=null && path.length()>0) {
                final File deleteFile = new File(path);
                if(deleteFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // The callback reads the cache field when it runs, so it updates
                            // whichever map is current by then. The item stays in the map, marked
                            // not downloaded and READY.
                            if(success) {
                                cache.setDownloaded(url, false);
                                cache.setStatus(url, CacheStatus.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorFor(url,getString(R.string.unable_to_delete_file,path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // With no file on disk the map is updated at once and no DELETED broadcast is
                    // sent.
                    cache.setDownloaded(url, false);
                    cache.setStatus(url, CacheStatus.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final CacheItem getItem(String url) {
        // After onDestroy, a fresh empty item is returned instead of null.
        if(cache!=null) return cache.getItem(url);
        else return CacheItem.empty();
    }
    @Override
    public final boolean isCached(String url) {
        // Known to the map, which differs from isAvailable below.
        if(cache!=null) return cache.contains(url);
        else return false;
    }

    @Override
    public final boolean isAvailable(String url) {
        if(cache!=null) return cache.isAvailable(url);
        else return false;
    }

    @Override
    public final String getCachedPath(String url) {
        if(cache!=null) return cache.getCachedPath(url);
        else return "";
    }

    @Override
    public final String getDownloadPath(String url) {
        if(cache!=null) return cache.getDownloadPath(url);
        else return "";
    }

    /**
     * Requests a merge load: the loader's LOADED broadcast with MERGE_AND_DELETE folds that file
     * into the current map and deletes it. Files once marked not found, and the current file
     * itself, are skipped. loadingFileName is not touched, so this does not block a direct load.
     */
    @Override
    public final void loadCache(String cacheFileName) {
        if(cacheFileName.length()<=0) return;
        boolean notFound=false;
        if(cacheFileName.length()>0) {
            SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                notFound = sharedPrefs.getBoolean("notfound_" + cacheFileName, false);
            }
        }
        if(notFound) return;
        if(cacheFileName.equals(currentKey)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.player.extra.FILENAME", cacheFileName);
        intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * The first selection (currentKey empty) keeps entries gathered before any file was chosen by
     * moving the current map under the new name. Later switches register the current map under its
     * old name and save it before selecting the new one with an empty or registered map. After
     * onDestroy, when cache is null, control goes straight to selectCache(fileName, false), which
     * creates a new map.
     */
    @Override
    public final void selectFile(String fileName) {
        if(fileName.length()<=0) return;
        if(cache!=null){
            if(fileName.equals(currentKey)) return;
            if(currentKey==null || currentKey.length()<=0) {
                selectCache(fileName, true);
                return;
            }
            registerCache(currentKey, cache);
            saveCache(currentKey);
        }
        selectCache(fileName, false);
    }

    /**
     * Answers from the updater for downloads recorded in another cache file. Only SAVED sends a
     * broadcast; all three actions lower the active count when the URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.example.player.extra.KEY");
                if(url==null) return;
                if(url.length()<=0) return;
                String path=intent.getStringExtra("com.example.player.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                // The play intent comes from the extras copied into the updater request by the
                // downloader receiver.
                if(autoplay){
                    PendingIntent play = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                    if(play!=null) {
                        try {
                            play.send();
                        } catch (PendingIntent.CanceledException ignore) {
                        }
                    }
                }
                // When the downloader receiver has already handled this URL against the current
                // map, it is no longer pending, and only the DOWNLOADED broadcast below is sent.
                if(isPending(url)) {
                    if(pendingDownloads!=null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(url,path);
                    activeDownloads--;
                    if(activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(url,path);
                }
                return;
            }

            if("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.player.extra.KEY");
                if(url==null) return;
                if(url.length()<=0) return;
                if(isPending(url)) {
                    if(pendingDownloads!=null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if(activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.player.extra.KEY");
                if(url==null) return;
                if(url.length()<=0) return;
                if(isPending(url)) {
                    if(pendingDownloads!=null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if(activeDownloads<=0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }
}
