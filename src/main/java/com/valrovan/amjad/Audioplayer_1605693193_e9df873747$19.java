package com.valrovan.amjad;

import android.widget.Toast;

final class Audioplayer_1605693193_e9df873747$19
	implements Runnable
{

	final Audioplayer_1605693193_e9df873747 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG, and outer serves as the Context.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1605693193_e9df873747$19(Audioplayer_1605693193_e9df873747 audioplayer_1605693193_e9df873747)
	{
		outer = audioplayer_1605693193_e9df873747;
	}
}
