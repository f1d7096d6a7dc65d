package com.valrovan.amjad;

final class Audioplayer_1605693193_e9df873747$17
	implements TrackInfoCallback
{

	final Audioplayer_1605693193_e9df873747 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.dismissTrackInfoDialog();
		outer.trackTitle = item.title;
		// A null trackinfo still shows the dialog with artist, album and genre blank. The year is
		// blanked in either case.
		if (trackinfo != null)
		{
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackGenre = trackinfo.genre;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackYear = "";
		outer.trackDescription = item.description;
		outer.displayTrackInfo();
		// Set only after displayTrackInfo has filled in the fields.
		outer.showingTrackInfo = true;
		outer.showInfo();
		outer.showDialog(2);
	}

	Audioplayer_1605693193_e9df873747$17(Audioplayer_1605693193_e9df873747 audioplayer_1605693193_e9df873747, AudioItem audioitem)
	{
		outer = audioplayer_1605693193_e9df873747;
		item = audioitem;
	}
}
