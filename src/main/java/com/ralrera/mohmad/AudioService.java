/*
 * Drives playback: play() releases any held AudioPlayer, requests focus, enters Preparing and
 * builds a new player, and reaching Playing after preparation is left to the subclass's
 * onPrepared. URL tracks go through handleUrl, which asks AudioCacheService to download with an
 * autoplay PendingIntent aimed at the cached file, while the ALREADY_IN_CACHE receiver plays at
 * once when the file is there. setState starts and stops the once-a-second time updates on the
 * main-thread handler. skip and rewind locate the held sound in the shared currentPlaylist by
 * comparing URIs built by playPath.
 */
package com.ralrera.mohmad;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Plays one sound at a time in the foreground, within the playlist most recently loaded or
 * expanded. Subclasses name the intent actions, the notification ids and the audio focus calls,
 * and set the notification text when a sound is prepared.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    enum PlaybackState {
        /**
         * Nothing in this class moves Preparing to Playing; play() only resumes from states other
         * than Preparing.
         */
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState {
        REQUESTED, ABANDONED
    }

    static final String EXTRA_TITLE = "com.example.app.extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * In milliseconds, between time updates.
     */
    private static final long TIME_UPDATE_INTERVAL = 1000;

    /**
     * Set by the playlist managers, which may call from their own threads.
     */
    private static volatile Playlist currentPlaylist;

    PlaybackState state = PlaybackState.Stopped;
    /**
     * null whenever stopped, and after a failed open.
     */
    AudioPlayer player;
    AudioFocusHandler focusHandler;
    FocusState focusState = FocusState.ABANDONED;

    /**
     * The sound the player holds, as given by the PLAY intent.
     */
    private Uri source;
    private String title = "";
    private String notificationText = "";
    /**
     * The URL most recently passed to handleUrl and its title, played when the cache already
     * holds it.
     */
    private String pendingUrl;
    private String pendingTitle;
    /**
     * Bound to the main looper, so the time updates run on the main thread.
     */
    private Handler handler;

    private final Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once the state leaves Playing or the player is gone, and
            // setState also removes any pending run.
            if (state == PlaybackState.Playing && player != null) {
                onTimeUpdate(title, player.getCurrentPosition());
                handler.postDelayed(this, TIME_UPDATE_INTERVAL);
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
            String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
            // Only the URL most recently handed to handleUrl is acted on; replies for earlier URLs
            // and those without a path are ignored.
            if (url != null && url.equals(pendingUrl) && path != null) {
                // Plays the reported path as a file URI; currentTrackIndex matches it to a URL
                // track only when that path equals the derived download path.
                Intent playIntent = new Intent(getPlayAction(), Uri.fromFile(new File(path)));
                playIntent.putExtra(EXTRA_TITLE, pendingTitle);
                play(playIntent);
            }
        }
    };

    /**
     * Called by the playlist managers when a playlist is loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // The latest call replaces any earlier playlist; skip and rewind read whichever is
        // current.
        currentPlaylist = playlist;
    }

    /**
     * Called by the playlist managers when a playlist is expanded.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        // Same effect as onPlaylistLoaded: the expanded playlist becomes current.
        currentPlaylist = playlist;
    }

    abstract int getNotificationId();

    /**
     * The id of the notification that reports a sound that cannot be played.
     */
    abstract int getSecondaryNotificationId();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract AudioFocusRequest getAudioFocusRequest();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    /**
     * Called about once a second while playing, with the position in milliseconds.
     */
    protected void onTimeUpdate(String title, long time) {
    }

    protected void onStopped() {
    }

    protected void onPaused() {
    }

    protected void onSkipped() {
    }

    protected void onRewound() {
    }

    protected void onTitleChanged(String title) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        focusHandler = new AudioFocusHandler(this);
        // Notification channels exist from API 26 on; earlier versions use the channel id without
        // creating a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        IntentFilter cacheFilter =
                new IntentFilter("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        // Every category on a broadcast must appear in the filter, so without this a broadcast
        // carrying CATEGORY_DEFAULT would not match.
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, cacheFilter);
    }

    @Override
    public void onDestroy() {
        // Unregistered before stop, so no cache reply can start playback while the service is
        // being destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        stop();
        super.onDestroy();
    }

    /**
     * Plays the sound given by the intent's data, with the TITLE extra as its title. Without
     * data, or with the sound already held, the held sound is resumed.
     */
    void play(Intent intent) {
        Uri uri = intent.getData();
        // A new player is built only for different data or when none is held; the same URI while
        // held falls to the resume branch.
        if (uri != null && (player == null || !uri.equals(source))) {
            if (player != null) {
                player.release();
                player = null;
            }
            source = uri;
            // Cleared so a late ALREADY_IN_CACHE reply for an earlier URL cannot replace this
            // sound.
            pendingUrl = null;
            String newTitle = intent.getStringExtra(EXTRA_TITLE);
            setTitle(newTitle != null ? newTitle : "");
            requestAudioFocus();
            setState(PlaybackState.Preparing);
            try {
                player = new AudioPlayer(this, uri, this);
            } catch (IOException ex) {
                // stop runs first, clearing the state and dropping the foreground notification;
                // the error then appears under the title just set.
                stop();
                notifyError(ex);
            }
        } else if (player != null && state != PlaybackState.Preparing) {
            requestAudioFocus();
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Pauses playback, if playing.
     *
     * @param abandonFocus whether to abandon audio focus as well
     */
    void pause(boolean abandonFocus) {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            onPaused();
        }
        // Focus is abandoned when asked even if nothing was playing.
        if (abandonFocus) {
            abandonAudioFocus();
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // Only a paused sound resumes; an intent with new data would still switch sounds.
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        // With source null, currentTrackIndex returns -1, so skip and rewind do nothing after a
        // stop.
        source = null;
        setState(PlaybackState.Stopped);
        abandonAudioFocus();
        // true also removes the playback notification.
        stopForeground(true);
        onStopped();
    }

    /**
     * Plays the track after the current one in the playlist, if there is one.
     */
    void skip() {
        // The volatile field is read once, so the index and the track lookup use the same
        // playlist.
        Playlist playlist = currentPlaylist;
        int index = currentTrackIndex(playlist);
        // With 3 tracks and index 2, 3 < 3 fails and nothing plays; -1 fails the first test.
        if (index >= 0 && index + 1 < playlist.tracks.size()) {
            playTrack(playlist.tracks.get(index + 1));
            onSkipped();
        }
    }

    /**
     * Plays the track before the current one in the playlist, if there is one.
     */
    void rewind() {
        Playlist playlist = currentPlaylist;
        int index = currentTrackIndex(playlist);
        // Excludes both the first track and the -1 of a sound not in the playlist.
        if (index > 0) {
            playTrack(playlist.tracks.get(index - 1));
            onRewound();
        }
    }

    /**
     * Downloads the URL given by the intent's data through the audio cache and plays the file
     * once it is there.
     */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        String urlTitle = intent.getStringExtra(EXTRA_TITLE);
        // Set before the download starts, so an ALREADY_IN_CACHE reply sent in answer is
        // recognised.
        pendingUrl = url;
        pendingTitle = urlTitle;
        // Targets this service with the file URI of the URL's download path, the same form
        // playPath gives, so the played sound is found in the playlist again.
        Intent playIntent = new Intent(getPlayAction(), Uri.parse(playPath(url, "url")), this,
                getClass());
        playIntent.putExtra(EXTRA_TITLE, urlTitle);
        Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                this, AudioCacheService.class);
        downloadIntent.putExtra("com.example.player.extra.FROM_URI", url);
        downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
        // PendingIntents with different data are distinct, so each URL gets its own; for the same
        // URL FLAG_UPDATE_CURRENT replaces the title extra.
        downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
                PendingIntent.getService(this, 0, playIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        startService(downloadIntent);
    }

    /**
     * Sets the state, and runs the time updates while playing.
     */
    final void setState(PlaybackState newState) {
        state = newState;
        // Pending runs are removed first, so setting Playing twice never starts a second update
        // chain.
        handler.removeCallbacks(timeUpdater);
        if (newState == PlaybackState.Playing) {
            // The first update runs on the next pass of the main loop, then every interval.
            handler.post(timeUpdater);
        }
    }

    final void setNotificationText(String text) {
        notificationText = text;
    }

    final String getTitle() {
        return title;
    }

    /**
     * Shows the notification with the current title and text, and keeps the service in the
     * foreground.
     */
    final void updateNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(notificationText)
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.rewind),
                        actionIntent(getRewindAction()))
                .addAction(android.R.drawable.ic_media_play, getString(R.string.play),
                        actionIntent(getPlayAction()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.pause),
                        actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_delete, getString(R.string.stop),
                        actionIntent(getStopAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.skip),
                        actionIntent(getSkipAction()));
        // Calling it again with the same id replaces the notification instead of adding one.
        startForeground(getNotificationId(), builder.build());
    }

    AudioAttributes audioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private void setTitle(String newTitle) {
        // onTitleChanged fires only on a real change; callers pass "" rather than null.
        if (!newTitle.equals(title)) {
            title = newTitle;
            onTitleChanged(title);
        }
    }

    private PendingIntent actionIntent(String action) {
        // Request code 0 is shared, but the actions differ, so each button gets its own
        // PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Reports a sound that cannot be opened in its own notification.
     */
    private void notifyError(IOException ex) {
        // Posted under the secondary id, so it is not taken down with the playback notification
        // that stop removes.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(ex.getMessage());
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(getSecondaryNotificationId(), builder.build());
    }

    /**
     * Returns the index in the playlist of the track being played, or -1.
     */
    private int currentTrackIndex(Playlist playlist) {
        if (playlist == null || source == null) {
            return -1;
        }
        List<AudioItem> tracks = playlist.tracks;
        for (int i = 0; i < tracks.size(); i++) {
            AudioItem track = tracks.get(i);
            // String forms are compared, so a URL track matches only while its derived cache file
            // is the held sound.
            if (source.toString().equals(playPath(track.path, track.trackType))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the URI that a track plays from: a URL track plays from its file in the cache.
     */
    private static String playPath(String path, String trackType) {
        if ("url".equals(trackType)) {
            // defaultCache is used only for its derived path, so any path stored in a loaded map
            // is ignored here.
            return Uri.fromFile(new File(AudioCacheMap.defaultCache.getDownloadPath(path)))
                    .toString();
        }
        return path;
    }

    private void playTrack(AudioItem track) {
        // The action is left null: play() ignores it, and handleUrl reads the track path back as
        // the URL.
        Intent intent = new Intent(null, Uri.parse(track.path));
        intent.putExtra(EXTRA_TITLE, track.title);
        if ("url".equals(track.trackType)) {
            handleUrl(intent);
        } else {
            play(intent);
        }
    }
}
