/*
 * Passes loaded metadata to the owner for this item, and keeps the error reason only when the code
 * is -3 or -1, ignoring every other error code.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553171$16 implements StreamInfoTask.AudioLoadListener {

    final Audio553171 owner;
    final AudioItem item;

    Audio553171$16(Audio553171 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onLoadError(String reason, int error) {
        if (error == -3 || error == -1) {
            owner.loadErrorMessage = reason;
        }
    }

}
