/*
 * Passes stream-info results to the Audio553178 screen: metadata goes to showTrackInfo together
 * with the item it was requested for, and only error codes -3 and -1 keep their text in lastHtml.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553178$16 implements StreamInfoTask.AudioLoadListener
{

    final Audio553178 audio;
    final AudioItem item;

    Audio553178$16(Audio553178 audio553178, AudioItem audioitem)
    {
        audio = audio553178;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Other error codes are ignored, and lastHtml keeps its previous value.
        if (i == -3 || i == -1)
        {
            audio.lastHtml = s;
        }
    }
}
