package com.valrovan.amjad;

final class Audioplayer_1605692970_596a20e2b9$17 implements TrackInfoCallback {

	final Audioplayer_1605692970_596a20e2b9 this$0;
	final AudioItem item;

	/**
	 * Dialog 3 is removed first and dialog 2 is shown last, after every track field and the loaded
	 * flag are set.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1605692970_596a20e2b9.access$5300(Audioplayer_1605692970_596a20e2b9$17.this.this$0);
		this$0.trackTitle = Audioplayer_1605692970_596a20e2b9$17.this.item.title;
		// Without track info, artist, album and genre become empty strings. Title and path always
		// come from the item.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else {
			this$0.trackGenre = "";
			this$0.trackAlbum = "";
			this$0.trackArtist = "";
		}
		this$0.trackComment = "";
		this$0.trackPath = Audioplayer_1605692970_596a20e2b9$17.this.item.path;
		Audioplayer_1605692970_596a20e2b9.access$5100(Audioplayer_1605692970_596a20e2b9$17.this.this$0);
		this$0.trackInfoLoaded = true;
		Audioplayer_1605692970_596a20e2b9.access$5500(Audioplayer_1605692970_596a20e2b9$17.this.this$0);
		this$0.showDialog(2);
	}

	Audioplayer_1605692970_596a20e2b9$17(Audioplayer_1605692970_596a20e2b9 audioplayer_1605692970_596a20e2b, AudioItem audioitem) {
		this.this$0 = audioplayer_1605692970_596a20e2b;
		this.item = audioitem;
	}
}
