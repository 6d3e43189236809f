/*
 * Handles a finished track-info lookup: it removes dialog 3, clears the pending task and item,
 * fills the activity's track-info fields and shows dialog 2. Title and description always come
 * from the item; artist, album and year come from the result, or are empty when it is null.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553179$17 implements TrackInfoCallback {

    final Audio553179 activity;
    final AudioItem item;

    Audio553179$17(Audio553179 audio553179, AudioItem audioitem)
    {
        activity = audio553179;
        item = audioitem;
    }

    @Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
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
        // Cleared in both cases.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // All fields are assigned before the scroll offset is reset for this item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
