/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.pelvitix.mcbruninhooffline;

import android.widget.Toast;

final class Audio553171$19 implements Runnable {

    final Audio553171 owner;

    Audio553171$19(Audio553171 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
