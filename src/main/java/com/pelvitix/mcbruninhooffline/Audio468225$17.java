/*
 * Ends a track-info lookup for one AudioItem. It closes dialog 3 and clears the pending task and
 * item, copies the item's title and description plus the result's artist, album and year into the
 * activity, then opens dialog 2 scrolled to the top.
 */
package com.pelvitix.mcbruninhooffline;

final class Audio468225$17 implements TrackInfoCallback {
		final Audio468225	activity;
		final AudioItem		item;
	
		Audio468225$17(Audio468225 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
	
		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			activity.removeDialog(3);
			
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			
			activity.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year left blank.
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			
			activity.showDialog(2);
		}
	}
