/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, with Audio553184
 * as the context.
 */
package com.pelvitix.mcbruninhooffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{


    TrackInfoErrorRunnable(Audio553184 _audio)
    {
       super();
       audio = _audio;
    }

    
    @Override
    public final void run()
    {
       audio.removeDialog(3);
       Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }


    private final Audio553184 audio;
    
}
