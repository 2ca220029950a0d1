/*
 * Closes the reading-track-info dialog on the activity and shows a long toast saying the track
 * info could not be obtained.
 */
package com.ralrera.mohmad;

import android.widget.Toast;

final class Audioplayer_1607211074_63b73bc836TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1607211074_63b73bc836 outer;

	Audioplayer_1607211074_63b73bc836TrackInfoErrorRunnable(Audioplayer_1607211074_63b73bc836 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
