package com.valrovan.amjad;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id, its properties (each playlist manager reads and copies those it knows, under
 * its own names) and its tracks. PlaylistLoader keeps it in a private file of the app, and
 * PlaylistExpander builds a new one with tracks from the bundled string arrays.
 */
public class Playlist {

	public String id, name;
	public String title, scheme, author, artwork, artworkPath, description, category, language,
			playlistVersion, playlistUrl, playlistName, coverImage, creator, image, imageUrl, source,
			format, options, metadata, extras, defaults, currentTrack, repeatMode, shuffleMode,
			trackPosition;
	public List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Puts each String field of the object that is set, under the prefix and its name. */
	private static void put(Properties properties, String prefix, Object object) {
		try {
			for (Field field : object.getClass().getFields()) {
				if (field.getType() == String.class && field.get(object) != null) {
					properties.setProperty(prefix + field.getName(), (String) field.get(object));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets each String field of the object to the property under the prefix and its name. */
	private static <T> T take(Properties properties, String prefix, T object) {
		try {
			for (Field field : object.getClass().getFields()) {
				if (field.getType() == String.class) {
					field.set(object, properties.getProperty(prefix + field.getName()));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return object;
	}

	/**
	 * Saves a playlist to a private file of the app, or loads one from it: an XML properties file
	 * with the time it was saved, the playlist's fields and, under "track.N.", each track's.
	 */
	public static class PlaylistLoader {

		public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		private static final String TIMESTAMP = "timestamp", TRACKS = "tracks";

		/** A manager sets it to CANCELLED from the main thread; a cancelled loader reads nothing more. */
		public volatile TaskState state = TaskState.PENDING;
		/** When the loaded or saved playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private final Properties properties = new Properties();
		private final Playlist playlist;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Moves on to the given state unless the loader was cancelled; answers whether it did. */
		private boolean advance(TaskState next) {
			if (state == TaskState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		/** Reads the file and the time it was saved; FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			if (!advance(TaskState.RUNNING)) {
				return;
			}
			try (InputStream in = context.openFileInput(filename)) {
				properties.loadFromXML(in);
			} catch (IOException e) {
				advance(TaskState.FAILED);
				throw e;
			}
			timestamp = Long.parseLong(properties.getProperty(TIMESTAMP, "0"));
		}

		/** The playlist of the loaded file, or null once cancelled. */
		public Playlist getPlaylist(Context context) {
			if (isCancelled()) {
				return null;
			}
			Playlist loaded = take(properties, "", new Playlist(null, null));
			int count = Integer.parseInt(properties.getProperty(TRACKS, "0"));
			for (int i = 0; i < count; i++) {
				loaded.tracks.add(take(properties, "track." + i + ".", new AudioItem(null, null, null, null)));
			}
			advance(TaskState.FINISHED);
			return loaded;
		}

		/** Writes the playlist and the current time to the file, replacing it. */
		public void save(Context context, String filename) throws IOException {
			advance(TaskState.RUNNING);
			Properties saved = new Properties();
			timestamp = System.currentTimeMillis();
			saved.setProperty(TIMESTAMP, Long.toString(timestamp));
			put(saved, "", playlist);
			saved.setProperty(TRACKS, Integer.toString(playlist.tracks.size()));
			for (int i = 0; i < playlist.tracks.size(); i++) {
				put(saved, "track." + i + ".", playlist.tracks.get(i));
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				saved.storeToXML(out, null);
			} catch (IOException e) {
				advance(TaskState.FAILED);
				throw e;
			}
			advance(TaskState.FINISHED);
		}

		public boolean isPending() {
			return state == TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == TaskState.RUNNING;
		}

		public boolean isFailed() {
			return state == TaskState.FAILED;
		}

		public boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}
	}

	/**
	 * A playlist under construction: it starts from the base playlist's id and name, takes the
	 * properties a manager copies onto it and the tracks of expand, and build returns them as a new
	 * playlist.
	 */
	public static class PlaylistExpander extends Playlist {

		private volatile PlaylistLoader.TaskState state = PlaylistLoader.TaskState.PENDING;

		public PlaylistExpander(String id, String name) {
			super(id, name);
		}

		/** Adds one track for each index of the arrays, stopping once cancelled. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled()) {
				state = PlaylistLoader.TaskState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = PlaylistLoader.TaskState.FINISHED;
			}
			return this;
		}

		public Playlist build() {
			// The playlist's own fields pass through properties, as in a saved file.
			Properties fields = new Properties();
			put(fields, "", this);
			Playlist playlist = take(fields, "", new Playlist(null, null));
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			state = PlaylistLoader.TaskState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.TaskState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.TaskState.CANCELLED;
		}
	}
}
