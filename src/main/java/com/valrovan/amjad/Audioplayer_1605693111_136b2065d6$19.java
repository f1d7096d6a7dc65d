package com.valrovan.amjad;

import android.widget.Toast;

final class Audioplayer_1605693111_136b2065d6$19 implements Runnable
{
	final Audioplayer_1605693111_136b2065d6 outer;

	Audioplayer_1605693111_136b2065d6$19(final Audioplayer_1605693111_136b2065d6 audio)
	{
		this.outer = audio;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and shows only a toast. No track dialog is opened on this path.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
