package com.valrovan.amjad;

/**
 * Shows the info dialog with only title and location, without fetched info.
 */
final class Audioplayer_1605693033_9857381321$18 implements Runnable
{
    final Audioplayer_1605693033_9857381321 outer; final AudioItem item;
    
    Audioplayer_1605693033_9857381321$18(Audioplayer_1605693033_9857381321 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        // turn off waiting dialog
        outer.removeDialog(3);
        // Unlike the listener version, the buttons are updated before the info fields are set.
        outer.refreshTrackMediaID();
        outer.updateImageBtns();
        outer.infoTitle = (item.title);
        {
            outer.infoArtist = ("");
            outer.infoAlbum = ("");
            outer.infoGenre = ("");
        }
        outer.infoComment = ("");
        outer.infoLocation = (item.path);
        outer.initDialogFields();
        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
