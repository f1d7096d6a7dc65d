package com.valrovan.amjad;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * IntentService that writes the cache map registered under FILENAME to the app's private file of that
 * name, one item a line: key, path, rank, status and cached flag, separated by tabs. Broadcasts SAVED,
 * or ERROR when no map is registered or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Started with startForegroundService, so it goes foreground first. The notification goes when the
	 * service stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.valrovan.amjad.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.valrovan.amjad.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valrovan.amjad.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		StringBuilder text = new StringBuilder();
		synchronized (map) {
			for (CacheItem item : map.items()) {
				text.append(item.key).append('\t').append(item.path).append('\t').append(item.rank).append('\t')
					.append(item.status).append('\t').append(item.cached).append('\n');
			}
		}
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Puts a service started with startForegroundService in the foreground, on the audio_cache channel. */
	static void goForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
	}
}
