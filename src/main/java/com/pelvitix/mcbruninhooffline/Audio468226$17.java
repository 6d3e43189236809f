/*
 * When track info arrives, this removes dialog 3 and clears the pending task and item. It fills
 * the activity's track-info fields from the item and the result, resets the scroll and shows
 * dialog 2.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio468226$17
    implements TrackInfoCallback
{

    final Audio468226 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year left empty.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio468226$17(Audio468226 audio468226, AudioItem audioitem)
    {
        activity = audio468226;
        item = audioitem;
    }
}
