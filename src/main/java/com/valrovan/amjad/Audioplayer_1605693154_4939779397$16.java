package com.valrovan.amjad;

final class Audioplayer_1605693154_4939779397$16 implements PlaylistFetcher.Callback {

    final Audioplayer_1605693154_4939779397 outer;
    final AudioItem item;

    Audioplayer_1605693154_4939779397$16(Audioplayer_1605693154_4939779397 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult response) {
    	// The result is handled by the outer class for the item this callback was created with.
    	Audioplayer_1605693154_4939779397.handleFetchResult(outer, item, response);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
    	// the message is kept only for these error codes
    	if (errorCode == -3 
    			|| errorCode == -1) {
    		outer.fetchErrorMessage = errorMessage;
    	}
    }

}
