package com.valrovan.amjad;

/**
 * Fetch callback for one item; a result goes to the activity together with that item.
 */
final class FetchResultListener implements com.valrovan.amjad.PlaylistFetcher.Callback
{
    final com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57 outer;
    final com.valrovan.amjad.AudioItem item;

    @Override
    public final void onResult(com.valrovan.amjad.FetchResult result)
    {
        com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.access$3300(outer, item, result);
    }

    /**
     * Any other code leaves errorMessage unchanged, so an earlier message stays.
     */
    @Override
    public final void onError(String s, int n)
    {
        // Only error codes -3 and -1 keep their message
        if (n == -3 || n == -1)
            outer.errorMessage = s;
    }
    FetchResultListener(com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57 activity, com.valrovan.amjad.AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
