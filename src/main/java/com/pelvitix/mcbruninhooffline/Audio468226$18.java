/*
 * Opens the track-info dialog for one item without looked-up details. It removes dialog 3 and
 * clears the pending task. Title and description come from the item, the other fields are blanked,
 * the scroll is reset and dialog 2 is shown.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio468226$18
    implements Runnable
{

    final Audio468226 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio468226$18(Audio468226 audio468226, AudioItem audioitem)
    {
        activity = audio468226;
        item = audioitem;
    }
}
