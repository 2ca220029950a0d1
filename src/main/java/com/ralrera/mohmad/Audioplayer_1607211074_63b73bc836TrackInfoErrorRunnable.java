package com.ralrera.mohmad;

import android.widget.Toast;

final class Audioplayer_1607211074_63b73bc836TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1607211074_63b73bc836 outer;

	Audioplayer_1607211074_63b73bc836TrackInfoErrorRunnable(Audioplayer_1607211074_63b73bc836 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		// A duration of 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
