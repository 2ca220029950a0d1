/*
 * Player screen for the "63b73bc836" playlist: it loads the playlist from PLAYLIST_FILENAME
 * through its own playlist manager, or has the manager build it from the app's track arrays when
 * no saved copy exists. Fetch results come back through onTrackInfoLoaded, and fillInTrackDetails
 * formats the six track fields into dialog 2's text.
 */
package com.ralrera.mohmad;

import android.content.Intent;

/**
 * Player screen of the tracks of playlist "63b73bc836": its details give the title, artist,
 * album, genre, comment and description of a track.
 */
public class Audioplayer_1607211074_63b73bc836 extends AudioplayerScreen {
	static final String PLAYLIST_FILENAME = "playlist_63b73bc836.json";

	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;

	/**
	 * The error text of the last track info fetch, null when it did not fail.
	 */
	String trackInfoError;

	/**
	 * Read through showingDetails and cleared by detailsDismissed when dialog 2 closes.
	 */
	boolean showingTrackDetails;

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1607211074_63b73bc836_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	}

	@Override
	Intent createExpandIntent() {
		// The new playlist is made from just its id and title; the expand intent fills it from the
		// four resource arrays and saves it under the same file createLoadIntent reads, so later
		// starts load it instead.
		Audioplayer_1607211074_63b73bc836_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistBuilder("63b73bc836", getString(R.string.title_63b73bc836)).build());
		return new Intent(Audioplayer_1607211074_63b73bc836_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_1607211074_63b73bc836_PlaylistManager.class)
				.putExtra(Audioplayer_1607211074_63b73bc836_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
				.putExtra(Audioplayer_1607211074_63b73bc836_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
				.putExtra(Audioplayer_1607211074_63b73bc836_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
						R.array.track_descriptions)
				.putExtra(Audioplayer_1607211074_63b73bc836_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
				.putExtra(Audioplayer_1607211074_63b73bc836_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(Audioplayer_1607211074_63b73bc836_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
	}

	@Override
	String[] playlistBroadcasts() {
		// The order matters: the base class takes index 2 as the not-loaded broadcast.
		return new String[] { Audioplayer_1607211074_63b73bc836_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Audioplayer_1607211074_63b73bc836_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
				Audioplayer_1607211074_63b73bc836_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED };
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1607211074_63b73bc836_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void fetchTrackInfo(AudioItem item) {
		// Cleared first, so an error stored by an earlier fetch does not turn this one into an
		// error toast.
		trackInfoError = null;
		new TrackInfoFetcher(this).fetch(item, new Audioplayer_1607211074_63b73bc836TrackCallback(this, item));
	}

	/**
	 * Passes whatever error the callback stored before this call, and that error wins over the
	 * info.
	 */
	void onTrackInfoLoaded(AudioItem item, TrackInfo trackInfo) {
		showTrackInfo(trackInfo, trackInfoError, new Audioplayer_1607211074_63b73bc836DetailsListener(this, item),
				new Audioplayer_1607211074_63b73bc836EmptyDetailsRunnable(this, item),
				new Audioplayer_1607211074_63b73bc836TrackInfoErrorRunnable(this));
	}

	void fillInTrackDetails() {
		// Must run before dialog 2 is shown, since its message is read when the dialog is built.
		trackDetailsText = getString(R.string.track_details_63b73bc836, trackTitle, trackArtist, trackAlbum,
				trackGenre, trackComment, trackDescription);
	}

	@Override
	boolean showingDetails() {
		return showingTrackDetails;
	}

	@Override
	void detailsDismissed() {
		showingTrackDetails = false;
	}
}
