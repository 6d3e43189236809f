/*
 * Runs the same steps as the TrackInfoCallback in Audio468224$17 without a TrackInfo: it removes
 * dialog 3, clears the pending task and item, fills the track-info fields from the item alone with
 * the other fields blank, and shows dialog 2.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio468224$18 implements Runnable {
    final Audio468224 audio;
    final AudioItem item;

    Audio468224$18(Audio468224 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
