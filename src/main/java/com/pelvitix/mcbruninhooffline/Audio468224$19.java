/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pelvitix.mcbruninhooffline;

import android.widget.Toast;

final class Audio468224$19 implements Runnable {
    final Audio468224 audio;

    Audio468224$19(Audio468224 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
