package com.valrovan.amjad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the active AudioCacheMap, named by its cache filename. It drives the loader, saver, updater
 * and downloader services and relays their results as AudioCache broadcasts.
 */
public class AudioCacheService extends Service implements CacheEventSource {
	
	private String currentFilename = "";
	
	private String loadingFilename;
	private String pendingFilename = "";
	
	private String savingFilename;
	private Set<String> pendingUrls;
	private long lastActivityTime;
	private long lastSavedTime;
	private StatusCallback statusListener;
	
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private int activeDownloads;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	LocalBroadcastManager broadcastManager;

	static int defaultCacheSize() {
		return 1024;
	}
	
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Shared by every service in the process and keyed by cache filename. A map must be registered
	 * here before a saver is started, because the saver intent carries only the filename. The
	 * LOADED handler likewise expects the loaded map to be found here under its filename.
	 */
	private static Map<String, AudioCacheMap> caches;
	
	/**
	 * Registers the given cache map against the given key. This allows
	 * the cache map to be recalled later. A null map removes the key.
	 */
	public static void registerCache(String key, AudioCacheMap map) {
		if (key != null && key.length() > 0) {
			// Created on first registration. ConcurrentHashMap rejects null values, so a null map
			// is turned into a remove.
			if (caches == null) caches = new ConcurrentHashMap<>(); 
			if (caches != null) {
				if (map != null) caches.put(key, map);
				else caches.remove(key);
			}
		}
	}
	
	/**
	 * Returns the registered cache map for the given key, as
	 * previously set by {@link #registerCache(String, AudioCacheMap)}. 
	 */
	public static AudioCacheMap getCache(String key) {
		return ((key != null) && (key.length() > 0) && (caches != null)) ? caches.get(key) : null;
	}

