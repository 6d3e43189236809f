package com.pelvitix.mcbruninhooffline;

final class Audio553181$16 implements StreamInfoTask.AudioLoadListener {
	final Audio553181 activity;
	final AudioItem item;

	Audio553181$16(Audio553181 audio553181, AudioItem audioItem) {
		this.activity = audio553181;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onLoadError(String url, int responseCode) {
		// Keep the stream URL only for the error codes -3 and -1.
		if ( ! (responseCode == -3 || responseCode == -1) ) {
			return;
		}
		// Other codes leave lastHtml unchanged, so it keeps the most recent -3 or -1 URL.
		this.activity.lastHtml = url;
	}
}
