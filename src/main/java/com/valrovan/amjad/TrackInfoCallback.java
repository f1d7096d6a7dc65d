package com.valrovan.amjad;

/**
 * Receives the tags read from a cached track file, on the main thread; null when the file has none.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
