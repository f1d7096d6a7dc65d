package com.valrovan.amjad;

/**
 * Passes fetch results back to the outer activity.
 */
final class Audioplayer_1605693033_9857381321$16 implements PlaylistFetcher.Callback
{
    final Audioplayer_1605693033_9857381321 outer; final AudioItem item;
    
    Audioplayer_1605693033_9857381321$16(Audioplayer_1605693033_9857381321 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult( FetchResult mediaPtr )
    {
        outer.onFetcherResult( item, mediaPtr );
    }
    
    @Override
    public final void onError( String trackTitle, int errCode )
    {
        // Only error codes -3 and -1 record the failed title. All other codes are ignored.
        if ( ( errCode == -3 ) || ( errCode == -1 ) )
        {
            outer.failedTrackTitle = trackTitle;
        }
    }
}
