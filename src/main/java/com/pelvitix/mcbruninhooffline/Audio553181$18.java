package com.pelvitix.mcbruninhooffline;

final class Audio553181$18 implements Runnable {
	final Audio553181 this$0;
	final AudioItem val$item;

	Audio553181$18(Audio553181 audio553181, AudioItem audioItem) {
		this.this$0 = audio553181;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// The result matches a null trackInfo in Audio553181$17: title and description come from
		// the item, and every other field is empty.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
