/*
 * Callback that removes dialog 3, clears the pending info task and item, fills the track-info
 * fields from the item and the loaded TrackInfo, and shows dialog 2.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio468224$17 implements TrackInfoCallback {
    final Audio468224 audio;
    final AudioItem item;

    Audio468224$17(Audio468224 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo ti) {
        this.audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog with artist, album and year blank; the Shoutcast
        // field and scroll position are reset in both cases.
        if(ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
