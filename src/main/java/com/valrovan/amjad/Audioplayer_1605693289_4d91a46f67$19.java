package com.valrovan.amjad;

import android.widget.Toast;

final class Audioplayer_1605693289_4d91a46f67$19 implements Runnable
{
    /** Field this$0. */
    final Audioplayer_1605693289_4d91a46f67 this$0;

    Audioplayer_1605693289_4d91a46f67$19( Audioplayer_1605693289_4d91a46f67 this$0 )
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, so it does not stay on screen behind the toast.
        this$0.removeDialog( 3 );
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText( this$0,
                        R.string.unable_to_get_track_info,
                        1 ).show();
    }
}
