package com.valrovan.amjad;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable
{
    final com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    TrackInfoErrorNotifier(com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57 activity)
    {
        outer = activity;
    }
}
