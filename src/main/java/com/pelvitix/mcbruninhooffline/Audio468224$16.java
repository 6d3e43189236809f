/*
 * Listener for one AudioItem: loaded metadata goes with the item to showTrackInfo, while a load
 * error with result code -3 or -1 stores the log tag as lastTrackInfoHtml and other codes are
 * ignored.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio468224$16 implements StreamInfoTask.AudioLoadListener {
    final Audio468224 audio;
    final AudioItem item;

    Audio468224$16(Audio468224 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onLoadError(String logTag, int resultCode) {
        if ((resultCode == -3) || (resultCode == -1)) {
            this.audio.lastTrackInfoHtml = logTag;
        }
    }
}
