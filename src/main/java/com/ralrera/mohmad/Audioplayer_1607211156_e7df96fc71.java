/*
 * Player screen for the "e7df96fc71" playlist: it loads the saved playlist from PLAYLIST_FILENAME
 * through its playlist manager, or has the manager build one from the app's track arrays. Fetched
 * track info reaches dialog 2 through this screen's own listener and runnables, which write the
 * info fields and the showingTrackInfo flag directly.
 */
package com.ralrera.mohmad;

import android.content.Intent;

/**
 * Player screen of the tracks of playlist "e7df96fc71": its details give the title, artist,
 * album, year, extra and path of a track.
 */
public class Audioplayer_1607211156_e7df96fc71 extends AudioplayerScreen {
	static final String PLAYLIST_FILENAME = "playlist_e7df96fc71.json";

	/**
	 * Written by the details listener and the empty-details runnable, then formatted by
	 * fillInTrackDetails.
	 */
	String infoTitle, infoArtist, infoAlbum, infoYear, infoExtra, infoPath;

	/**
	 * The error text of the last track info fetch, null when it did not fail.
	 */
	String trackError;

	/**
	 * Set by those helpers when dialog 2 opens, cleared by detailsDismissed.
	 */
	boolean showingTrackInfo;

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1607211156_e7df96fc71_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	}

	@Override
	Intent createExpandIntent() {
		// Built from id and title only; expanding adds the tracks from the resource arrays and
		// saves the result to the file that createLoadIntent reads.
		Audioplayer_1607211156_e7df96fc71_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistBuilder("e7df96fc71", getString(R.string.title_e7df96fc71)).build());
		return new Intent(Audioplayer_1607211156_e7df96fc71_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1607211156_e7df96fc71_PlaylistManager.class)
				.putExtra(Audioplayer_1607211156_e7df96fc71_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
				.putExtra(Audioplayer_1607211156_e7df96fc71_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
				.putExtra(Audioplayer_1607211156_e7df96fc71_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
						R.array.track_descriptions)
				.putExtra(Audioplayer_1607211156_e7df96fc71_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
				.putExtra(Audioplayer_1607211156_e7df96fc71_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(Audioplayer_1607211156_e7df96fc71_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
	}

	@Override
	String[] playlistBroadcasts() {
		// Kept in this order because the base class treats index 2 as not-loaded.
		return new String[] { Audioplayer_1607211156_e7df96fc71_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Audioplayer_1607211156_e7df96fc71_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
				Audioplayer_1607211156_e7df96fc71_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED };
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1607211156_e7df96fc71_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void fetchTrackInfo(AudioItem item) {
		// Reset so that only an error from this fetch can pick the error path.
		trackError = null;
		new TrackInfoFetcher(this).fetch(item, new Audioplayer_1607211156_e7df96fc71TrackCallback(this, item));
	}

	void onTrackInfoLoaded(AudioItem item, TrackInfo trackInfo) {
		// The error helper is chosen whenever the callback stored an error before the info
		// arrived.
		showTrackInfo(trackInfo, trackError, new Audioplayer_1607211156_e7df96fc71DetailsListener(this, item),
				new Audioplayer_1607211156_e7df96fc71EmptyDetailsRunnable(this, item), new Audioplayer_1607211156_e7df96fc71TrackInfoErrorRunnable(this));
	}

	void fillInTrackDetails() {
		// Reads all six fields, so the helpers set every one, with empty strings for what is
		// unknown, before calling it.
		trackDetailsText = getString(R.string.track_details_e7df96fc71, infoTitle, infoArtist, infoAlbum, infoYear,
				infoExtra, infoPath);
	}

	@Override
	boolean showingDetails() {
		return showingTrackInfo;
	}

	@Override
	void detailsDismissed() {
		showingTrackInfo = false;
	}
}
