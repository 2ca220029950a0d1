/*
 * Each test sends actions through send, which calls onStartCommand and idles the main looper. It
 * then reads the service's state, player and focusState fields directly, and checks notifications
 * and audio focus through Robolectric shadows. Tones A and B are registered as 10 s media before
 * the service is created. advance measures 500 ms of looper time, so a result of 500 means playing
 * and 0 means paused. The URL test serves a file from a local HTTP server, and deliverUntilPlaying
 * runs the cache's downloader service until the download plays.
 */
package com.ralrera.mohmad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static com.ralrera.mohmad.AudioService.PlaybackState.Paused;
import static com.ralrera.mohmad.AudioService.PlaybackState.Playing;
import static com.ralrera.mohmad.AudioService.PlaybackState.Stopped;

/**
 * Drives SoundboardService through onStartCommand, as Android does, with Robolectric's
 * MediaPlayer standing in for the decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Every action string is PREFIX plus a name such as PLAY or STOP.
     */
    private static final String PREFIX = "com.example.app.soundboard.action.";
    private static final String A = "android.resource://com.ralrera.mohmad/raw/tone_a";
    private static final String B = "android.resource://com.ralrera.mohmad/raw/tone_b";

    private Context context;
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    /**
     * Controllers for the other services that get started, one per class name, so each is created
     * once and reused.
     */
    private final Map<String, ServiceController<?>> others = new HashMap<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        addMedia(Uri.parse(A));
        addMedia(Uri.parse(B));
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // skipAndRewindStopAtThePlaylistEnds loads a static playlist, and clearing it keeps later
        // tests from skipping or rewinding through it.
        AudioService.onPlaylistLoaded(null);
    }

    private void addMedia(Uri uri) {
        // 10000 ms duration and no preparation delay, long enough that 500 ms steps never reach
        // the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private void send(String action, String uri, String title) {
        // A null uri leaves the intent without data, as for PAUSE or STOP.
        Intent intent = new Intent(PREFIX + action, uri == null ? null : Uri.parse(uri), context,
                SoundboardService.class);
        intent.putExtra("com.example.app.extra.TITLE", title);
        // Every start uses start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass and returns how far the sound moved meanwhile. */
    private int advance() {
        int before = service.player.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The shadow player's position follows the looper clock, so a playing sound moves by
        // exactly 500 and a paused one by 0.
        return service.player.getCurrentPosition() - before;
    }

    /**
     * Acts as Android: delivers the services started meanwhile, the cache's downloader
     * included, until the sound plays (at most 10 s).
     */
    private void deliverUntilPlaying() throws Exception {
        // The limit is in real time because the downloader works on its own thread, which idling
        // the looper does not advance.
        long end = System.currentTimeMillis() + 10000;
        while (service.state != Playing && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                    != null) {
                String name = next.getComponent().getClassName();
                // Intents for SoundboardService go straight to the instance under test instead of
                // to a new controller.
                if (name.equals(SoundboardService.class.getName())) {
                    service.onStartCommand(next, 0, 1);
                    continue;
                }
                ServiceController<?> other = others.get(name);
                if (other == null) {
                    other = Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), next).create();
                    others.put(name, other);
                }
                other.withIntent(next).startCommand(0, 1);
            }
            // The short sleep gives the download thread real time to make progress between checks.
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if 10 s pass without the state reaching Playing.
        assertEquals(Playing, service.state);
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playPlaysTheSoundWithItsNotification() {
        send("PLAY", A, "Tone A");

        assertEquals(Playing, service.state);
        assertEquals(500, advance());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone A (playing)",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's actions must appear in this order, and action i's saved intent
        // carries PREFIX plus the i-th name.
        String[] actions = {"REWIND", "PLAY", "PAUSE", "STOP", "SKIP"};
        for (int i = 0; i < actions.length; i++) {
            assertEquals(PREFIX + actions[i],
                    shadowOf(notification.actions[i].actionIntent).getSavedIntent().getAction());
        }
    }

    @Test
    public void playAgainRestartsAtZero() {
        send("PLAY", A, "Tone A");
        advance();

        send("PLAY", A, "Tone A");

        // After advance moved the position to 500, a second PLAY of the same sound brings it back
        // to 0.
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals(Playing, service.state);
        assertEquals(500, advance());
    }

    @Test
    public void pauseAndResume() {
        send("PLAY", A, "Tone A");

        send("PAUSE", null, null);
        assertEquals(Paused, service.state);
        assertEquals(0, advance());

        // The conditional actions change state only from the matching state: PLAY_IF_PAUSED
        // resumes from Paused, and PAUSE_IF_PLAYING pauses from Playing.
        send("PLAY_IF_PAUSED", null, null);
        assertEquals(Playing, service.state);
        assertEquals(500, advance());

        send("PAUSE_IF_PLAYING", null, null);
        assertEquals(Paused, service.state);
        assertEquals(0, advance());
    }

    @Test
    public void stopStopsAndAbandonsFocus() {
        send("PLAY", A, "Tone A");
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
                audioManager().getLastAudioFocusRequest().audioFocusRequest.getFocusGain());

        send("STOP", null, null);

        assertEquals(Stopped, service.state);
        // STOP releases the player field to null and abandons the exact focus request that was
        // made when playing.
        assertNull(service.player);
        assertEquals(AudioService.FocusState.ABANDONED, service.focusState);
        assertEquals(service.getAudioFocusRequest(),
                audioManager().getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipAndRewindStopAtThePlaylistEnds() {
        AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("p", "P").addTracks(
                new String[] {A, B}, new String[] {"Tone A", "Tone B"}, new String[] {"", ""},
                new String[] {"file", "file"}).build());
        // Starting on B, the last track: SKIP stays on B, the first REWIND goes to A and keeps
        // playing, and a second REWIND stays on A.
        send("PLAY", B, "Tone B");

        send("SKIP", null, null);
        assertEquals("Tone B", service.getTitle());

        send("REWIND", null, null);
        assertEquals("Tone A", service.getTitle());
        assertEquals(Playing, service.state);
        send("REWIND", null, null);
        assertEquals("Tone A", service.getTitle());
    }

    @Test
    public void becomingNoisyPauses() {
        send("PLAY", A, "Tone A");

        // The broadcast reaches the service only through a receiver it registered while playing;
        // idling the main looper delivers it.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Paused, service.state);
    }

    @Test
    public void focusLossPauses() {
        send("PLAY", A, "Tone A");
        AudioManager.OnAudioFocusChangeListener listener = audioManager()
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();

        // A transient loss pauses but keeps focus REQUESTED. A permanent loss after resuming
        // pauses and abandons focus.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Paused, service.state);
        assertEquals(AudioService.FocusState.REQUESTED, service.focusState);

        send("PLAY_IF_PAUSED", null, null);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Paused, service.state);
        assertEquals(AudioService.FocusState.ABANDONED, service.focusState);
    }

    @Test
    public void unknownActionAndNullIntentChangeNothing() {
        send("PLAY", A, "Tone A");

        // The unknown action carries tone B's uri and title, which must be ignored.
        send("UNKNOWN", B, "Tone B");
        // A null intent changes nothing and returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2));

        assertEquals(Playing, service.state);
        assertEquals("Tone A", service.getTitle());
        assertEquals(500, advance());
    }

    @Test
    public void soundThatCannotBeOpenedIsReported() {
        Uri bad = Uri.parse("android.resource://com.ralrera.mohmad/raw/missing");
        // Opening this data source throws the IOException, so PLAY fails at setting the source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, bad),
                new IOException("cannot open"));

        send("PLAY", bad.toString(), "Missing");

        assertEquals(Stopped, service.state);
        Notification error = shadowOf((NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("cannot open",
                error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void urlPlaysTheDownloadAndThenTheCachedFile() throws Exception {
        byte[] body = new byte[4096];
        Arrays.fill(body, (byte) 7);
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            // Counts requests so the second play can prove that no new download happened.
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length equals the body size, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
            // The download path comes from AudioCacheMap.defaultCache for this URL and is
            // registered as media before anything is sent.
            File file = new File(AudioCacheMap.defaultCache.getDownloadPath(url));
            // Only the cached file can be played.
            addMedia(Uri.fromFile(file));

            send("URL", url, "Remote");
            deliverUntilPlaying();
            assertEquals("Remote", service.getTitle());
            // The cached file must hold exactly the served bytes.
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));

            send("STOP", null, null);
            send("URL", url, "Remote");
            deliverUntilPlaying();
            // One request in total shows that the second URL play used the cached file without
            // downloading again.
            assertEquals(1, requests.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
