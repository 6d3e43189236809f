package com.pelvitix.mcbruninhooffline;

// Listener for loading the metadata of a track
final class Audio553168$16 implements TrackMetadataLoader.AudioLoadListener
{
	final Audio553168 activity;
	final AudioItem audioItem;

	Audio553168$16(final Audio553168 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackMetadata(final TrackMetadata track)
	{
		// Show the track info
		Audio553168.access$3300(activity, audioItem, track);
	}

	@Override
	public final void onLoadError(final String msg, final int errNo)
	{
		// Only error codes -3 and -1 store the message on the activity; any other code leaves
		// errorMessage unchanged.
		if ((errNo == -3) || (errNo == -1))
			// Cache in memory
			activity.errorMessage = msg;
	}
}
