/*
 * Fills the Audio553169 track fields for one AudioItem once track info arrives, then swaps dialog
 * 3 for dialog 2. Title and path come from the item, and artist, album and year come from the
 * info.
 */
package com.pelvitix.mcbruninhooffline;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio553169 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio553169 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio553169.resetTrackInfo(this.audio);
        this.audio.title = this.item.title;
        if (info != null) {
            this.audio.artist = info.artist;
            this.audio.album = info.album;
            this.audio.year = info.year;
        } else {
            this.audio.artist = "";
            this.audio.album = "";
            this.audio.year = "";
        }
        this.audio.comment = "";
        this.audio.path = this.item.description;
        Audio553169.refreshTrackFields(this.audio);
        this.audio.hasTrackInfo = true;
        Audio553169.clearSelection(this.audio);
        // The dialog is shown only after every field is set and refreshed.
        this.audio.showDialog(2);
    }
}
