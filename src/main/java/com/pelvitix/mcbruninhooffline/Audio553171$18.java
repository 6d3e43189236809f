package com.pelvitix.mcbruninhooffline;

final class Audio553171$18 implements Runnable {

    final Audio553171 owner;
    final AudioItem item;

    Audio553171$18(Audio553171 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fills the same info fields as the info callback, but with empty metadata, so dialog 2
        // still shows the name and path.
        owner.removeDialog(3);
        Audio553171.access$5300(owner);
        Audio553171.access$5500(owner);
        owner.infoName = item.name;
        owner.infoArtist = "";
        owner.infoTitle = "";
        owner.infoAlbum = "";
        owner.infoExtra = "";
        owner.infoPath = item.path;
        Audio553171.access$5100(owner);
        owner.infoDialogRequested = true;
        owner.showDialog(2);
    }
}
