package com.ralrera.mohmad;

final class Audioplayer_1607211074_63b73bc836TrackCallback implements TrackInfoFetcher.TrackCallback {
	final Audioplayer_1607211074_63b73bc836 outer;
	final AudioItem item;

	Audioplayer_1607211074_63b73bc836TrackCallback(Audioplayer_1607211074_63b73bc836 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.onTrackInfoLoaded(item, trackInfo);
	}

	@Override
	public final void onError(String errorText, int errorCode) {
		// Only read and open errors store the text on the activity. All other codes are dropped
		// here.
		if ((errorCode == TrackInfoFetcher.ERROR_READING) || (errorCode == TrackInfoFetcher.ERROR_OPENING))
			outer.trackInfoError = errorText;
	}
}
