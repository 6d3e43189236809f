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
		// This mirrors the null-info case of the TrackInfoCallback path.
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Show track info dialog
		activity.showDialog(2);
	}
}
