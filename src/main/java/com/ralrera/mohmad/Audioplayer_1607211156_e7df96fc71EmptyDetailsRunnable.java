/*
 * Shows dialog 2 for a track with no readable details, filling in only its title and path and
 * leaving the other fields empty.
 */
package com.ralrera.mohmad;

final class Audioplayer_1607211156_e7df96fc71EmptyDetailsRunnable implements Runnable {
	
	final Audioplayer_1607211156_e7df96fc71 outer;

	Audioplayer_1607211156_e7df96fc71EmptyDetailsRunnable(Audioplayer_1607211156_e7df96fc71 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final AudioItem item;
	
	@Override
	public final void run() {
		outer.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
		outer.updateTrackPeriodicallyOff();
		outer.enableDisableComponents();
		outer.infoTitle = item.title;					
		outer.infoArtist = "";
		outer.infoAlbum = "";		
		outer.infoYear = "";		
		outer.infoExtra = "";
		// The path stands in for the missing details, so the dialog still tells where the track
		// is.
		outer.infoPath = item.path;
		outer.fillInTrackDetails();
		outer.showingTrackInfo = true;
		outer.showDialog(AudioplayerScreen.DIALOG_TRACK_DETAILS);
	}
	
}
