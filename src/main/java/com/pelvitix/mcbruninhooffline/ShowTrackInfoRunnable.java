/*
 * Opens the track info dialog from the item alone: it removes dialog 3, clears the pending task
 * and item, takes title and description from the item, blanks the artist, album, year and
 * shoutcast fields, resets scroll, then shows dialog 2.
 */
package com.pelvitix.mcbruninhooffline;

final class ShowTrackInfoRunnable implements Runnable
{
    ShowTrackInfoRunnable(Audio553184 _audio, AudioItem _item)
    {
       super();
       audio = _audio;
       item = _item;
    }


    @Override
    public final void run()
    {
       audio.removeDialog(3);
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
    } // end method run
    
    
    private final Audio553184 audio;
    final AudioItem item;
   
}
