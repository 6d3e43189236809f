/*
 * Shows dialog 2 for an AudioItem without any fetched info: removes dialog 3, resets the track
 * fields and clears the selection, then takes title and path from the item and blanks artist,
 * album, year and comment.
 */
package com.pelvitix.mcbruninhooffline;

final class TrackInfoLoadedRunnable implements Runnable {
    final Audio553169 audio;
    final AudioItem item;

    TrackInfoLoadedRunnable(Audio553169 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio553169.resetTrackInfo(this.audio);
        // Unlike TrackInfoLoadedCallback, the selection is cleared before the fields are filled,
        // not after.
        Audio553169.clearSelection(this.audio);
        this.audio.title = this.item.title;
        this.audio.artist = "";
        this.audio.album = "";
        this.audio.year = "";
        this.audio.comment = "";
        this.audio.path = this.item.description;
        Audio553169.refreshTrackFields(this.audio);
        this.audio.hasTrackInfo = true;
        this.audio.showDialog(2);
    }
}
