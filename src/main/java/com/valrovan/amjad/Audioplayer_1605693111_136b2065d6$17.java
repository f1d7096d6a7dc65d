package com.valrovan.amjad;

final class Audioplayer_1605693111_136b2065d6$17 implements TrackInfoCallback
{
	final Audioplayer_1605693111_136b2065d6 outer;

	final AudioItem item;

	Audioplayer_1605693111_136b2065d6$17(
		Audioplayer_1605693111_136b2065d6 audio,
		AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		Audioplayer_1605693111_136b2065d6.access$5300(outer);
		outer.trackTitle = this.item.title;
		// With no info, the fields are blanked so values from the previous track do not show in
		// the dialog.
		if( info != null )
		{
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackGenre = info.genre;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackUrl = this.item.path;

		Audioplayer_1605693111_136b2065d6.access$5100(outer);

		// Set before showDialog(2), so the flag is already true while the dialog is being created.
		outer.trackDialogRequested = true;
		Audioplayer_1605693111_136b2065d6.access$5500(outer);
		outer.showDialog(2);
	}
}
