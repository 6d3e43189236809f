/*
 * Closes dialog 3 and shows the unable-to-get-track-info message as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
package com.pelvitix.mcbruninhooffline;

import android.widget.Toast;

final class Audio553175$19 implements Runnable {
	final Audio553175 activity;

	Audio553175$19(final Audio553175 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
