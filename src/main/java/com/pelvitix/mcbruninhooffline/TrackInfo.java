package com.pelvitix.mcbruninhooffline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a file, as AssetInfoTask and RemoteInfoTask read them. A tag the file lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String title;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    }
}
