package com.valrovan.amjad;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one audio cache, keyed by URL. Services on other threads read and update it, so every
 * method holds its lock. Past its size in cached items, it deletes the files of the lowest-ranked ones
 * and reports each through deleteListener.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String from, String to, boolean result);
	}

	/** A map with nothing in it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int size;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	DeleteListener deleteListener;
	StatusCallback statusListener;

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/** The item of the given URL, added when missing. */
	private CacheItem item(String from) {
		CacheItem item = items.get(from);
		if (item == null) {
			item = new CacheItem(from);
			items.put(from, item);
		}
		return item;
	}

	public synchronized boolean contains(String from) {
		return items.containsKey(from);
	}

	public synchronized CacheItem getItem(String from) {
		CacheItem item = items.get(from);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String from) {
		return getItem(from).cached;
	}

	public synchronized String getPath(String from) {
		return getItem(from).path;
	}

	public synchronized String getFileName(String from) {
		return new File(getPath(from)).getName();
	}

	public synchronized CacheItem.Status getStatus(String from) {
		return getItem(from).status;
	}

	public synchronized void setPath(String from, String to) {
		item(from).path = to;
	}

	public synchronized void setRank(String from, int rank) {
		item(from).rank = rank;
	}

	public synchronized void setRankAndStatus(String from, int rank, CacheItem.Status status) {
		setRank(from, rank);
		setStatus(from, status);
	}

	public synchronized void setStatus(String from, CacheItem.Status status) {
		CacheItem item = item(from);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) statusListener.onStatusChanged(from, status);
		}
	}

	public synchronized void setCached(String from, boolean state) {
		item(from).cached = state;
		if (state) trim(from);
	}

	/** Past size cached items, uncaches the lowest-ranked ones other than keep and deletes their files. */
	private void trim(String keep) {
		while (true) {
			int count = 0;
			CacheItem lowest = null;
			for (CacheItem item : items.values()) {
				if (!item.cached) continue;
				++count;
				if (!item.key.equals(keep) && ((lowest == null) || (item.rank < lowest.rank))) lowest = item;
			}
			if ((count <= size) || (lowest == null)) return;
			lowest.cached = false;
			setStatus(lowest.key, CacheItem.Status.READY);
			final String from = lowest.key;
			final String to = lowest.path;
			new FileDeleter(result -> {
				DeleteListener listener = deleteListener;
				if (listener != null) listener.onDelete(from, to, result);
			}).execute(to);
		}
	}

	/** Takes over the other map's items: they replace this map's under the same URL. */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	/**
	 * The folder downloads go to: audio in java.io.tmpdir, which Android sets to the app's cache
	 * directory when the app starts.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/** A file in getDirectory, named from the URL (so distinct per URL) and keeping its extension. */
	public String generatePath(String from) {
		String name = from.replaceFirst("[?#].*", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String extension = (dot >= 0) ? name.substring(dot) : "";
		return new File(getDirectory(), UUID.nameUUIDFromBytes(from.getBytes(StandardCharsets.UTF_8)) + extension).getPath();
	}

	/** The items, live: hold the map's lock while reading them. */
	Collection<CacheItem> items() {
		return items.values();
	}

	synchronized void put(CacheItem item) {
		items.put(item.key, item);
	}
}
