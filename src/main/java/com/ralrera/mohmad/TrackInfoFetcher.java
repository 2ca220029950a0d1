/*
 * Reads a track's artist, album, genre and year on a new thread for each request, using a
 * MediaMetadataRetriever that belongs to that request. Results come back through TrackCallback on
 * that same thread, so a caller must move to the main thread itself before touching views. The
 * retriever is released before the callback runs.
 */
package com.ralrera.mohmad;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * Reads a track's own metadata off the main thread.
 */
public class TrackInfoFetcher {
	/**
	 * Error code: the track's source cannot be opened.
	 */
	static final int ERROR_OPENING = -1;

	/**
	 * Error code: the source opened, but its metadata cannot be read.
	 */
	static final int ERROR_READING = -3;

	/**
	 * Called on the fetcher's thread.
	 */
	public interface TrackCallback {
		void onTrackInfo(TrackInfo trackInfo);

		void onError(String errorText, int errorCode);
	}

	private final Context context;

	public TrackInfoFetcher(Context context) {
		// The application context is kept so that a fetcher never holds an Activity alive while
		// its threads run.
		this.context = context.getApplicationContext();
	}

	/**
	 * Reads the item's metadata on a new thread and ends with onTrackInfo: its info, whose details
	 * are null when the track has none, or null after onError when the metadata cannot be read.
	 */
	public void fetch(final AudioItem item, final TrackCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				TrackInfo info = null;
				final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(context, Uri.parse(item.path));
					info = new TrackInfo(readDetails(retriever));
				} catch (IllegalArgumentException | SecurityException e) {
					callback.onError(e.toString(), ERROR_OPENING);
				} catch (RuntimeException e) {
					callback.onError(e.toString(), ERROR_READING);
				} finally {
					try {
						// Released whether or not the read worked. A failure to release is ignored
						// so the callback still runs.
						retriever.release();
					} catch (IOException e) {
					}
				}
				// After an error, info is still null, so onError is followed by onTrackInfo(null).
				callback.onTrackInfo(info);
			}
		}, "TrackInfoFetcher").start();
	}

	/**
	 * Returns null when the track carries none of the details.
	 */
	private static TrackDetails readDetails(MediaMetadataRetriever retriever) {
		final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Returns null only when all four keys are missing. For example, with only a year present,
		// the other three become empty strings.
		if (artist == null && album == null && genre == null && year == null)
			return null;
		return new TrackDetails(orEmpty(artist), orEmpty(album), orEmpty(genre), orEmpty(year));
	}

	private static String orEmpty(String value) {
		return value != null ? value : "";
	}
}
