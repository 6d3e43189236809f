/*
 * Listener for an AudioItem's metadata load: on success it shows the track info on the activity,
 * and some failures record the URL.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553175$16 implements StreamInfoTask.AudioLoadListener {
    final Audio553175 activity;
    final AudioItem item;
    
    Audio553175$16(final Audio553175 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata info) {
            this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onLoadError(final String url, final int code) {
            // Only codes -3 and -1 store the URL in lastCheckedUrl; other codes are ignored.
            if (-3 == code || -1 == code) {
                    this.activity.lastCheckedUrl = url;
            }
    }
}
