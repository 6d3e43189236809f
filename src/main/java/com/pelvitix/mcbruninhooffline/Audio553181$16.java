package com.pelvitix.mcbruninhooffline;

final class Audio553181$16 implements StreamInfoTask.AudioLoadListener {
	final Audio553181 this$0;
	final AudioItem val$item;

	Audio553181$16(Audio553181 audio553181, AudioItem audioItem) {
		this.this$0 = audio553181;
		this.val$item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}

	@Override
	public final void onLoadError(String url, int responseCode) {
		// Keep the stream URL only for the error codes -3 and -1.
		if ( ! (responseCode == -3 || responseCode == -1) ) {
			return;
		}
		// Other codes leave lastHtml unchanged, so it keeps the most recent -3 or -1 URL.
		this.this$0.lastHtml = url;
	}
}
