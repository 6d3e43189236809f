/*
 * Listens to a stream-info request for one AudioItem. Loaded metadata goes to the activity's
 * showTrackInfo, and errors with code -3 or -1 store the failing id in lastInfoUrl, while other
 * codes are ignored.
 */
package com.pelvitix.mcbruninhooffline;

		final class Audio468225$16 implements StreamInfoTask.AudioLoadListener {
			final Audio468225	activity;
			final AudioItem		item;
			
			Audio468225$16(Audio468225 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}
			
			@Override
			public final void onMetadataLoaded(TrackMetadata metadata) {
				activity.showTrackInfo(item, metadata);
			}
			
			@Override
			public final void onLoadError(String id, int errorCode) {
				if ((errorCode == -3) || (errorCode == -1)) {
					activity.lastInfoUrl = id;
				}
			}
		}
