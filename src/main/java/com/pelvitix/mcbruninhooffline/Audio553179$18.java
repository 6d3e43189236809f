/*
 * Shows the track-info dialog without any lookup result: it removes dialog 3, clears the pending
 * task and item, takes title and description from the item, empties the other fields, resets the
 * scroll and shows dialog 2.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553179$18 implements Runnable {
    final Audio553179 activity;
    final AudioItem item;

    Audio553179$18(Audio553179 audio553179, AudioItem audioitem)
    {
        activity = audio553179;
        item = audioitem;
    }

    @Override
	public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingItem = null;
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

}
