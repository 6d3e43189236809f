/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.pelvitix.mcbruninhooffline;

import android.widget.Toast;

final class Audio553179$19
    implements Runnable {

    final Audio553179 activity;

    Audio553179$19(Audio553179 audio553179)
    {
        activity = audio553179;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
