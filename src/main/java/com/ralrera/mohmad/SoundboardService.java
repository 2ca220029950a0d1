/*
 * A soundboard playback service built on AudioService. onStartCommand maps action strings to the
 * playback methods. A noisy-audio receiver, which exists between onCreate and onDestroy, feeds a
 * PAUSE intent into that same dispatcher. Audio focus is requested and abandoned through
 * focusHandler, with the API chosen by platform level and progress tracked in focusState.
 * onPrepared marks playback as Playing and refreshes the notification. Most of the superclass
 * hooks are overridden as empty.
 */
package com.ralrera.mohmad;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

/**
 * Passes the PAUSE intent directly to onStartCommand instead of sending it through the system, so
 * pause(true) runs inside this broadcast callback.
 */
private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            Intent newIntent = new Intent("com.example.app.soundboard.action.PAUSE", null, context, AudioService.class);

            // This extra means that if the service is actually stopped, ignore
            // this command
            newIntent.putExtra("com.example.app.extra.IGNORE_PAUSE_IF_STOPPED", true);

            onStartCommand(newIntent, 0, 0);
        }
    }
};

    @Override
    final void play(Intent intent) {
        // When a sound is already playing and the player can seek, it restarts from position 0
        // before super.play runs. Triggering the same sound twice therefore plays it again from
        // the beginning.
        if (state == PlaybackState.Playing && player != null
                && player.isCommandSupported(AudioPlayer.Command.SEEK_TO)) {
            player.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    protected final void onTimeUpdate(String title, long time) {
    }

    @Override
    final int getNotificationId() {
        // The two notification ids must differ, because a notification posted with an id already
        // in use replaces the earlier one.
        return 1;
    }

    @Override
    final int getSecondaryNotificationId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // These action strings match the ones onStartCommand compares against, so an intent built
        // from a getter reaches the matching method.
        return "com.example.app.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.example.app.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.example.app.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.example.app.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.example.app.soundboard.action.REWIND";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A registration failure is caught so that service creation still completes.
        try {
            getApplicationContext().registerReceiver(noisyReceiver,
                    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws if the receiver was never registered, for example after a
            // failed registration; the catch absorbs that.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    protected final void onStopped() {
    }

    @Override
    protected final void onPaused() {
    }

    @Override
    protected final void onSkipped() {
    }

    @Override
    protected final void onRewound() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Respond to explicit intents to perform various actions
        if (intent != null) {
            String action = intent.getAction();

            // The constant is compared first, so a null action falls through all branches. Unknown
            // actions are ignored as well.
            if ("com.example.app.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.example.app.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.example.app.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.example.app.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.example.app.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.example.app.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.example.app.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.example.app.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The notification text is the title followed by the localized "playing" string in
        // parentheses, for example "Horn (…)".
        setState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    protected final void onTitleChanged(String title) {
    }

    /**
     * Built lazily and cached, so requestAudioFocus and abandonAudioFocus pass the same request
     * instance.
     */
    protected AudioFocusRequest audioFocusRequest = null;
    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null)
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHandler)
                    .build();

        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // API 26 and later use an AudioFocusRequest; older levels request focus by stream type.
        // focusState becomes REQUESTED only when requestFocus returns true, so a failed request is
        // tried again on the next call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (focusState != FocusState.REQUESTED) {
                if (focusHandler != null
                        && focusHandler.requestFocus(getAudioFocusRequest())) {
                    focusState = FocusState.REQUESTED;
                }
            }
        } else {
            if (focusState != FocusState.REQUESTED) {
                if (focusHandler != null
                        && focusHandler.requestFocus(AudioManager.STREAM_MUSIC)) {
                    focusState = FocusState.REQUESTED;
                }
            }
        }
    }

    @Override
    final void abandonAudioFocus() {
        // Abandoning is attempted only from REQUESTED, and the state becomes ABANDONED only on
        // success. A failed abandon leaves REQUESTED, which blocks new requests until an abandon
        // succeeds.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (focusState == FocusState.REQUESTED) {
                if (focusHandler != null
                        && focusHandler.abandonFocus(getAudioFocusRequest())) {
                    focusState = FocusState.ABANDONED;
                }
            }
        } else {
            if (focusState == FocusState.REQUESTED) {
                if (focusHandler != null
                        && focusHandler.abandonFocus()) {
                    focusState = FocusState.ABANDONED;
                }
            }
        }
    }
}
