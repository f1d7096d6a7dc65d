package com.valrovan.amjad;

/**
 * Used when no TrackInfo exists: title and URL come from the item, and every other field is left
 * empty.
 */
final class DialogRefresher implements Runnable
{

    final com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57 outer;
    final com.valrovan.amjad.AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.access$5300(outer);
        com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.access$5500(outer);
        // All fields are set before showDialog(2), as in TrackInfoHandler.
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = item.path;
        com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.access$5100(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    DialogRefresher(com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57 activity, com.valrovan.amjad.AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
