/*
 * Opens the track details dialog for an audio item that has no read details, after removing the
 * reading dialog and stopping periodic track updates.
 */
package com.ralrera.mohmad;

final class Audioplayer_1607211074_63b73bc836EmptyDetailsRunnable implements Runnable {
	final Audioplayer_1607211074_63b73bc836 outer;
	final AudioItem item;

	Audioplayer_1607211074_63b73bc836EmptyDetailsRunnable(Audioplayer_1607211074_63b73bc836 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
		outer.updateTrackPeriodicallyOff();
		outer.enableDisableComponents();
		outer.trackTitle = item.title;
		// Artist, album, genre and comment are blanked so that none of them keep values from a
		// track shown before.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		outer.fillInTrackDetails();

		outer.showingTrackDetails = true;
		outer.showDialog(AudioplayerScreen.DIALOG_TRACK_DETAILS);
	}
}
