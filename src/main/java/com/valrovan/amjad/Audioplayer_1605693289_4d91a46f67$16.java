package com.valrovan.amjad;

final class Audioplayer_1605693289_4d91a46f67$16 implements PlaylistFetcher.Callback
{
    /** Field this$0. */
    final Audioplayer_1605693289_4d91a46f67 this$0;
    /** Field val$item. */
    final AudioItem val$item;
    
    Audioplayer_1605693289_4d91a46f67$16( Audioplayer_1605693289_4d91a46f67 this$0,
                                          AudioItem                         item )
    {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onResult( FetchResult fetchResult )
    {
        // The result is forwarded together with the item captured when this callback was created.
        Audioplayer_1605693289_4d91a46f67.access$3300( this$0, val$item, fetchResult );
    }
    
    @Override
    public final void onError( String s,
                               int    i )
    {
        // Only codes -3 and -1 store the message in fetchErrorMessage. Every other code is
        // ignored.
        if ( i != -3 && i != -1 )
        {
            return;
        }
        else
        {
            this$0.fetchErrorMessage = s;
            return;
        }
    }
}
