package com.pelvitix.mcbruninhooffline;

import android.widget.Toast;

// Task run when the track info could not be loaded
final class Audio553168$19 implements Runnable
{
	final Audio553168 activity;

	Audio553168$19(final Audio553168 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run() 
	{
		// Hide the progress dialog
		activity.removeDialog(3);
		// No track fields change and no info dialog opens; only a long toast is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
