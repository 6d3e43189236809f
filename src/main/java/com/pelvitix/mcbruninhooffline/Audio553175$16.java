package com.pelvitix.mcbruninhooffline;

/**
 * Forwards stream info for the item this listener was created for.
 */
final class Audio553175$16 implements ShoutcastInfoReader.Listener {
    final Audio553175 activity;
    final AudioItem item;
    
    Audio553175$16(final Audio553175 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
    }

    @Override
    public final void onInfo(final ShoutcastInfo info) {
            this.activity.onShoutcastInfo(this.item, info);
    }

    @Override
    public final void onError(final String url, final int code) {
            // Only codes -3 and -1 record the URL as last checked. Other codes leave
            // lastCheckedUrl unchanged.
            if (-3 == code || -1 == code) {
                    this.activity.lastCheckedUrl = url;
            }
    }
}
