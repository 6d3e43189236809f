/*
 * Closes dialog 3, clears the pending track request, and opens dialog 2 showing only the item's
 * title and description, with every other info field reset to an empty string.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553171$18 implements Runnable {

    final Audio553171 owner;
    final AudioItem item;

    Audio553171$18(Audio553171 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.infoName = item.title;
        owner.infoArtist = "";
        owner.infoTitle = "";
        owner.infoAlbum = "";
        owner.infoExtra = "";
        owner.infoPath = item.description;
        owner.trackInfoScrollY = 0;
        owner.infoDialogRequested = true;
        owner.showDialog(2);
    }
}
