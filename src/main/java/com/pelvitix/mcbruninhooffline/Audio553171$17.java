package com.pelvitix.mcbruninhooffline;

final class Audio553171$17 implements TrackInfoCallback {

    final Audio553171 owner;
    final AudioItem item;

    Audio553171$17(Audio553171 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio553171.access$5300(owner);
        owner.infoName = item.name;
        // A null result clears the artist, title and album to empty strings so values from a
        // previously shown track do not carry over.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoTitle = trackInfo.title;
            owner.infoAlbum = trackInfo.album;
        } else {
            owner.infoArtist = "";
            owner.infoTitle = "";
            owner.infoAlbum = "";
        }
        owner.infoExtra = "";
        owner.infoPath = item.path;
        Audio553171.access$5100(owner);
        // Set before showDialog(2) so the dialog setup can see that the request came from this
        // callback.
        owner.infoDialogRequested = true;
        Audio553171.access$5500(owner);
        owner.showDialog(2);
    }
}
