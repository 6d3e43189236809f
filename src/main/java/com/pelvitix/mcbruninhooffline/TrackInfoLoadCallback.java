package com.pelvitix.mcbruninhooffline;

/**
 * Fills the track info fields from the loaded info and switches dialog 3 to dialog 2.
 */
final class TrackInfoLoadCallback implements DialogListener
{
    TrackInfoLoadCallback(Audio553184 _audio, AudioItem _item)
    {
       super();
       audio = _audio;
       item = _item;
    }
   
    
    @Override
    public final void onInfoLoaded(TrackInfo info)
    {
       audio.removeDialog(3);
       audio.removePlayingView();

       audio.trackInfoTitle = item.title;
       // Without info, the fields are blanked so values from an earlier track are not shown.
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
       audio.trackInfoShoutcast = "";
       audio.trackInfoDescription = item.description;
       audio.updateTrackDrawable();
       audio.showingTrackInfo = true;
       audio.addTrackInfoView();
       
       // Shown last, after every field and the view are in place.
       audio.showDialog(2);
    }
    
    
    private final Audio553184 audio;
    final AudioItem item;
   
}
