package com.valrovan.amjad;

import android.widget.Toast;

/**
 * Failure path: removes waiting dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1605693033_9857381321$19 implements Runnable
{
    final Audioplayer_1605693033_9857381321 outer;

    Audioplayer_1605693033_9857381321$19(Audioplayer_1605693033_9857381321 outer)
    {
        super();
        this.outer = outer;
    }
    
    @Override
    public final void run()
    {
        // turn off waiting dialog
        outer.removeDialog(3);
        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
