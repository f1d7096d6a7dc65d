package com.valrovan.amjad;

final class Audioplayer_1605693154_4939779397$17 implements TrackInfoCallback {

    final Audioplayer_1605693154_4939779397 outer;
    final AudioItem item;

    Audioplayer_1605693154_4939779397$17(Audioplayer_1605693154_4939779397 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	
        // Dialog 3 is removed before dialog 2 is shown below.
        outer.removeDialog(3);

        Audioplayer_1605693154_4939779397.finishTrackInfoRequest(outer);
        
        // show media info
        outer.mediaTitle = item.title;
        if (info != null) {
            outer.mediaArtist = info.artist;
            outer.mediaAlbum = info.album;
            outer.mediaGenre = info.genre;
        } else {
            // Empty strings, so no values from a previously shown track remain.
            outer.mediaArtist = "";
            outer.mediaAlbum = "";
            outer.mediaGenre = "";
        }
        outer.mediaComment = "";
        outer.mediaPath = item.path;

        // The fields must all be set before this call and before the dialog is shown, or stale
        // values would appear.
        Audioplayer_1605693154_4939779397.applyMediaInfo(outer);

        outer.mediaInfoReady = true;

        Audioplayer_1605693154_4939779397.prepareMediaInfoDialog(outer);
        outer.showDialog(2);

    }
}
