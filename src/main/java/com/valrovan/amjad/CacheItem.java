package com.valrovan.amjad;

/**
 * One cached URL: its key (the URL), the file it is downloaded to, its rank (the lowest go first when
 * the map is full), its status, and whether its file is cached.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public final String key;
	public String path = "";
	public int rank;
	public Status status = Status.READY;
	public boolean cached;

	CacheItem(String key) {
		this.key = key;
	}

	/** The item answered for a URL that is not in the cache. */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
