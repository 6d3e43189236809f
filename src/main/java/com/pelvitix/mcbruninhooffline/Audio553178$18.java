/*
 * Opens track-info dialog 2 without any lookup result, filling only the item's title and
 * description and blanking artist, album, year and shoutcast.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553178$18
    implements Runnable
{

    final Audio553178 audio;
    final AudioItem item;

    Audio553178$18(Audio553178 audio553178, AudioItem audioitem)
    {
        audio = audio553178;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the same sequence as the track-info callback.
        audio.removeDialog(3);
        // Clearing infoTask and pendingItem before the dialog opens leaves no lookup marked as
        // pending.
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
