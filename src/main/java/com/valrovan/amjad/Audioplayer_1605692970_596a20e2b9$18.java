package com.valrovan.amjad;

final class Audioplayer_1605692970_596a20e2b9$18 implements Runnable {

	final Audioplayer_1605692970_596a20e2b9 this$0;
	final AudioItem item;

	/**
	 * This path fills in no track info: only title and path come from the item, and the other
	 * fields are blank. Dialog 2 is still shown last.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1605692970_596a20e2b9.access$5300(Audioplayer_1605692970_596a20e2b9$18.this.this$0);
		Audioplayer_1605692970_596a20e2b9.access$5500(Audioplayer_1605692970_596a20e2b9$18.this.this$0);
		this$0.trackTitle = Audioplayer_1605692970_596a20e2b9$18.this.item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackPath = Audioplayer_1605692970_596a20e2b9$18.this.item.path;
		Audioplayer_1605692970_596a20e2b9.access$5100(Audioplayer_1605692970_596a20e2b9$18.this.this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}

	Audioplayer_1605692970_596a20e2b9$18(Audioplayer_1605692970_596a20e2b9 audioplayer_1605692970_596a20e2b, AudioItem audioitem) {
		this.this$0 = audioplayer_1605692970_596a20e2b;
		this.item = audioitem;
	}
}
