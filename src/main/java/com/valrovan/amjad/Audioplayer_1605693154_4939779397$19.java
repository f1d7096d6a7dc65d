package com.valrovan.amjad;

import android.widget.Toast;

final class Audioplayer_1605693154_4939779397$19 implements Runnable {

    final Audioplayer_1605693154_4939779397 outer;

    Audioplayer_1605693154_4939779397$19(Audioplayer_1605693154_4939779397 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Shows a toast only. The media fields and mediaInfoReady are left as they were.
        outer.removeDialog(3);
        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG) .show();
    }

}
