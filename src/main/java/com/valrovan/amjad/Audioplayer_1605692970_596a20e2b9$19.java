package com.valrovan.amjad;

import android.widget.Toast;

final class Audioplayer_1605692970_596a20e2b9$19 implements Runnable {

	final Audioplayer_1605692970_596a20e2b9 this$0;

	/**
	 * Closes dialog 3 and reports the failure. The duration 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(Audioplayer_1605692970_596a20e2b9$19.this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audioplayer_1605692970_596a20e2b9$19(Audioplayer_1605692970_596a20e2b9 audioplayer_1605692970_596a20e2b) {
		this.this$0 = audioplayer_1605692970_596a20e2b;
	}
}
