package com.valrovan.amjad;

final class Audioplayer_1605693111_136b2065d6$18 implements Runnable
{
	final Audioplayer_1605693111_136b2065d6 outer;

	final AudioItem item;

	Audioplayer_1605693111_136b2065d6$18(
		Audioplayer_1605693111_136b2065d6 audio,
		AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1605693111_136b2065d6.access$5300(outer);
		Audioplayer_1605693111_136b2065d6.access$5500(outer);
		// Same steps as the track-info callback with null info: everything except title and URL is
		// blanked.
		outer.trackTitle = this.item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackUrl = this.item.path;

		Audioplayer_1605693111_136b2065d6.access$5100(outer);

		// Set before showDialog(2), as in the track-info callback.
		outer.trackDialogRequested = true;
		outer.showDialog(2);
	}
}
