/*
 * Handles a failed track-info lookup: it closes dialog 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.pelvitix.mcbruninhooffline;

import android.widget.Toast;

final class Audio468225$19 implements Runnable {
		final Audio468225 activity;
		
		Audio468225$19(Audio468225 activity) {
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
