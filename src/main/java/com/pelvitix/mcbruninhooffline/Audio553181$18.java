/*
 * Performs the same dialog swap without any lookup result: it clears the pending task and item,
 * and keeps only the item's title and description. Artist, album, year and the shoutcast field
 * become empty, scroll resets to 0, and then dialog 2 is shown.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553181$18 implements Runnable {
	final Audio553181 activity;
	final AudioItem item;

	Audio553181$18(Audio553181 audio553181, AudioItem audioItem) {
		this.activity = audio553181;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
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
