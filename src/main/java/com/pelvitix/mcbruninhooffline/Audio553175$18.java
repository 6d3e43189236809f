/*
 * Fallback that shows the track-info dialog with only the item's title and description, taking the
 * same steps as Audio553175$17 with a null result: dialog 3 closed, pending task and item cleared,
 * scroll reset, dialog 2 opened.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553175$18 implements Runnable {
	final Audio553175 activity;
	final AudioItem item;

	Audio553175$18(final Audio553175 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.currentInfoTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
