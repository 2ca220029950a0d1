/*
 * Shows dialog 2 for a track whose info was read. It closes the reading dialog, pauses the
 * screen's updates, copies the track and its details into the screen's info fields, and opens the
 * details.
 */
package com.ralrera.mohmad;

final class Audioplayer_1607211156_e7df96fc71DetailsListener implements DetailsListener {
	
	final Audioplayer_1607211156_e7df96fc71 outer;

	Audioplayer_1607211156_e7df96fc71DetailsListener(Audioplayer_1607211156_e7df96fc71 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final AudioItem item;

	@Override
	public final void onDetails(final TrackDetails details) {
		outer.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
		outer.updateTrackPeriodicallyOff();
		outer.infoTitle = item.title;					
		// A null details gives empty artist, album and year.
		if (details != null) {
			outer.infoArtist = details.artist;
			outer.infoAlbum = details.album;		
			outer.infoYear = details.year;		
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";		
			outer.infoYear = "";		
		}			
		outer.infoExtra = "";
		outer.infoPath = item.path;
		outer.fillInTrackDetails();
		// Set before enableDisableComponents, so the info control turns off while dialog 2 shows.
		outer.showingTrackInfo = true;
		outer.enableDisableComponents();
		outer.showDialog(AudioplayerScreen.DIALOG_TRACK_DETAILS);		
	}
}