	/**
	 * Records in private preferences, under the key prefix plus filename, that a cache file has
	 * nothing to merge. Empty or null names are ignored.
	 */
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(NOT_FOUND_PREFERENCE_KEY + file, true);
					editor.apply();
				}
			}
		}
	}

	private static final String SHARED_PREFERENCE_KEY = "AudioCacheService";
	private static final String NOT_FOUND_PREFERENCE_KEY = "notfound_";
	
	/**
	 * Saves the current cache map to the given file.
	 */
	private void saveCache(String filename) {
		startSaver(filename, currentMap);
	}
	
	/**
	 * Registers the given cache map and starts the saver service that
	 * writes it to the given file.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		// Only one outstanding save is tracked. A repeat request for the same filename is ignored
		// until the saver receiver clears savingFilename on SAVED, CANCELLED or ERROR. A save for
		// another filename replaces the tracked name, and results for the earlier name then no
		// longer match.
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {

			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Registered before the saver starts, so the map is already present when the saver
			// looks it up by filename.
			registerCache(filename, map);
			intent.putExtra("com.valrovan.amjad.extra.FILENAME", filename);
			savingFilename = filename;
			// A service started this way has to call startForeground itself shortly after starting
			// (Android 8+).
			ContextCompat.startForegroundService(this, intent);
		}
	}
	
	/**
	 * Starts the loader service that reads the cache map from the given file.
	 */
	void startLoader(String filename) {
		// Repeat requests for the filename already loading are ignored. loadingFilename is cleared
		// by the loader receiver.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {

			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.valrovan.amjad.extra.FILENAME", filename);
			this.loadingFilename = filename;
			this.startService(intent);

			// If we have a pending file to load that matches the file we are loading, unset it as pending
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}
	
	/**
	 * Makes filename the current cache. With no registered map, an empty placeholder is registered
	 * and a load starts. The LOADED handler later calls this again with fromRegistry true, which
	 * merges the placeholder's items into the loaded map. With fromRegistry false the previous map
	 * is simply dropped; switchCache has already registered and saved it under its own name.
	 */
	private void selectCache(String filename, boolean fromRegistry) {
		AudioCacheMap selectedCache = getCache(filename);
		if (selectedCache == null) {
			AudioCacheMap previousMap = currentMap;
			currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			currentMap.statusListener = statusChangeListener;
			// The placeholder keeps the previous map's items; the loaded map takes them over from it.
			if (fromRegistry && previousMap != null) currentMap.merge(previousMap);
			registerCache(filename, currentMap);
			startLoader(filename);
		}
		else {
			// Hook the registered cache into the service
			selectedCache.deleteListener = deleteListener;
			selectedCache.statusListener = statusChangeListener;

			// Merge the items of the previous map  
			if (fromRegistry && currentMap != null) {
				// The identity check stops a map from being merged into itself.
				if (selectedCache != currentMap) selectedCache.merge(currentMap);
			}
			
			currentMap = selectedCache;
		}
		
		// Set even while the load is still running. Downloader broadcasts tagged with this name
		// count as current from now on.
		currentFilename = filename;
	}

	public void setItemRank(String from, int rank) {
		if (currentMap != null) {
			currentMap.setRank(from, rank);
		}
	}
	
	public void setItemRankAndStatus(String from, int rank, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setRankAndStatus(from, rank, status);
		}
	}
	
	public void setItemStatus(String from, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setStatus(from, status);
		}
	}
	
	public void setItemFlag(String from, boolean state) {
		if (currentMap != null) {
			currentMap.setCached(from, state);
		}
	}
	
	// ------------------------------------------------------------------------------
	// Cache Map Delete Listener Implementation
	// ------------------------------------------------------------------------------
	private AudioCacheMap.DeleteListener deleteListener = (from, to, result) -> {
		if (result) broadcastDeleted(from, to);
		else broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
	};

	/**
	 * Must stay below deleteListener. Field initializers run in textual order, so declaring this
	 * first would pass a null listener into the map. The status listener cannot be set here and is
	 * attached in onCreate.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
	
	// ------------------------------------------------------------------------------
	// Cache Map Status Change Listener Implementation
	// ------------------------------------------------------------------------------
	private StatusCallback statusChangeListener = (from, status) -> {
		// Every status change counts as activity, so hasUnsavedChanges stays true until the next
		// SAVED.
		lastActivityTime = System.currentTimeMillis();

		// Broadcast status change
		Intent broadcast = new Intent();
		broadcast.setAction("com.valrovan.amjad.AudioCache.broadcast.STATUS_CHANGE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valrovan.amjad.extra.STATUS", status.name());
		broadcast.putExtra("com.valrovan.amjad.extra.FILE", from);
		// broadcastManager is set in onCreate; no status change may fire before then.
		broadcastManager.sendBroadcast(broadcast);
		
		// Forward to the optional status listener
		if (statusListener != null) {
			statusListener.onStatusChanged(from, status);
		}
	};
	
	// ------------------------------------------------------------------------------
	// Broadcast Message for Registered Listeners
	// ------------------------------------------------------------------------------
	
	// Broadcasts a DOWNLOADED message. 
	void broadcastDownloaded(String from, String to) {
		// Must set the destination path so local receivers know what got downloaded
		Intent broadcast = new Intent();
		broadcast.setAction("com.valrovan.amjad.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valrovan.amjad.extra.FROM_URI", from);
		broadcast.putExtra("com.valrovan.amjad.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
	}

    // Send an "already in cache" notification for the given item. 
    private void broadcastAlreadyInCache(String from, String to) {
		// Must set the destination path so local receivers know what is already in the cache
		Intent broadcast = new Intent();
		broadcast.setAction("com.valrovan.amjad.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valrovan.amjad.extra.FROM_URI", from);
		broadcast.putExtra("com.valrovan.amjad.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
	}

	void broadcastDeleted(String from, String to) {
		
		// Must set the destination path so local receivers know what got deleted
		Intent broadcast = new Intent();
		broadcast.setAction("com.valrovan.amjad.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valrovan.amjad.extra.FROM_URI", from);
		broadcast.putExtra("com.valrovan.amjad.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(broadcast);
		
	}
	
	void broadcastError() {
		
		// Broadcast a generic error message
		Intent broadcast = new Intent();
		broadcast.setAction("com.valrovan.amjad.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE extra, so receivers reading it get a non-null value.
		broadcast.putExtra("com.valrovan.amjad.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
		
	}
	
	void broadcastErrorMessage(String file, String message) {
		
		// Broadcast an error message
		Intent broadcast = new Intent();
		broadcast.setAction("com.valrovan.amjad.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valrovan.amjad.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.valrovan.amjad.extra.FILE", file);
		broadcastManager.sendBroadcast(broadcast);
		
	}
	
	void broadcastLoaded(String file) {

		// Broadcast load done
		Intent broadcast = new Intent();
		broadcast.setAction("com.valrovan.amjad.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valrovan.amjad.extra.FILENAME", file);
		broadcastManager.sendBroadcast(broadcast);

	}
	
	void broadcastCancelled(String file) {

		// Broadcast cancellation
		Intent broadcast = new Intent();
		broadcast.setAction("com.valrovan.amjad.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valrovan.amjad.extra.FILENAME", file);
		broadcastManager.sendBroadcast(broadcast);

	}
	
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused. Later builds keep the text and progress last set unless
		// overwritten. The channel id must match the one created in onCreate.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	private boolean hasUnsavedChanges() {
		// Millisecond timestamps; equal values count as saved.
		return lastActivityTime > lastSavedTime;
	}
	
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			saveCache(currentFilename);
		}
	}
	
	private void addPendingUrl(String from) {
		// Created on demand. Receivers reset it to null when it empties, so every use must check
		// for null.
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(from);
	}
	
	boolean isPending(String from) {
		return (pendingUrls != null) && (from != null) && pendingUrls.contains(from);
	}
    
	/**
	 * Returns the current cache directory
	 */
	public String getCacheDirectory() {
		return (currentMap != null)
				? currentMap.getDirectory()
				: "";
	}
	
	/**
	 * Deletes the cached file of the given item.
	 */
	public boolean deleteItem(final String from) {
		
		// Returns false with no map, an empty key, no network, or an item not cached. True means
		// the delete was accepted, not finished.
		if ((currentMap == null) || (from == null) || (from.length() <= 0)) return false;
		
		if (!NetworkUtils.isAvailable()) return false;
		
		// If the item isn't in the cache, there is nothing to delete
		if (!currentMap.isCached(from)) return false;
		
		final String path = currentMap.getPath(from);
		// With no stored path, true is returned and the item is left unchanged.
		if ((path != null) && (path.length() > 0)) {
			if (new File(path).exists()) {
				// Deletion is asynchronous; the map update and DELETED broadcast happen in the
				// callback.
				new FileDeleter(new FileDeleter.DeleteCallback() {
					@Override
					public void onComplete(boolean result) {
						if (result) {
							currentMap.setCached(from, false);
							currentMap.setStatus(from, CacheItem.Status.READY);
							broadcastDeleted(from, path);
						}
						else {
							broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			}
			else {
				// The file is already gone, so only the map is updated and no DELETED is
				// broadcast.
				currentMap.setCached(from, false);
				currentMap.setStatus(from, CacheItem.Status.READY);
			}
		}
		return true;
	}

	public void cancelDownload(String from) {
		if ((currentMap != null) && (from != null) && (from.length() > 0)) {
			CacheItem.Status status = currentMap.getStatus(from);
			// Only QUEUED or DOWNLOADING items are cancelled. The result returns as a
			// FileDownloader CANCELLED broadcast.
			if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
				// The cache item is QUEUED or DOWNLOADING, so send a message to the downloader that will
				// attempt to cancel it
				Intent intent = new Intent("com.valrovan.amjad.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.valrovan.amjad.extra.FROM_URI", from);
				intent.putExtra("com.valrovan.amjad.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.valrovan.amjad.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}
	
	/**
	 * Asynchronously downloads the given file to a local file. Returns true, if an existing
	 * match was found or will be downloaded. Else false. 
	 */
	public boolean download(String from) {
		return startDownload(from, false, false, null);
	}
	
	public boolean startDownload(String from, boolean forceOverwrite, boolean autoPlay, PendingIntent intent) {

		// A URL already being downloaded is not requested twice.
		if (isPending(from)) return true;

		if ((currentMap != null) && (from != null) && (from.length() > 0)) {
			if (!forceOverwrite && currentMap.isCached(from)) {
				String existing = currentMap.getPath(from);
				// The map can say cached while the file is gone, in which case it is downloaded
				// again.
				if (new File(existing).exists()) {
					currentMap.setStatus(from, CacheItem.Status.READY);
					broadcastAlreadyInCache(from, existing);
					return true;
				}
			}
			if (NetworkUtils.isAvailable()) {
				currentMap.setStatus(from, CacheItem.Status.QUEUED);

				// Create output file directories, if necessary
				new File(currentMap.getDirectory()).mkdirs();

				// Get the save-to file and update the cache map list item
				String to = currentMap.generatePath(from);
				// Stored before the downloader starts, so getPath and the receivers see the same
				// destination.
				currentMap.setPath(from, to);

				// Create the message to send to the downloader
				Intent msg = new Intent(this, FileDownloader.class);
				msg.putExtra("com.valrovan.amjad.extra.FROM_URI", from);
				msg.putExtra("com.valrovan.amjad.extra.TO_PATH", currentMap.getPath(from));
				msg.putExtra("com.valrovan.amjad.extra.ACCEPT_HEADER", "audio/*");
				msg.putExtra("com.valrovan.amjad.extra.AUTOPLAY", autoPlay);
				msg.putExtra("com.valrovan.amjad.extra.AUDIO_CACHE_FILENAME", currentFilename);
				msg.putExtra("com.valrovan.amjad.extra.TIMESTAMP", System.currentTimeMillis());
				if (intent != null) msg.putExtra("com.valrovan.amjad.extra.AUTOPLAY_INTENT", intent);
				// forceOverwrite only bypasses the cached-file check above; the downloader is
				// always sent OVERWRITE false.
				msg.putExtra("com.valrovan.amjad.extra.OVERWRITE", false);
				ArrayList<String> errorResponses = new ArrayList<>();
				errorResponses.add("text/html");
				// The downloader is told to reject text/html responses.
				msg.putStringArrayListExtra("com.valrovan.amjad.extra.UNACCEPTABLE_MIME_TYPES", errorResponses);

				// Only a download that is really started goes foreground and raises activeDownloads,
				// which the receivers lower as downloads end; the early returns above do not.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());

				// Start the download
				startService(msg);
				addPendingUrl(from);
				return true;
			}
			
		}
		return false;
		
	}
	
	/**
	 * Loads the given cache file so that it is merged into the current cache and then deleted.
	 */
	public void mergeAndDeleteCache(String filename) {
		
		if (filename.length() > 0) {
			boolean isNotFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCE_KEY, MODE_PRIVATE);
				if (prefs != null) {
					isNotFound = prefs.getBoolean(NOT_FOUND_PREFERENCE_KEY + filename, false);
				}
			}
			if (isNotFound) return;

			// Do not do anything if the given file is the same one we are currently using
			if (!filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.valrovan.amjad.extra.FILENAME", filename);
				intent.putExtra("com.valrovan.amjad.extra.MERGE_AND_DELETE", true);
				this.startService(intent);
			}
		}
		
	}

	public CacheItem getItem(String from) {
		if (currentMap != null) {
			return currentMap.getItem(from);
		}
		return CacheItem.empty();
	}

	public boolean containsItem(String from) {
		if (currentMap != null) {
			return currentMap.contains(from);
		}
		return false;
	}

	public boolean isCached(String from) {
		if (currentMap != null) {
			return currentMap.isCached(from);
		}
		return false;
	}

	public String getItemPath(String from) {
		if (currentMap != null) {
			return currentMap.getPath(from);
		}
		return "";
	}

	public String getItemFileName(String from) {
		if (currentMap != null) {
			return currentMap.getFileName(from);
		}
		return "";
	}
	
	// ------------------------------------------------------------------------------
	// Service Lifecycle Implementation
	// ------------------------------------------------------------------------------
	@Override
	public IBinder onBind(Intent intent) {
		return new CacheBinder<>(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Get access to the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Create the notification channel
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Create the cache map object, if it doesn't exist yet
		if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY)) {
			currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		currentMap.statusListener = statusChangeListener;

		// Register all receivers so that we can monitor file downloader events. This
		// allows updates to our cache when the downloader finishes something
		
        if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valrovan.amjad.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valrovan.amjad.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.valrovan.amjad.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.valrovan.amjad.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valrovan.amjad.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
        }
        
        if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valrovan.amjad.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valrovan.amjad.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valrovan.amjad.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// A new instance starts with no outstanding save; likewise below for loads.
				savingFilename = "";
			}
        }

        if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valrovan.amjad.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valrovan.amjad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.valrovan.amjad.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valrovan.amjad.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
        }
        
        if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valrovan.amjad.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.valrovan.amjad.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.valrovan.amjad.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
        }
        
	}
	
	@Override
	public void onDestroy() {
		
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Must run before currentMap is nulled, since saveCache reads currentMap. The receivers
		// are already unregistered, so this save's result is never received here. The registry
		// entry made by startSaver keeps the map reachable for the saver.
		saveIfChanged();
		
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		
		super.onDestroy();
		
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The intent and its action must be non-null. With START_NOT_STICKY the system does not
		// restart the service with a null intent.
		String action = intent.getAction();
		if (action.equals("com.valrovan.amjad.AudioCache.action.START")) {
			// Nothing to do
		}
		else if (action.equals("com.valrovan.amjad.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.valrovan.amjad.extra.FILENAME");
			// Falls back to the current filename. If both are empty, saveCache ignores the
			// request.
			if ((filename == null) || (filename.length() == 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					filename = currentFilename;
				}
			}
			boolean saveUpdatedOnly = intent.getBooleanExtra("com.valrovan.amjad.extra.ONLY_IF_CHANGED", false);
			if (!saveUpdatedOnly || hasUnsavedChanges()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.valrovan.amjad.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.valrovan.amjad.extra.FILENAME");
			if ((filename == null) || (filename.length() == 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					filename = currentFilename;
				}
			}
			startLoader(filename);
		}
		else if (action.equals("com.valrovan.amjad.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		}
		else if (action.equals("com.valrovan.amjad.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.valrovan.amjad.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.valrovan.amjad.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.valrovan.amjad.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.valrovan.amjad.extra.AUTOPLAY_INTENT");
			startDownload(from, overwrite, autoPlay, pendingIntent);
		}
		else if (action.equals("com.valrovan.amjad.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.valrovan.amjad.extra.FROM_URI");
			deleteItem(from);
		}
		
		return START_NOT_STICKY;
		
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// True makes the system call onRebind on later binds.
		return true;
	}

	public void switchCache(String filename) {
		// filename must not be null.
		if (filename.length() > 0) {

			if (currentMap != null) {

				// If the given filename matches the current filename, do nothing
				if (filename.equals(currentFilename)) {
					return;
				}
				else {

					// No current cache file, so take over the registered cache
					if ((currentFilename == null) || (currentFilename.length() <= 0)) {
						// With no current name, the unnamed working map is merged into the
						// selected cache.
						selectCache(filename, true);
						return;
					}

					// Cache current state and load the new cache for the given filename
					registerCache(currentFilename, currentMap);
					saveCache(currentFilename);
				}
			}
			selectCache(filename, false);
		}
	}

	// ------------------------------------------------------------------------------
	// File Downloader Broadcast Receiver
	// ------------------------------------------------------------------------------
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			// Check if the current cache matches the cache name from which this broadcast
			// was received. If not process it anyway when the item is in the current cache.
			boolean isCurrentCache = false;
			// Downloads started under another cache name still update the current map when it
			// contains the URL.
			String fileName = intent.getStringExtra("com.valrovan.amjad.extra.AUDIO_CACHE_FILENAME");
			if ((fileName != null) && fileName.equals(currentFilename)) {
				isCurrentCache = true;
			}
			
			// ------------------------------------------------------------------------------
			// Set the status of a file as DOWNLOADING and broadcast it
			// ------------------------------------------------------------------------------
			if ("com.valrovan.amjad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				
				String from = intent.getStringExtra("com.valrovan.amjad.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (isCurrentCache || currentMap.contains(from)) {
						String to = intent.getStringExtra("com.valrovan.amjad.extra.TO_PATH");
						currentMap.setStatus(from, CacheItem.Status.DOWNLOADING);
						addPendingUrl(from);

						// Broadcast the downloading file as a pending item
						Intent broadcast = new Intent();
						broadcast.setAction("com.valrovan.amjad.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.valrovan.amjad.extra.FROM_URI", from);
						broadcast.putExtra("com.valrovan.amjad.extra.TO_PATH", to);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			
			// --------------------------------------------------------------------------
			// Set the status of a file as DOWNLOADED and broadcast it
			// --------------------------------------------------------------------------
			if ("com.valrovan.amjad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				
				String from = intent.getStringExtra("com.valrovan.amjad.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (isCurrentCache || currentMap.contains(from)) {

						// Grab the path location of the downloaded file
						String to = intent.getStringExtra("com.valrovan.amjad.extra.TO_PATH");
						currentMap.setCached(from, true);
						currentMap.setStatus(from, CacheItem.Status.DOWNLOADED);

						// If autoplay is activated, send the intent message now
						if (intent.getBooleanExtra("com.valrovan.amjad.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.valrovan.amjad.extra.AUTOPLAY_INTENT");
							if (null != pendingIntent) {
								try {
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e) {
									// Ignored
								}
							}
						}
						
						// Release the pending download and broadcast the DOWNLOADED message
						boolean shouldDecrementActive = isCurrentCache || isPending(from);
						if (pendingUrls != null) {
							pendingUrls.remove(from);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(from, to);

						if (shouldDecrementActive) {
							--activeDownloads;
							// Clamped at zero. When the last download ends, unsaved changes are
							// written and the foreground notification is removed.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// If we have a background download that is complete, let the AudioCacheUpdater service know
					// so that it can mark the file as downloaded.
					if (!isCurrentCache) {
						String to = intent.getStringExtra("com.valrovan.amjad.extra.TO_PATH");
						if ((fileName != null) && !fileName.isEmpty() && (from != null) && !from.isEmpty() && (to != null) && !to.isEmpty()) {
							Intent update = new Intent("com.valrovan.amjad.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copied first so the three extras below override any same-named
								// values.
								update.putExtras(intent.getExtras());
							}
							update.putExtra("com.valrovan.amjad.extra.AUDIO_CACHE_FILENAME", fileName);
							update.putExtra("com.valrovan.amjad.extra.KEY", from);
							update.putExtra("com.valrovan.amjad.extra.PATH", to);
							ContextCompat.startForegroundService(AudioCacheService.this, update);
						}
					}

				}
								
			}
			
			// ----------------------
			// Download in Progress
			// ----------------------
			else if ("com.valrovan.amjad.FileDownloader.broadcast.PROGRESS".equals(action)) {
				
				final String from = intent.getStringExtra("com.valrovan.amjad.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (isCurrentCache || currentMap.contains(from)) {
						long progress = intent.getLongExtra("com.valrovan.amjad.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.valrovan.amjad.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.valrovan.amjad.extra.TO_PATH");
						if (path == null) path = "";
						else {
							int filenameIndex = path.lastIndexOf('/');
							// Strips the directory for the notification text, e.g. "/x/y/song.mp3"
							// becomes "song.mp3". Backslash is tried only when no slash exists.
							if (filenameIndex < 0) filenameIndex = path.lastIndexOf('\\');
							if (filenameIndex >= 0) path = path.substring(filenameIndex + 1);
						}

						NotificationCompat.Builder notification = getNotificationBuilder();
						notification.setContentText(path);
						// The int casts wrap for sizes above Integer.MAX_VALUE bytes (about 2
						// GiB).
						notification.setProgress((int)total, (int)progress, false);
						Notification tray = notification.build();
						// Same id as startForeground, so this updates the foreground notification
						// in place.
						notificationManager.notify(R.id.audio_download_notification, tray);
					}
				}
				
			}
						   
			// -----------------------
			// Download was Cancelled
			// -----------------------
			else if ("com.valrovan.amjad.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.valrovan.amjad.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (isCurrentCache || currentMap.contains(from)) {
						currentMap.setStatus(from, CacheItem.Status.CANCELLED);

						// Release the pending download
						if (isCurrentCache || isPending(from)) {
							if (pendingUrls != null) {
								pendingUrls.remove(from);
								if (pendingUrls.isEmpty())
									pendingUrls = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				
			}
			
			// ---------------------
			// Download had an Error
			// ---------------------
			else if ("com.valrovan.amjad.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.valrovan.amjad.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (isCurrentCache || currentMap.contains(from)) {
						currentMap.setStatus(from, CacheItem.Status.ERROR);

						// Broadcast the error
						String errorMessage = intent.getStringExtra("com.valrovan.amjad.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.valrovan.amjad.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The message goes in ERROR_MESSAGE and FILE names the item, as
							// broadcastErrorMessage does.
							broadcast.putExtra("com.valrovan.amjad.extra.ERROR_MESSAGE", errorMessage);
							broadcast.putExtra("com.valrovan.amjad.extra.FILE", from);
							broadcastManager.sendBroadcast(broadcast);
						}
						else {
							broadcastError();
						}
						
						// If we were listening for the broadcast, remove it from our pending list
						if (isCurrentCache || isPending(from)) {
							if (pendingUrls != null) {
								pendingUrls.remove(from);
								if (pendingUrls.isEmpty())
									pendingUrls = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				
			}

		}
		
	}

	// ------------------------------------------------------------------------------
	// Audio Cache Loader Broadcast Receiver
	// ------------------------------------------------------------------------------
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			// ------------------
			// Cache was Loaded
			// ------------------
			if ("com.valrovan.amjad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.valrovan.amjad.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {

					boolean mergeAndDeleteOnly = intent.getBooleanExtra("com.valrovan.amjad.extra.MERGE_AND_DELETE", false);
					if (mergeAndDeleteOnly) {

						// Do not do anything if there is no filename to work with
						// Do not do anything if the filename matches the current filename
						if ((filename == null) || (filename.length() <= 0) || filename.equals(currentFilename)) {
							return;
						}

						// Grab the cache map for the given filename
						AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
						if (cacheMap == null) {
							return;
						}

						// Hook the loaded cache into the service
						if (cacheMap != null) {

							cacheMap.deleteListener = deleteListener;
							cacheMap.statusListener = statusChangeListener;

							// Set the newly loaded cache as the active cache, but ensure that all items in the
							// previous cache map are merged with the newly loaded map.
							if ((cacheMap != currentMap) && (currentMap != null)) {
								cacheMap.merge(currentMap);
							}
							currentMap = cacheMap;

							// Register the merged cache under the current filename
							AudioCacheService.registerCache(currentFilename, currentMap);
						}

						// Delete the old cache file
						final File file = getFileStreamPath(filename);
						final String path = file.getAbsolutePath();
						if (file.exists()) {
							new FileDeleter(new FileDeleter.DeleteCallback() {
								@Override
								public void onComplete(boolean result) {
								}
							}).execute(path);
						}

						// Add file name to "not found list" thereby ensuring that subsequent attempts to merge
						// the cache do not result in more file I/O attempts.
						AudioCacheService.markNotFound(AudioCacheService.this, filename);

						// Remove the filename from the cached mapping
						if ((filename != null) && (filename.length() > 0) && (caches != null)) {
							// The merged file's entry is dropped from the registry.
							caches.remove(filename);
						}

						// Notification to other modules
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						return;
					}

					// If loaded cache matches the requested cache, notify cache load
					if (filename.equals(currentFilename)) {
						// Picks up the loaded map from the registry and merges in items added to
						// the placeholder while loading.
						selectCache(filename, true);
						
						// The loaded cache is no longer pending
						if (filename.equals(pendingFilename)) pendingFilename = "";

						// Notification to other modules
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
				
			}
			
			// --------------------
			// Cache was Cancelled
			// --------------------
			else if ("com.valrovan.amjad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.valrovan.amjad.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				
			}
			
			// -------------------------------------------
			// Requested File(s) to load was not found
			// -------------------------------------------
			else if ("com.valrovan.amjad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.valrovan.amjad.extra.FILENAME");

				boolean mergeAndDeleteOnly = intent.getBooleanExtra("com.valrovan.amjad.extra.MERGE_AND_DELETE", false);
				if (mergeAndDeleteOnly) {
					// A missing merge source is recorded so it is not tried again.
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					return;
				}

				if ((filename != null) && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				
			}

			// -------------------------
			// Cache had an Error
			// -------------------------
			else if ("com.valrovan.amjad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.valrovan.amjad.extra.FILENAME");

				boolean mergeAndDeleteOnly = intent.getBooleanExtra("com.valrovan.amjad.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDeleteOnly) {
					if ((filename != null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				
			}

		}
		
	}
	
	// ------------------------------------------------------------------------------
	// Audio Cache Saver Broadcast Receiver
	// ------------------------------------------------------------------------------
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			// ------------------
			// Cache was Saved
			// ------------------
			if ("com.valrovan.amjad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.valrovan.amjad.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {

					// Last saved time set here is greater than lastActivityTime will result in hasUnsavedChanges
					// returning false
					lastSavedTime = System.currentTimeMillis();

					// Notification to other modules
					Intent broadcast = new Intent();
					broadcast.setAction("com.valrovan.amjad.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.valrovan.amjad.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					savingFilename = "";

					// If we have pending items that we need to load, give it a go
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						// A load deferred behind a save starts once that save ends, whatever its
						// outcome.
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			
			// --------------------
			// Cache was Cancelled
			// --------------------
			else if ("com.valrovan.amjad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.valrovan.amjad.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					// If we have pending items that we need to load, give it a go
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				
			}

			// -------------------------
			// Cache had an Error
			// -------------------------
			else if ("com.valrovan.amjad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.valrovan.amjad.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					// If we have pending items that we need to load, give it a go
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
				
			}

		}
		
	}
	
	// ------------------------------------------------------------------------------
	// Audio Cache Updater Broadcast Receiver
	// ------------------------------------------------------------------------------
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			// ------------------
			// Cache was Saved
			// ------------------
			if ("com.valrovan.amjad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// KEY carries the item key (the FROM_URI passed as KEY with SET_DOWNLOADED), not a
				// file name.
				String fileName = intent.getStringExtra("com.valrovan.amjad.extra.KEY");
				if ((fileName != null) && (fileName.length() > 0)) {
					String to = intent.getStringExtra("com.valrovan.amjad.extra.PATH");

					// If autoplay is activated, send the intent message now
					if (intent.getBooleanExtra("com.valrovan.amjad.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.valrovan.amjad.extra.AUTOPLAY_INTENT");
						if (null != pendingIntent) {
							try {
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
								// Ignored
							}
						}
					}

					// Release the pending download and broadcast the DOWNLOADED message
					boolean shouldDecrementActive = isPending(fileName);
					if (pendingUrls != null) {
						pendingUrls.remove(fileName);
						if (pendingUrls.isEmpty())
							pendingUrls = null;
					}
					broadcastDownloaded(fileName, to);

					if (shouldDecrementActive) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}

				}
			}
			
			// --------------------
			// Audio File Update Cancelled
			// --------------------
			else if ("com.valrovan.amjad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.valrovan.amjad.extra.KEY");
				if ((filename != null) && (filename.length() > 0)) {
					if (isPending(filename)) {
						if (pendingUrls != null) {
							pendingUrls.remove(filename);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				
			}

			// -------------------------
			// Audio File Update Had an Error
			// -------------------------
			else if ("com.valrovan.amjad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.valrovan.amjad.extra.KEY");
				if ((filename != null) && (filename.length() > 0)) {
					if (isPending(filename)) {
						if (pendingUrls != null) {
							pendingUrls.remove(filename);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

		}
		
	}
}
