package com.pelvitix.mcbruninhooffline;

import android.widget.Toast;

final class Audio553181$19 implements Runnable {
	final Audio553181 this$0;
	
	Audio553181$19(Audio553181 audio553181) {
		this.this$0 = audio553181;
	}

	@Override
	public final void run() {
		// This removes the same dialog id that the track info callbacks remove.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
