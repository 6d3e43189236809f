/*
 * Dismisses dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track
 * info could not be obtained.
 */
package com.pelvitix.mcbruninhooffline;

import android.widget.Toast;

final class Audio553178$19
    implements Runnable
{

    final Audio553178 audio;

    Audio553178$19(Audio553178 audio553178)
    {
        audio = audio553178;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
