package com.valrovan.amjad;

import android.widget.Toast;

final class Audioplayer_1605693073_228631479b$19
  implements Runnable
{
  final Audioplayer_1605693073_228631479b activity;
  
  Audioplayer_1605693073_228631479b$19(Audioplayer_1605693073_228631479b activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
