package com.valrovan.amjad;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusCallback {
	void onStatusChanged(String from, CacheItem.Status status);
}
