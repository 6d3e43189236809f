/*
 * Passes stream-info results for one AudioItem to the Audio553169 screen: metadata goes to its
 * static applyTrackMetadata, and an error message is stored only for status codes -1 and -3.
 */
package com.pelvitix.mcbruninhooffline;

final class TrackInfoListener implements StreamInfoTask.AudioLoadListener {
	
	final Audio553169 audio;
	final AudioItem item;
	
	TrackInfoListener(Audio553169 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio553169.applyTrackMetadata(audio, item, metadata);
	}

    @Override
    public final void onLoadError(String errorMessage, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            audio.errorMessage = errorMessage;
        }
    }
}
