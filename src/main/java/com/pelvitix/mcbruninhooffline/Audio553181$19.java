/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, without changing
 * any track-info fields.
 */
package com.pelvitix.mcbruninhooffline;

import android.widget.Toast;

final class Audio553181$19 implements Runnable {
	final Audio553181 activity;
	
	Audio553181$19(Audio553181 audio553181) {
		this.activity = audio553181;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
