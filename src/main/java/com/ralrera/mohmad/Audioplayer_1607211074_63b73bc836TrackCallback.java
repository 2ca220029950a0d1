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
		// Only error codes -3 and -1 store the text on the activity. All other codes are dropped
		// here.
		if ((errorCode == -3) || (errorCode == -1))
			outer.trackInfoError = errorText;
	}
}
