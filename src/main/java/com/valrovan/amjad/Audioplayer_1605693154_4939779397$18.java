package com.valrovan.amjad;

final class Audioplayer_1605693154_4939779397$18 implements Runnable {

    final Audioplayer_1605693154_4939779397 outer;
    final AudioItem item;

    Audioplayer_1605693154_4939779397$18(Audioplayer_1605693154_4939779397 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
    	// Fallback with no track details. Unlike the TrackInfo callback, this path prepares the
    	// dialog before the fields are filled.
    	outer.removeDialog(3);

        Audioplayer_1605693154_4939779397.finishTrackInfoRequest(outer);

        Audioplayer_1605693154_4939779397.prepareMediaInfoDialog(outer);

        // show media info without track details
        outer.mediaTitle = item.title;
        // Empty strings, so no values from a previously shown track remain.
        outer.mediaArtist = "";
        outer.mediaAlbum = "";
        outer.mediaGenre = "";
        outer.mediaComment = "";
        outer.mediaPath = item.path;

        Audioplayer_1605693154_4939779397.applyMediaInfo(outer);

        outer.mediaInfoReady = true;
        outer.showDialog(2);
    }
}
