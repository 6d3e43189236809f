package com.pelvitix.mcbruninhooffline;

// Listener for loading the metadata of a track
final class Audio553168$16 implements StreamInfoTask.AudioLoadListener
{
	final Audio553168 activity;
	final AudioItem audioItem;

	Audio553168$16(final Audio553168 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata track)
	{
		// Show the track info
		activity.showTrackInfo(audioItem, track);
	}

	@Override
	public final void onLoadError(final String msg, final int errNo)
	{
		// Only error codes -3 and -1 store the message on the activity; any other code leaves
		// lastBadHtml unchanged.
		if ((errNo == -3) || (errNo == -1))
			// Cache in memory
			activity.lastBadHtml = msg;
	}
}
