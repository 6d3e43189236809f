/*
 * Handles a finished track-info lookup for one item: it removes dialog 3, clears the pending task
 * and item, fills the activity's track-info fields from the item and the result, and shows dialog
 * 2. A null result sets artist, album and year to empty strings instead of null.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553181$17 implements TrackInfoCallback {
	final Audio553181 activity;
	final AudioItem item;

	Audio553181$17(Audio553181 audio553181, AudioItem audioItem) {
		this.activity = audio553181;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackItem = null;
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
