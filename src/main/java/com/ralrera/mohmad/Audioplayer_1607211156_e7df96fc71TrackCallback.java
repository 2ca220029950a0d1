/*
 * Fetch callback that ties a result to its item: read and open errors are stored on the screen,
 * and the info goes to onTrackInfoLoaded.
 */
package com.ralrera.mohmad;

/**
 * Callback for a single track's info, bound to the item it was created for.
 */
final class Audioplayer_1607211156_e7df96fc71TrackCallback implements TrackInfoFetcher.TrackCallback {
	
	final Audioplayer_1607211156_e7df96fc71 outer;

	Audioplayer_1607211156_e7df96fc71TrackCallback(Audioplayer_1607211156_e7df96fc71 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final AudioItem item;
	
	@Override
	public final void onError(String error, int errorcode) {
		// Only read and open errors are stored in trackError; other codes are ignored.
		if (errorcode == TrackInfoFetcher.ERROR_READING || errorcode == TrackInfoFetcher.ERROR_OPENING)
			outer.trackError = error;					
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// onTrackInfoLoaded reads trackError, so an error stored by onError before this call shows
		// the error toast instead of details.
		outer.onTrackInfoLoaded(item, trackinfo);			
	}	
}
