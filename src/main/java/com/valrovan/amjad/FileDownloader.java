package com.valrovan.amjad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP, one request at a time on its worker
 * thread, sending ACCEPT_HEADER and refusing a response whose content type is in
 * UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each with the request's extras.
 */
public class FileDownloader extends IntentService {

	/**
	 * URLs whose CANCEL arrived. Added by onStartCommand on the main thread, read by the worker; the
	 * CANCEL intent itself, queued behind the downloads it cancels, removes its URL again.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread even while a download is running, so a cancel acts at once, on the
	 * running download or on a queued one.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && "com.valrovan.amjad.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String from = intent.getStringExtra("com.valrovan.amjad.extra.FROM_URI");
			if (from != null) cancelled.add(from);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String from = intent.getStringExtra("com.valrovan.amjad.extra.FROM_URI");
		if ("com.valrovan.amjad.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if (from != null) cancelled.remove(from);
			return;
		}
		if (cancelled.contains(from)) {
			broadcastManager.sendBroadcast(broadcast("CANCELLED", intent));
			return;
		}
		File to = new File(intent.getStringExtra("com.valrovan.amjad.extra.TO_PATH"));
		File part = new File(to.getPath() + ".part");
		broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra("com.valrovan.amjad.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error(intent, connection.getResponseCode() + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.valrovan.amjad.extra.UNACCEPTABLE_MIME_TYPES");
			if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				error(intent, type);
				return;
			}
			long total = connection.getContentLength();
			long done = 0;
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int count;
				while (!cancelled.contains(from) && ((count = in.read(buffer)) != -1)) {
					out.write(buffer, 0, count);
					done += count;
					// At most four PROGRESS broadcasts a second, the first chunk's among them.
					if (System.currentTimeMillis() - lastProgress >= 250) {
						lastProgress = System.currentTimeMillis();
						Intent progress = broadcast("PROGRESS", intent);
						progress.putExtra("com.valrovan.amjad.extra.PROGRESS_BYTES", done);
						progress.putExtra("com.valrovan.amjad.extra.TOTAL_BYTES", total);
						broadcastManager.sendBroadcast(progress);
					}
				}
			}
			if (cancelled.contains(from)) {
				part.delete();
				broadcastManager.sendBroadcast(broadcast("CANCELLED", intent));
			}
			else if (part.renameTo(to)) {
				broadcastManager.sendBroadcast(broadcast("DOWNLOADED", intent));
			}
			else {
				error(intent, to.getPath());
			}
		}
		catch (IOException e) {
			part.delete();
			error(intent, String.valueOf(e));
		}
		finally {
			if (connection != null) connection.disconnect();
		}
	}

	/** The given FileDownloader broadcast, carrying the request's extras. */
	private Intent broadcast(String name, Intent request) {
		Intent broadcast = new Intent("com.valrovan.amjad.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		return broadcast;
	}

	private void error(Intent request, String reason) {
		Intent broadcast = broadcast("ERROR", request);
		broadcast.putExtra("com.valrovan.amjad.extra.ERROR_MESSAGE",
			getString(R.string.unable_to_download, request.getStringExtra("com.valrovan.amjad.extra.FROM_URI"), reason));
		broadcastManager.sendBroadcast(broadcast);
	}
}
