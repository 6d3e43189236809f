/*
 * Relays the result of a metadata load to Audio553184: loaded metadata is shown for the bound
 * item, and on error codes -3 or -1 only, the returned HTML is kept in lastBadHtml; other codes
 * are ignored.
 */
package com.pelvitix.mcbruninhooffline;

/* package private */ final class MetadataDownloadListener implements StreamInfoTask.AudioLoadListener
{
    MetadataDownloadListener(Audio553184 _audio, AudioItem _item)
    {
       super();
       audio = _audio;
       item = _item;
    }


    @Override
    public final void onMetadataLoaded(TrackMetadata trackInfo)
    {
       audio.showTrackInfo(item, trackInfo);
    }


    @Override
    public final void onLoadError(String lastBadHtml, int stat)
    {
       if (stat == -3  ||
           stat == -1)
       {
          audio.lastBadHtml = lastBadHtml;
       }
    }


    private final Audio553184 audio;
    private final AudioItem item;
}
