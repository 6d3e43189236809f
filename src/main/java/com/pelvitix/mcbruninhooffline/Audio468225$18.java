/*
 * Opens track-info dialog 2 for one AudioItem with no lookup result. It follows the same steps as
 * a loaded result, but artist, album, year and shoutcast stay empty, so only the item's title and
 * description show.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio468225$18 implements Runnable {
		final Audio468225 activity;
		final AudioItem item;
		
		Audio468225$18(Audio468225 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			
			activity.showDialog(2);
		}
	}
