/*
 * Forwards loaded track metadata to the activity to display with its item, and stores an error
 * message on the activity only for severity -3 or -1.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553179$16 implements StreamInfoTask.AudioLoadListener {

    final Audio553179 activity;
    final AudioItem item;

    Audio553179$16(Audio553179 audio553179, AudioItem audioitem)
    {
        activity = audio553179;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(com.pelvitix.mcbruninhooffline.TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

	@Override
	public final void onLoadError(String message, int severity) {
		// Any other severity is ignored.
		if ( severity == -3 || severity == -1 ) {
			activity.lastBadHtml = message;
		}
	}

}
