/*
 * Owns one MediaPlayer for AudioService: the constructor sets the source and begins an
 * asynchronous prepare, onPrepared hands the ready player to the caller's listener before starting
 * it, and the prepared flag gates seeking. The remaining methods pass straight through to the
 * MediaPlayer, so calling them after release is the caller's concern.
 */
package com.ralrera.mohmad;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Plays one sound through a MediaPlayer. The sound is prepared asynchronously; once it is
 * prepared, the given listener is called and then playback starts.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener {

    /**
     * Commands whose support depends on the state of the player.
     */
    public enum Command {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer;
    private final MediaPlayer.OnPreparedListener listener;
    /**
     * Set only in onPrepared and never cleared.
     */
    private boolean prepared;

    /**
     * Sets the sound at uri as the data source and starts preparing it.
     *
     * @throws IOException if the sound cannot be opened
     */
    public AudioPlayer(Context context, Uri uri, MediaPlayer.OnPreparedListener listener)
            throws IOException {
        this.listener = listener;
        mediaPlayer = new MediaPlayer();
        // Registered before prepareAsync, so the prepared callback cannot be missed.
        mediaPlayer.setOnPreparedListener(this);
        try {
            mediaPlayer.setDataSource(context, uri);
        } catch (IOException ex) {
            // The caller gets no AudioPlayer when this throws, so the MediaPlayer is released here
            // to avoid leaking it.
            mediaPlayer.release();
            throw ex;
        }
        mediaPlayer.prepareAsync();
    }

    /**
     * Calls the listener, then starts playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The listener runs first, so AudioService can update its state and notification before
        // sound starts.
        listener.onPrepared(mp);
        mp.start();
    }

    /**
     * Seeking is supported once the sound is prepared.
     */
    public boolean isCommandSupported(Command command) {
        // Any other command yields false; before preparation SEEK_TO does too.
        return command == Command.SEEK_TO && prepared;
    }

    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    /**
     * Returns the playback position in milliseconds.
     */
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Starts or resumes playback. A sound that has played to its end starts again.
     */
    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    /**
     * Releases the MediaPlayer; this player cannot be used afterwards.
     */
    public void release() {
        mediaPlayer.release();
    }
}
