/*
 * Listener tied to one activity and one item. When metadata arrives it shows track info for that
 * item. For error codes -3 or -1 it stores the returned html on the activity.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio468226$16
    implements StreamInfoTask.AudioLoadListener
{

    final Audio468226 activity;
    final AudioItem item;

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    Audio468226$16(Audio468226 audio468226, AudioItem audioitem)
    {
        activity = audio468226;
        item = audioitem;
    }
}
