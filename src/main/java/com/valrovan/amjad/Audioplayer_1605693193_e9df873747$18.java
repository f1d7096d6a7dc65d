package com.valrovan.amjad;

final class Audioplayer_1605693193_e9df873747$18
	implements Runnable
{

	final Audioplayer_1605693193_e9df873747 outer;
	final AudioItem item;

	@Override
	public final void run()
	{
		// Shows the same dialog as the track-info callback, with every lookup field blank. Only
		// the title and description come from the item.
		outer.removeDialog(3);
		outer.dismissTrackInfoDialog();
		outer.showInfo();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackYear = "";
		outer.trackDescription = item.description;
		outer.displayTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audioplayer_1605693193_e9df873747$18(Audioplayer_1605693193_e9df873747 audioplayer_1605693193_e9df873747, AudioItem audioitem)
	{
		outer = audioplayer_1605693193_e9df873747;
		item = audioitem;
	}
}
