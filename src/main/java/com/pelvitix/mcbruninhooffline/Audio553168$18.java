package com.pelvitix.mcbruninhooffline;

// Task showing the track info without any loaded details
final class Audio553168$18 implements Runnable
{
	final Audio553168 activity;
	final AudioItem audioItem;

	Audio553168$18(final Audio553168 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() 
	{
		// Hide the progress dialog
		activity.removeDialog(3);
		// This mirrors the null-info case of the TrackInfoListener path, but here access$5500 runs
		// before the track fields are assigned.
		Audio553168.access$5300(activity);
		// Prepare track info dialog
		Audio553168.access$5500(activity);
		activity.trackTitle = audioItem.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;
		Audio553168.access$5100(activity);
		activity.trackInfoVisible = true;
		// Show track info dialog
		activity.showDialog(2);
	}
}
