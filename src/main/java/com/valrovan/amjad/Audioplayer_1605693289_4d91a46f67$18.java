package com.valrovan.amjad;

final class Audioplayer_1605693289_4d91a46f67$18 implements Runnable
{
    /** Field this$0. */
    final Audioplayer_1605693289_4d91a46f67 this$0;
    /** Field val$item. */
    final AudioItem val$item;
    
    Audioplayer_1605693289_4d91a46f67$18( Audioplayer_1605693289_4d91a46f67 this$0,
                                          AudioItem                         item )
    {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    /** Opens the edit dialog with empty track info fields. */
    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog( 3 );
        Audioplayer_1605693289_4d91a46f67.access$5300( this$0 );
        Audioplayer_1605693289_4d91a46f67.access$5500( this$0 );
        this$0.editFilePath = val$item.path;
        // These match the null-trackinfo path of the TrackInfoCallback, with every text field set
        // to "".
        this$0.editTitle = "";
        this$0.editArtist = "";
        this$0.editAlbum = "";
        this$0.editComment = "";
        this$0.editDisplayName = val$item.title;
        Audioplayer_1605693289_4d91a46f67.access$5100( this$0 );
        // editPending is set only after every edit field is filled in.
        this$0.editPending = true;
        this$0.showDialog( 2 );
    }
}
