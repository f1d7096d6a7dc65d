package com.valrovan.amjad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Fetches a track's file into the audio cache through AudioCacheService, and reports to its
 * Callback: onError(message, code) when the fetch fails, then always onResult.
 */
public class PlaylistFetcher extends BroadcastReceiver {

	public interface Callback {
		void onResult(FetchResult result);

		void onError(String message, int code);
	}

	static final int DOWNLOAD_ERROR = -1;
	static final int DOWNLOAD_CANCELLED = -2;
	static final int DOWNLOAD_REFUSED = -3;

	private final Context context;
	private final String url;
	private final Callback callback;

	PlaylistFetcher(Context context, String url, Callback callback) {
		this.context = context;
		this.url = url;
		this.callback = callback;
	}

	/**
	 * Asks the cache for the file. Its answer comes back as an AudioCache broadcast for the URL:
	 * DOWNLOADED or ALREADY_IN_CACHE with the path, ERROR with a message, or the status CANCELLED.
	 */
	void fetch(AudioCacheService cache) {
		IntentFilter filter = new IntentFilter("com.valrovan.amjad.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.valrovan.amjad.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addAction("com.valrovan.amjad.AudioCache.broadcast.ERROR");
		filter.addAction("com.valrovan.amjad.AudioCache.broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		if (!cache.download(url)) {
			finish(context.getString(R.string.download_refused), DOWNLOAD_REFUSED, null);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.valrovan.amjad.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.valrovan.amjad.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			if (url.equals(intent.getStringExtra("com.valrovan.amjad.extra.FROM_URI"))) {
				finish(null, 0, intent.getStringExtra("com.valrovan.amjad.extra.TO_PATH"));
			}
		}
		else if (url.equals(intent.getStringExtra("com.valrovan.amjad.extra.FILE"))) {
			if ("com.valrovan.amjad.AudioCache.broadcast.ERROR".equals(action)) {
				finish(intent.getStringExtra("com.valrovan.amjad.extra.ERROR_MESSAGE"), DOWNLOAD_ERROR, null);
			}
			else if (CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra("com.valrovan.amjad.extra.STATUS"))) {
				finish(null, DOWNLOAD_CANCELLED, null);
			}
		}
	}

	private void finish(String message, int code, String path) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		if (code != 0) callback.onError(message, code);
		callback.onResult(new FetchResult(url, path));
	}
}
