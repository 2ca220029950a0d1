/*
 * Service that takes download and cancel commands through startService and reports each download's
 * course as local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 * onStartCommand updates the shared active and cancelled sets on the main thread and queues every
 * command on one worker, so downloads run singly in arrival order. Every broadcast echoes the
 * request's identifying extras, so receivers can match it to what they asked for.
 */
package com.ralrera.mohmad;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other on a worker thread, writing
 * through TO_PATH plus ".part". CANCEL acts at once on the main thread: it marks the URL, and
 * its download ends with CANCELLED before it starts or at its next read.
 */
public class FileDownloader extends Service
{
    /**
     * One thread: commands run in the order they arrive, never two at once.
     */
    private ExecutorService executor;
    private LocalBroadcastManager broadcastManager;
    /**
     * URLs asked for and not finished, and those of them a CANCEL reached. Both are guarded by
     * the lock of active.
     */
    private final Set<String> active=new HashSet<>();
    private final Set<String> cancelled=new HashSet<>();

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager=LocalBroadcastManager.getInstance(this);
        executor=Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy()
    {
        // Queued commands still finish; no new ones are taken.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // The URL to fetch, or for a CANCEL the URL to cancel.
        final String url=intent.getStringExtra("com.example.player.extra.FROM_URI");
        final boolean cancel="com.example.player.FileDownloader.action.CANCEL".equals(intent.getAction());
        // A cancel marks the URL only while it is active, so cancelling a URL never requested or
        // already finished does nothing; a URL asked for twice is one entry in the set.
        synchronized(active) {
            if(!cancel) active.add(url);
            else if(active.contains(url)) cancelled.add(url);
        }
        // Every command passes through the queue, so stopSelf(startId) runs after all that came
        // before it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A CANCEL's own task only calls stopSelf.
                if(!cancel) download(intent, url);
                // stopSelf(startId) stops the service only when startId is the latest start, so
                // the service lives until the last queued command is done.
                stopSelf(startId);
            }
        });
        // The system does not recreate the service to redeliver commands after its process is
        // killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Read under the lock the main thread writes with, so the worker sees a cancel at its next
     * check.
     */
    private boolean isCancelled(String url)
    {
        synchronized(active) {
            return cancelled.contains(url);
        }
    }

    private void download(Intent request, String url)
    {
        String path=request.getStringExtra("com.example.player.extra.TO_PATH");
        File file=new File(path);
        File temp=new File(path+".part");
        HttpURLConnection connection=null;
        InputStream in=null;
        OutputStream out=null;
        try {
            // A cancel that came while the request waited in the queue ends it before any
            // connection is made.
            if(isCancelled(url)) {
                broadcastManager.sendBroadcast(result("com.example.player.FileDownloader.broadcast.CANCELLED", request));
                return;
            }
            // An existing file counts as done without connecting, unless OVERWRITE is true.
            if(file.exists() && !request.getBooleanExtra("com.example.player.extra.OVERWRITE", false)) {
                broadcastManager.sendBroadcast(result("com.example.player.FileDownloader.broadcast.DOWNLOADED", request));
                return;
            }
            broadcastManager.sendBroadcast(result("com.example.player.FileDownloader.broadcast.DOWNLOADING", request));
            connection=(HttpURLConnection)new URL(url).openConnection();
            String accept=request.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
            if(accept!=null) connection.setRequestProperty("Accept", accept);
            int code=connection.getResponseCode();
            // Any non-2xx status is an error: 206 passes (206/100 is 2), while 304 or 404 fail
            // with a message such as "HTTP 404 Not Found".
            if(code/100!=2) {
                error(request, "HTTP "+code+" "+connection.getResponseMessage());
                return;
            }
            String type=connection.getContentType();
            ArrayList<String> unacceptable=request.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
            if(type!=null && unacceptable!=null) {
                // Media type without parameters, lower-cased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so entries in the list must be lower case to match.
                String mime=type.split(";")[0].trim().toLowerCase(Locale.US);
                if(unacceptable.contains(mime)) {
                    error(request, "Unacceptable content type "+mime);
                    return;
                }
            }
            // -1 when the length is unknown, and then TOTAL_BYTES is left out.
            long total=connection.getContentLength();
            in=connection.getInputStream();
            out=new FileOutputStream(temp);
            byte[] buffer=new byte[8192];
            long done=0;
            long lastProgress=0;
            int count;
            // A cancel is noticed after a read returns, and that chunk is not written.
            while((count=in.read(buffer))!=-1 && !isCancelled(url)) {
                out.write(buffer, 0, count);
                done+=count;
                long now=SystemClock.uptimeMillis();
                // At most one PROGRESS per 250 ms; lastProgress starting at 0 lets the first chunk
                // report at once.
                if(now-lastProgress>=250) {
                    lastProgress=now;
                    Intent progress=result("com.example.player.FileDownloader.broadcast.PROGRESS", request);
                    progress.putExtra("com.example.player.extra.PROGRESS_BYTES", done);
                    if(total>=0) progress.putExtra("com.example.player.extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            // Closed before the rename so the file is complete; nulling it keeps finally from
            // closing it twice.
            out.close();
            out=null;
            // Checked again because the loop also ends on a cancel; the partial file is removed.
            if(isCancelled(url)) {
                temp.delete();
                broadcastManager.sendBroadcast(result("com.example.player.FileDownloader.broadcast.CANCELLED", request));
                return;
            }
            // The final name appears only for a complete download, and a failed rename leaves no
            // .part behind.
            if(!temp.renameTo(file)) {
                temp.delete();
                error(request, "Unable to write "+path);
                return;
            }
            broadcastManager.sendBroadcast(result("com.example.player.FileDownloader.broadcast.DOWNLOADED", request));
        } catch(IOException e) {
            temp.delete();
            error(request, e.toString());
        } finally {
            close(out);
            close(in);
            if(connection!=null) connection.disconnect();
            // Clearing both marks lets the same URL be requested again later without an old cancel
            // stopping it.
            synchronized(active) {
                active.remove(url);
                cancelled.remove(url);
            }
        }
    }

    private static void close(Closeable closeable)
    {
        // Close failures are ignored, since the outcome has already been reported.
        if(closeable==null) return;
        try {
            closeable.close();
        } catch(IOException ignore) {
        }
    }

    /**
     * A broadcast carrying the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
     * AUTOPLAY_INTENT.
     */
    private Intent result(String action, Intent request)
    {
        Intent intent=new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", request.getStringExtra("com.example.player.extra.FROM_URI"));
        intent.putExtra("com.example.player.extra.TO_PATH", request.getStringExtra("com.example.player.extra.TO_PATH"));
        intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME"));
        // AUTOPLAY defaults to false, and AUTOPLAY_INTENT is copied only when the request has one.
        intent.putExtra("com.example.player.extra.AUTOPLAY", request.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent=request.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
        if(autoplayIntent!=null) intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    /**
     * ERROR carries the message, such as an HTTP status line or an exception's toString.
     */
    private void error(Intent request, String message)
    {
        Intent intent=result("com.example.player.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
