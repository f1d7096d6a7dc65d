package com.valrovan.amjad;

final class Audioplayer_1605693289_4d91a46f67$17 implements TrackInfoCallback
{
    /** Field this$0. */
    final Audioplayer_1605693289_4d91a46f67 this$0;
    /** Field val$item. */
    final AudioItem val$item;
    
    Audioplayer_1605693289_4d91a46f67$17( Audioplayer_1605693289_4d91a46f67 this$0,
                                          AudioItem                         item )
    {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo( TrackInfo trackinfo )
    {
        this$0.removeDialog( 3 );
        Audioplayer_1605693289_4d91a46f67.access$5300( this$0 );
        // File path and display name always come from the captured item. Title, artist and album
        // come from trackinfo, or are "" when it is null.
        this$0.editFilePath = val$item.path;
        if ( trackinfo != null )
        {
            this$0.editTitle = trackinfo.title;
            this$0.editArtist = trackinfo.artist;
            this$0.editAlbum = trackinfo.album;
        }
        else
        {
            this$0.editTitle = "";
            this$0.editArtist = "";
            this$0.editAlbum = "";
        }
        // The comment field is always cleared, even when trackinfo is present.
        this$0.editComment = "";
        this$0.editDisplayName = val$item.title;
        Audioplayer_1605693289_4d91a46f67.access$5100( this$0 );
        // All edit fields are assigned before editPending becomes true and dialog 2 is shown.
        this$0.editPending = true;
        Audioplayer_1605693289_4d91a46f67.access$5500( this$0 );
        this$0.showDialog( 2 );
    }
}
