/*
 * Removes dialog 3 and shows a toast with the unable-to-get-track-info message.
 */
package com.pelvitix.mcbruninhooffline;

import android.widget.Toast;

final class Audio468226$19
    implements Runnable
{

    final Audio468226 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio468226$19(Audio468226 audio468226)
    {
        activity = audio468226;
    }
}
