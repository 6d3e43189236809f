package com.pelvitix.mcbruninhooffline;

final class Audio553181$17 implements TrackInfoCallback {
	final Audio553181 this$0;
	final AudioItem val$item;

	Audio553181$17(Audio553181 audio553181, AudioItem audioItem) {
		this.this$0 = audio553181;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null trackInfo blanks artist, album and year, so no values from an earlier track
		// remain shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) is called.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
