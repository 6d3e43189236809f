/*
 * Callback that closes dialog 3, clears the pending info task and item, and copies the item's
 * title and description plus any loaded artist, album and year into the activity's track-info
 * fields. It then resets the scroll and opens dialog 2.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio553175$17 implements TrackInfoCallback {
	final Audio553175 activity;
	final AudioItem item;

	Audio553175$17(final Audio553175 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.currentInfoTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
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
