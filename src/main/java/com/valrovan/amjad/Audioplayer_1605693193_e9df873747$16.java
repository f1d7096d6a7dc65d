package com.valrovan.amjad;

final class Audioplayer_1605693193_e9df873747$16
	implements PlaylistFetcher.Callback
{

	final Audioplayer_1605693193_e9df873747 outer;
	final AudioItem item;

	@Override
	public final void onResult(FetchResult fetchresult)
	{
		// Passes on the item captured when this callback was created.
		outer.handleFetchResult(item, fetchresult);
	}

	/**
	 * A later kept message overwrites an earlier one; nothing here clears it.
	 */
	@Override
	public final void onError(String s, int i)
	{
		// Only the messages for codes -3 and -1 are kept.
		if (i == -3 || i == -1)
			outer.lastErrorMessage = s;
	}

	Audioplayer_1605693193_e9df873747$16(Audioplayer_1605693193_e9df873747 audioplayer_1605693193_e9df873747, AudioItem audioitem)
	{
		outer = audioplayer_1605693193_e9df873747;
		item = audioitem;
	}
}
