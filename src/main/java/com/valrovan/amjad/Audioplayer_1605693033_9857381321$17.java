package com.valrovan.amjad;

/**
 * Fills the track-info fields from the fetched info and shows dialog 2.
 */
final class Audioplayer_1605693033_9857381321$17 implements TrackInfoCallback
{
    final Audioplayer_1605693033_9857381321 outer; final AudioItem item;
    
    Audioplayer_1605693033_9857381321$17(Audioplayer_1605693033_9857381321 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo( TrackInfo info )
    {
        // turn off waiting dialog
        outer.removeDialog(3);

        // refresh the media ID
        outer.refreshTrackMediaID();

        // The info fields must be assigned before initDialogFields() is called.
        outer.infoTitle = item.title;
        // A null info still shows the dialog, with blank artist, album and genre.
        if (info != null)
        {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoLocation = item.path;
        outer.initDialogFields();
        outer.showingTrackInfo = true;

        outer.updateImageBtns();

        outer.showDialog(2);
    }
}
