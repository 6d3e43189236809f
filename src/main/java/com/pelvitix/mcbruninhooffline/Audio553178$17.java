/*
 * Handles a finished track-info lookup: it dismisses dialog 3, clears the pending task and item,
 * fills the track-info fields on the screen, and then opens dialog 2.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553178$17 implements TrackInfoCallback
{

    final Audio553178 audio;
    final AudioItem item;

    Audio553178$17(Audio553178 audio553178, AudioItem audioitem)
    {
        audio = audio553178;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the dialog never shows values left over
        // from an earlier track.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
