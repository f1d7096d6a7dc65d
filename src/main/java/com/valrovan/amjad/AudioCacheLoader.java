/*
 * Loads a saved audio cache file into an AudioCacheMap, registers it with AudioCacheService, and
 * reports the outcome by local broadcast. onHandleIntent runs on the IntentService worker thread,
 * calls read, and turns its outcome into the action suffix LOADED, FILE_NOT_FOUND or ERROR. The
 * broadcast manager is set in onCreate, before any intent is handled. read is static, so it can
 * parse a file without a running service.
 */
package com.valrovan.amjad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * IntentService that reads the app's private cache file FILENAME (as AudioCacheSaver writes it) and
 * registers the map with AudioCacheService under that name before it broadcasts LOADED. Broadcasts
 * FILE_NOT_FOUND or ERROR otherwise; each broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.valrovan.amjad.extra.FILENAME");
		String result;
		try {
			// The map is registered only once read parses the whole file; one bad line means
			// nothing is registered.
			AudioCacheService.registerCache(filename, read(this, filename));
			result = "LOADED";
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so this catch must come before the general
			// one to be reported separately.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e) {
			// IllegalArgumentException also covers NumberFormatException from parseInt and an
			// unknown status name in valueOf.
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.valrovan.amjad.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valrovan.amjad.extra.FILENAME", filename);
		broadcast.putExtra("com.valrovan.amjad.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.valrovan.amjad.extra.MERGE_AND_DELETE", false));
		broadcastManager.sendBroadcast(broadcast);
	}

	static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit -1 keeps trailing empty fields: "a\tb\t3\tREADY\t" still gives 5
				// fields, and parseBoolean("") yields false.
				String[] fields = line.split("\t", -1);
				if (fields.length != 5) throw new IOException("Bad line in " + filename + ": " + line);
				CacheItem item = new CacheItem(fields[0]);
				item.path = fields[1];
				item.rank = Integer.parseInt(fields[2]);
				item.status = CacheItem.Status.valueOf(fields[3]);
				item.cached = Boolean.parseBoolean(fields[4]);
				// A repeated key replaces the item from its earlier line.
				map.put(item);
			}
		}
		return map;
	}
}
