package com.pelvitix.mcbruninhooffline;

final class Audio553171$17 implements TrackInfoCallback {

    final Audio553171 owner;
    final AudioItem item;

    Audio553171$17(Audio553171 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.infoName = item.title;
        // A null result clears the artist, album and year to empty strings so values from a
        // previously shown track do not carry over.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoTitle = trackInfo.album;
            owner.infoAlbum = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoTitle = "";
            owner.infoAlbum = "";
        }
        owner.infoExtra = "";
        owner.infoPath = item.description;
        owner.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog setup can see that the request came from this
        // callback.
        owner.infoDialogRequested = true;
        owner.showDialog(2);
    }
}
