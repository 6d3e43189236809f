package com.pelvitix.mcbruninhooffline;

// Listener showing the track info once it is loaded
final class Audio553168$17 implements TrackInfoListener
{
	final Audio553168 activity;
	final AudioItem audioItem;

	Audio553168$17(final Audio553168 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti)
	{
		// Hide the progress dialog
		activity.removeDialog(3);
		Audio553168.access$5300(activity);
		activity.trackTitle = audioItem.title;
		// A null TrackInfo still shows the dialog, with artist, album and year blanked so values
		// from an earlier track do not remain.
		if (ti != null)
		{
			activity.trackArtist = ti.artist;
			activity.trackAlbum = ti.album;
			activity.trackYear = ti.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// The shoutcast field is always cleared here.
		activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;
		Audio553168.access$5100(activity);
		activity.trackInfoVisible = true;
		// Prepare track info dialog
		Audio553168.access$5500(activity);
		// Show track info dialog
		activity.showDialog(2);
	}
}
