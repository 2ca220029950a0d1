/*
 * Ties audio focus to an AudioService: the service picks either the AudioFocusRequest pair of
 * calls or the stream-type pair, and each abandon method only undoes its own request method. Focus
 * losses reported to this listener pause the service through pause(boolean), whose flag decides
 * whether focus is also abandoned.
 */
package com.ralrera.mohmad;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService, and pauses the service when it loses
 * focus.
 */
public class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    /**
     * Looked up once from the service, which must already be attached to its context when this
     * handler is built.
     */
    private final AudioManager audioManager;

    public AudioFocusHandler(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Requests focus with a request built for API 26 and later.
     *
     * @return true if focus is granted
     */
    public boolean requestFocus(AudioFocusRequest request) {
        // The listener that receives changes is whatever the request carries, not necessarily this
        // handler.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Requests lasting focus for the stream, with this handler as the listener.
     *
     * @return true if focus is granted
     */
    public boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * @return true if the request made with requestFocus(AudioFocusRequest) is abandoned
     */
    public boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * @return true if the request made with requestFocus(int) is abandoned
     */
    public boolean abandonFocus() {
        // Passes this handler, matching the listener given in requestFocus(int).
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * A lasting loss pauses and abandons focus; a transient loss pauses and keeps the request.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus gains match neither branch, so regaining focus never resumes playback here.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            service.pause(true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // pause(false) keeps focus, since AudioService abandons it only when asked to.
            service.pause(false);
        }
    }
}
