/*
 * Fills Audio553184's track info fields from a loaded TrackInfo and then shows dialog 2, clearing
 * the pending task and item first so another lookup can start.
 */
package com.pelvitix.mcbruninhooffline;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    TrackInfoLoadCallback(Audio553184 _audio, AudioItem _item)
    {
       super();
       audio = _audio;
       item = _item;
    }
   
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
       audio.removeDialog(3);
       audio.infoTask = null;
       audio.pendingItem = null;

       audio.trackInfoTitle = item.title;
       // A null result still opens the dialog, with the artist, album and year left blank.
       if (null != info)
       {
          audio.trackInfoArtist = info.artist;
          audio.trackInfoAlbum = info.album;
          audio.trackInfoYear = info.year;
       }
       else
       {
          audio.trackInfoArtist = "";
          audio.trackInfoAlbum = "";
          audio.trackInfoYear = "";
       }
       // The shoutcast field is always blanked, whatever the result holds.
       audio.trackInfoShoutcast = "";
       audio.trackInfoDescription = item.description;
       audio.trackInfoScrollY = 0;
       audio.showingTrackInfo = true;
       
       // Shown last, after every field is in place.
       audio.showDialog(2);
    }
    
    
    private final Audio553184 audio;
    final AudioItem item;
   
}
