package com.valrovan.amjad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * IntentService for downloads that end after their cache stopped being current. SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else its file), saves
 * that file and broadcasts SAVED, or ERROR when it cannot; both carry the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Started with startForegroundService, so it goes foreground first. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.valrovan.amjad.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.valrovan.amjad.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.valrovan.amjad.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) map = AudioCacheLoader.read(this, filename);
			map.setPath(key, intent.getStringExtra("com.valrovan.amjad.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			result = "SAVED";
		}
		catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.valrovan.amjad.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		broadcastManager.sendBroadcast(broadcast);
	}
}
