package com.valrovan.amjad;

/**
 * Fills the track fields from the item and its TrackInfo, then closes dialog 3 and opens dialog 2.
 */
final class TrackInfoHandler implements com.valrovan.amjad.TrackInfoCallback
{
    final com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57 outer;
    final com.valrovan.amjad.AudioItem item;

    @Override
    public final void onTrackInfo(com.valrovan.amjad.TrackInfo info)
    {
        outer.removeDialog(3);
        com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.access$5300(outer);
        outer.trackTitle = item.title;
        // A null info clears artist, album and genre to empty strings, so the previous track's
        // values are not kept.
        if (info != null)
        {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.path;
        com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.access$5100(outer);
        outer.trackInfoShown = true;
        com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.access$5500(outer);
        outer.showDialog(2);
    }

    TrackInfoHandler(com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57 activity, com.valrovan.amjad.AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
