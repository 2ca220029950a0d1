/*
 * Copies one audio item's title and description, and the artist, album and genre of its track
 * details, into the activity's track fields, then opens the track details dialog.
 */
package com.ralrera.mohmad;

final class Audioplayer_1607211074_63b73bc836DetailsListener implements DetailsListener {
	final Audioplayer_1607211074_63b73bc836 outer;
	final AudioItem item;

	Audioplayer_1607211074_63b73bc836DetailsListener(Audioplayer_1607211074_63b73bc836 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onDetails(TrackDetails trackDetails) {
		// The reading dialog is removed and periodic track updates are stopped before the details
		// dialog is shown.
		outer.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
		outer.updateTrackPeriodicallyOff();
		outer.trackTitle = item.title;
		// A null details object still opens the dialog, with artist, album and genre set to empty
		// strings so no earlier track's values stay in the fields.
		if (trackDetails != null) {
			outer.trackArtist = trackDetails.artist;
			outer.trackAlbum = trackDetails.album;
			outer.trackGenre = trackDetails.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// The comment is blanked on both paths, because only artist, album and genre are taken
		// from the details.
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.fillInTrackDetails();

		outer.showingTrackDetails = true;
		outer.enableDisableComponents();
		outer.showDialog(AudioplayerScreen.DIALOG_TRACK_DETAILS);
	}
}
