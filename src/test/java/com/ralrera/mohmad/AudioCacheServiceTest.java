/*
 * Tests AudioCacheService through start commands with extras. Each test waits on local broadcasts
 * or item status, and the await helper acts as the system: it idles the main looper and starts
 * each service the code asked for. Every server response declares 2000 bytes and sends the first
 * 1000 at once. This lets a test catch a /slow download partway through. Broadcasts are recorded
 * as "ACTION name", where name is the URL or the cache file name.
 */
package com.ralrera.mohmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralrera.mohmad.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as Android would: started through a ServiceController, with every
 * service it starts in turn created once and handed its commands, against a loopback server.
 * "/slow..." sends half its body, then waits for release.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix shared by every extra key the service reads.
     */
    private static final String X="com.example.player.extra.";
    private final Application app=RuntimeEnvironment.getApplication();
    /**
     * Counted down only once. tearDown counts it down too, so no server thread is left blocked.
     */
    private final CountDownLatch release=new CountDownLatch(1);
    /**
     * One controller per service class, so a class started several times is created only once and
     * then receives each command.
     */
    private final Map<Class<?>,ServiceController<? extends Service>> started=new HashMap<>();
    /**
     * Kept in arrival order. Tests look entries up with contains, so repeated events do no harm.
     */
    private final List<String> events=new ArrayList<>();
    /**
     * Two threads, so a held /slow response does not stop another request from being served.
     */
    private final ExecutorService threads=Executors.newFixedThreadPool(2);
    private final BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name=intent.getStringExtra(X+"FROM_URI");
            // Cache-file events carry FILENAME instead of FROM_URI.
            if(name==null) name=intent.getStringExtra(X+"FILENAME");
            // Keeps only the last part of the action. For example, ...broadcast.DOWNLOADED with
            // URL u is recorded as "DOWNLOADED u".
            events.add(intent.getAction().replaceFirst(".*\\.", "")+" "+name);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which the base URL then reads back. The 4 is
        // the connection backlog.
        server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", exchange -> {
            String path=exchange.getRequestURI().getPath();
            // Only .html paths are labelled as HTML, which lets refusesAnHtmlResponse check that
            // such content is rejected.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares 2000 bytes, so a complete download is exactly 2000 bytes long, as the tests
            // check.
            exchange.sendResponseHeaders(200, 2000);
            OutputStream out=exchange.getResponseBody();
            out.write(new byte[1000]);
            // Flushing the first half lets the client receive data and reach DOWNLOADING before a
            // /slow response blocks.
            out.flush();
            try {
                // The five-second limit keeps a test that never releases from blocking this server
                // thread indefinitely.
                if(path.startsWith("/slow")) release.await(5, TimeUnit.SECONDS);
            } catch(InterruptedException ignore) {
            }
            out.write(new byte[1000]);
            exchange.close();
        });
        server.setExecutor(threads);
        server.start();
        base="http://127.0.0.1:"+server.getAddress().getPort()+"/";
        IntentFilter filter=new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these six broadcasts are recorded.
        for(String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) filter.addAction("com.example.player.AudioCache.broadcast."+a);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Every test starts with the service already created and started once.
        startService();
    }

    @After
    public void tearDown()
    {
        // Released first, so no handler thread is still waiting when the pool is shut down.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        threads.shutdownNow();
        controller.destroy();
        // Also destroys every service that await created on the code's behalf.
        for(ServiceController<? extends Service> c : started.values()) c.destroy();
    }

    private void startService()
    {
        // create runs onCreate only. START is then delivered through send, so it gets a start id
        // like every other command.
        controller=Robolectric.buildService(AudioCacheService.class, command("START")).create();
        service=controller.get();
        send(command("START"));
    }

    private static Intent command(String action)
    {
        return new Intent("com.example.player.AudioCache.action."+action);
    }

    private void send(Intent intent)
    {
        // Start ids only increase and are shared with the services started in await, so no two
        // commands get the same id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private AudioCacheController binder()
    {
        // The binder wraps the service itself, which is also used as its AudioCacheController.
        return ((LocalBinder<AudioCacheService>)service.onBind(command("START"))).getService();
    }

    /** Idles the main looper and starts what was started, until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception
    {
        // Ten-second limit. The failure message lists the events seen, which shows which one never
        // arrived.
        long end=System.currentTimeMillis()+10000;
        while(true) {
            // Idles first, so work posted from download threads runs before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Robolectric only records startService calls. Each one is handed here to its class's
            // controller, which is created on first use.
            while((next=shadowOf(app).getNextStartedService())!=null) {
                Class<? extends Service> type=Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> c=started.get(type);
                if(c==null) started.put(type, c=Robolectric.buildService(type, next).create());
                c.withIntent(next).startCommand(0, ++startId);
            }
            if(condition.getAsBoolean()) return;
            assertTrue("timed out; events "+events, System.currentTimeMillis()<end);
            // A short sleep gives the download and server threads time to run between polls.
            Thread.sleep(10);
        }
    }

    private void awaitEvent(String event) throws Exception
    {
        await(() -> events.contains(event));
    }

    private String download(String name, boolean wait) throws Exception
    {
        String url=base+name;
        send(command("DOWNLOAD").putExtra(X+"FROM_URI", url));
        // Without waiting, the caller chooses what to wait for, such as a second event that
        // arrives later.
        if(wait) awaitEvent("DOWNLOADED "+url);
        return url;
    }

    private boolean stopped()
    {
        // True once the service has left the foreground, which the tests expect after its last
        // download ends.
        return shadowOf(service).isForegroundStopped();
    }

    @Test
    public void downloadsEachUrlAndLeavesTheForegroundWithTheLast() throws Exception
    {
        String url=download("a.mp3", false);
        String slow=download("slow.mp3", false);
        // a.mp3 finishes while slow.mp3 is still held, and the service must stay in the foreground
        // until the last download ends.
        awaitEvent("DOWNLOADED "+url);
        assertFalse(stopped());
        release.countDown();
        awaitEvent("DOWNLOADED "+slow);
        assertTrue(stopped());
        for(String u : new String[]{url, slow}) {
            File file=new File(service.getCachedPath(u));
            // The full declared length, so both halves of each response were saved.
            assertEquals(2000, file.length());
            assertEquals(service.getCacheDirectory(), file.getParent());
            assertEquals(CacheStatus.DOWNLOADED, service.getItem(u).status);
        }
    }

    @Test
    public void answersAlreadyInCacheForAFetchedUrl() throws Exception
    {
        String url=download("a.mp3", true);
        // A second request for a URL already downloaded is answered with ALREADY_IN_CACHE instead
        // of a new download.
        download("a.mp3", false);
        awaitEvent("ALREADY_IN_CACHE "+url);
        download("b.mp3", true);
        // A real download after that cache hit still ends with the service out of the foreground.
        assertTrue(stopped());
    }

    @Test
    public void keepsAFileAlreadyAtItsDownloadPath() throws Exception
    {
        String url=base+"kept.mp3";
        File file=new File(service.getDownloadPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[3]);
        download("kept.mp3", true);
        // Three bytes, not 2000: a file already at the download path is kept, not fetched again,
        // and counts as available.
        assertEquals(3, file.length());
        assertTrue(service.isAvailable(url));
    }

    @Test
    public void refusesAnHtmlResponse() throws Exception
    {
        String url=download("page.html", false);
        // An HTML answer produces no DOWNLOADED event, so the test waits on the item's status
        // instead.
        await(() -> service.getItem(url).status==CacheStatus.ERROR);
        assertFalse(new File(service.getCachedPath(url)).exists());
        assertFalse(service.isAvailable(url));
        assertTrue(stopped());
    }

    @Test
    public void cancelsARunningDownload() throws Exception
    {
        String url=download("slow.mp3", false);
        // Cancels only once data is flowing, so it is the running download that gets stopped.
        await(() -> service.getItem(url).status==CacheStatus.DOWNLOADING);
        binder().cancelDownload(url);
        // Delivers any service start caused by the cancel before the server lets the response
        // finish.
        await(() -> shadowOf(app).peekNextStartedService()==null);
        release.countDown();
        await(() -> service.getItem(url).status==CacheStatus.CANCELLED);
        assertFalse(new File(service.getCachedPath(url)).exists());
        // Neither the final file nor the partial .part file may remain after a cancel.
        assertFalse(new File(service.getCachedPath(url)+".part").exists());
        assertTrue(stopped());
    }

    @Test
    public void deletesTheFileOfAnEntry() throws Exception
    {
        String url=download("a.mp3", true);
        String path=service.getCachedPath(url);
        send(command("DELETE").putExtra(X+"FROM_URI", url));
        awaitEvent("DELETED "+url);
        assertFalse(new File(path).exists());
        assertFalse(service.isAvailable(url));
    }

    @Test
    public void savesTheCacheAndLoadsItBack() throws Exception
    {
        String url=download("a.mp3", true);
        send(command("SAVE_CACHE").putExtra(X+"FILENAME", "saved"));
        awaitEvent("SAVED saved");
        AudioCacheService.registerCache("saved", null);
        controller.destroy();
        // The new service instance does not have the URL cached; the saved entries return only
        // once selectFile loads "saved".
        startService();
        assertFalse(service.isCached(url));
        binder().selectFile("saved");
        awaitEvent("LOADED saved");
        assertTrue(service.isAvailable(url));
        events.clear();
        // LOAD_CACHE without FILENAME loads the selected file again, which is "saved" here.
        send(command("LOAD_CACHE"));
        awaitEvent("LOADED saved");
        assertTrue(service.isAvailable(url));
    }

    @Test
    public void selectFileSavesTheOldFileAndLoadCacheMergesAnother() throws Exception
    {
        String before=base+"before.mp3", first=base+"first.mp3", second=base+"second.mp3";
        AudioCacheController cache=binder();
        cache.setItemDownloaded(before, true);
        cache.selectFile("old");
        cache.setItemDownloaded(first, true);
        // Selecting "new" saves "old" with before and first in it, then starts empty, so first is
        // no longer cached.
        cache.selectFile("new");
        awaitEvent("SAVED old");
        assertFalse(cache.isCached(first));
        cache.setItemDownloaded(second, true);
        // Loading "old" merges its entries into the current cache, so second stays cached
        // alongside before and first.
        cache.loadCache("old");
        awaitEvent("LOADED old");
        File oldFile=app.getFileStreamPath("old");
        // Once its entries are merged, the "old" file is removed from private storage.
        await(() -> !oldFile.exists());
        assertTrue(cache.isAvailable(before));
        assertTrue(cache.isAvailable(first));
        assertTrue(cache.isAvailable(second));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
        binder().selectFile("one");
        String url=download("slow.mp3", false);
        await(() -> service.getItem(url).status==CacheStatus.DOWNLOADING);
        // Switches files while the download is held. Its result must still go to "one", the file
        // selected when the download began.
        binder().selectFile("two");
        release.countDown();
        awaitEvent("DOWNLOADED "+url);
        assertFalse(service.isCached(url));
        assertTrue(AudioCacheService.getCache("one").isAvailable(url));
        // The entry is written into the file for "one" on disk, not only kept in memory.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("one").toPath())).contains(url));
        assertTrue(stopped());
    }

    @Test
    public void autoplayDownloadSendsItsIntent() throws Exception
    {
        // An immutable broadcast PendingIntent that the service is expected to send when an
        // autoplay download completes.
        PendingIntent play=PendingIntent.getBroadcast(app, 0, new Intent("com.example.player.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String url=base+"a.mp3";
        send(command("DOWNLOAD").putExtra(X+"FROM_URI", url).putExtra(X+"AUTOPLAY", true).putExtra(X+"AUTOPLAY_INTENT", play));
        awaitEvent("DOWNLOADED "+url);
        // Local broadcasts go through LocalBroadcastManager, not the application, so the play
        // intent is the first broadcast the application records.
        assertEquals("com.example.player.test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadsNothingWithoutAConnection() throws Exception
    {
        // No active network: download must refuse at once, without entering the foreground or
        // starting any service.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(binder().download(base+"a.mp3", false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
    }
}
