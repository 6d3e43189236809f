/*
 * Callback run when track info arrives. It closes progress dialog 3, clears the pending task and
 * item, and copies the item's title and description with the info's artist, album and year into
 * the activity's track-info fields, using empty strings when the info is null. It then resets the
 * scroll position and opens dialog 2.
 */
package com.pelvitix.mcbruninhooffline;

// Listener showing the track info once it is loaded
final class Audio553168$17 implements TrackInfoCallback
{
	final Audio553168 activity;
	final AudioItem audioItem;

	Audio553168$17(final Audio553168 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo ti)
	{
		// Hide the progress dialog
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = audioItem.title;
		if (ti != null)
		{
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Show track info dialog
		activity.showDialog(2);
	}
}
