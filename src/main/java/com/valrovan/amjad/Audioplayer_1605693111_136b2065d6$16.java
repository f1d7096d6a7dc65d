package com.valrovan.amjad;

final class Audioplayer_1605693111_136b2065d6$16 implements PlaylistFetcher.Callback
{
	final Audioplayer_1605693111_136b2065d6 outer;

	final AudioItem item;

	Audioplayer_1605693111_136b2065d6$16(
		Audioplayer_1605693111_136b2065d6 audio,
		AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final FetchResult result)
	{
		Audioplayer_1605693111_136b2065d6.access$3300(outer, this.item, result);
	}

	@Override
	public final void onError(final String m, final int code)
	{
		// Only codes -3 and -1 store the message. Every other code is ignored.
		if (code == -3 || code == -1)
		{
			outer.errorMessage = m;
		}
	}
}
