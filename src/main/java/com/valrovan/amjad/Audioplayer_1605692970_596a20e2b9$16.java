package com.valrovan.amjad;

final class Audioplayer_1605692970_596a20e2b9$16 implements PlaylistFetcher.Callback {

	final Audioplayer_1605692970_596a20e2b9 this$0;
	final AudioItem item;

	/**
	 * The owning player handles the fetch result, together with the item it was requested for.
	 */
	@Override
	public final void onResult(FetchResult result) {
		Audioplayer_1605692970_596a20e2b9.access$3300(this$0, Audioplayer_1605692970_596a20e2b9$16.this.item, result);
	}

	@Override
	public final void onError(String msg, int errorCode) {
		// Only codes -3 and -1 keep their message. All other errors are dropped without a trace.
		if (errorCode == -3 || errorCode == -1) {
			this$0.fetchErrorMessage = msg;
		}
	}

	Audioplayer_1605692970_596a20e2b9$16(Audioplayer_1605692970_596a20e2b9 audioplayer_1605692970_596a20e2b, AudioItem audioitem) {
		this.this$0 = audioplayer_1605692970_596a20e2b;
		this.item = audioitem;
	}
}
