package com.valrovan.amjad;

/**
 * What a PlaylistFetcher reports for a track: its URL, and the path of the cached file, or null when
 * the fetch failed.
 */
public class FetchResult {

	public final String url;
	public final String path;

	FetchResult(String url, String path) {
		this.url = url;
		this.path = path;
	}
}
