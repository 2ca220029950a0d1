/*
 * Ends a failed fetch by closing the reading dialog and showing a long toast; dialog 2 is not
 * opened and the updates keep running.
 */
package com.ralrera.mohmad;

import android.widget.Toast;

final class Audioplayer_1607211156_e7df96fc71TrackInfoErrorRunnable implements Runnable {
	
	final Audioplayer_1607211156_e7df96fc71 outer;

	Audioplayer_1607211156_e7df96fc71TrackInfoErrorRunnable(Audioplayer_1607211156_e7df96fc71 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
