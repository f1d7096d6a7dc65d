package com.valrovan.amjad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles playlist loading and expansion in the background. Communicates with
 * the foreground activity through LocalBroadcasts. It is possible for an
 * activity's receiver to miss a broadcast if it is not receiving the broadcast
 * at the time it is sent; therefore, an activity can query the status of this
 * service and respond appropriately.
 */
public class Audioplayer_1605693233_93c8e0bc57_PlaylistManager extends IntentService {

	/** For broadcasting the load/refresh status to LocalBroadcast receivers. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * For loading the playlist from a playlist file and saving to a file. This
	 * can get cancelled before being finished; thus it needs to be a volatile
	 * field.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/** For expanding the playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/** Flag to record whether a cancellation has occurred. */
	private volatile boolean cancelled;

	/** The current playlist. */
	private static Playlist currentPlaylist;

	/**
	 * The current status of playlist loading/expanding. Useful for activities
	 * that might miss certain broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The system creates the service through this public no-argument constructor. The name passed
	 * to super is used for the IntentService worker thread.
	 */
	public Audioplayer_1605693233_93c8e0bc57_PlaylistManager() {
		super("Audioplayer_1605693233_93c8e0bc57_PlaylistManager");
	}

	/** Action names. */
	private static final String ACTION_LOAD = "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager.action.CANCEL";

	/** Broadcast names. */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager.broadcast.ERROR";

	/** Intent extra names. */
	private static final String EXTRA_FILENAME = "com.valrovan.amjad.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valrovan.amjad.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.valrovan.amjad.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.valrovan.amjad.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.valrovan.amjad.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valrovan.amjad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valrovan.amjad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valrovan.amjad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.valrovan.amjad.PlaylistManager.extra.STATUS";

	/** SharedPreferences file name. */
	private static final String SHAREDPREFS_NAME = "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager";

	/** SharedPreferences keys. */
	private static final String KEY_STATUS = "STATUS";

	/** Default max age of playlist in milliseconds. */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000; // 24
	// hours

	/**
	 * The common prefix of the action and broadcast names of this service.
	 * 
	 * @return "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager."
	 */
	public static String getActionPrefix() {
		// This must stay equal to the start of every ACTION_ and BROADCAST_ constant so receivers
		// can match on it. The EXTRA_ names use a different prefix.
		return "com.valrovan.amjad.Audioplayer_1605693233_93c8e0bc57.PlaylistManager.";
	}

	/**
	 * Returns an Intent for loading a playlist in the background.
	 * 
	 * @param context
	 *            for constructing the Intent
	 * @param playlistFileName
	 *            e.g., "playlist.xml"
	 * @return intent that can later be passed to Context.startService(intent)
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1605693233_93c8e0bc57_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// A value of 0 switches off the age check. The 24-hour default (24*60*60*1000 = 86,400,000
		// ms) applies only when this extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from a playlist file.
	 * 
	 * @param playlistFileName
	 *            e.g., "playlist.xml"
	 * @param maxAgeMillisecs
	 *            maximum allowable age of this data (in milliseconds); 0 =
	 *            don't throw it out regardless of how old it is
	 * @return playlist, or null if none
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A new loader is created for each load and kept in a field, so onStartCommand and
		// onDestroy can cancel this one.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before the read, so the read itself does not add to the
				// computed age.
				long timeNow = System.currentTimeMillis();
				playlistFile.load(this, playlistFileName);
				// Return if we've been cancelled by the user or another
				// task while we were retrieving the xml file.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// This returns null and leaves the status as it was, LOADING. The caller then
					// checks the cancel flags.
					return playlist;
				}

				// Return if the data we retrieved is stale.
				long timeDiff = timeNow - playlistFile.timestamp;
				// The check applies only when maxAgeMillisecs > 0. A timestamp in the future
				// (timeDiff < 0) also counts as stale. For example, with max 86,400,000 ms, a file
				// 25 h old gives 90,000,000 > max, so the status is STALE.
				if (maxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > (maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// Parse the XML and load the playlist.
				playlist = playlistFile.getPlaylist(this);

				// currentPlaylist is not set here. The caller sets it only after its cancellation
				// check.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or NOT_FOUND would never be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status of load/expand/save from SharedPreferences.
	 * 
	 * @param context
	 *            context
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The result is UNKNOWN until some status has been written. valueOf throws
		// IllegalArgumentException if the stored name is no longer a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// This is static, so it is shared across service instances and outlives the service
		// between intents.
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 *            the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605693233_93c8e0bc57_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * @return status
	 * @param context
	 *            context
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These read the persisted status, not the field, so callers need no service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            context
	 * @return status
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 *            context
	 * @return status
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get the broadcast manager.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left running while saving so the file write can finish. A pending or
		// running expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistFile != null
				&& (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			this.playlistFile.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent can be null when the system restarts the service.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports it for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				// Get the file name to use for loading the playlist.
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);

				// Get max age of playlist (if specified).
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);

				// A null or empty file name is reported as ERROR_LOADING without any file access.
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName,
							maxAgeMillisecs);

					// Return if we've been cancelled by the user or another
					// task while we were retrieving the xml file.
					if (this.cancelled
							|| (this.playlistFile != null && this.playlistFile
									.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
						return;
					}

					if (playlist != null) {
						// Broadcast the playlist to any other objects that are
						// listening.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// This runs only after the cancellation check, so a cancelled load
							// keeps the previous playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,
									playlistFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast that we failed to load the playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
						// loader aborted. Receivers use this extra to tell these apart.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								playlistFileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Make a temporary reference to the playlist.
				Playlist playlist = null;

				// This keeps a snapshot of the static field, so a concurrent setCurrentPlaylist
				// does not change the source during expansion.
				Playlist origPlaylist = currentPlaylist;

				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;
					// Get the resource ids of the string arrays holding the
					// files, titles, descriptions and track types.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAsFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. savePlaylist then reports it as
					// ERROR_SAVING.
					boolean saveAfterCreating = !"".equals(saveAsFileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// Return if we've been cancelled by the user or another
					// task.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						// Retrieve the resource arrays and pass them to the
						// expander.
						Resources resources = this.getResources();
						if (resources != null) {
							// Create the expander so we can cancel the
							// expansion process between items as necessary.
							this.expander = new Playlist.PlaylistExpander(
									origPlaylist.id, origPlaylist.name);

							if (this.expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Initialize the other settings from the
								// original playlist.
								this.expander.description = origPlaylist.description;
								this.expander.author = origPlaylist.author;
								this.expander.artworkPath = origPlaylist.artworkPath;
								this.expander.language = origPlaylist.language;

								// Create the playlist.
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Return if we've been cancelled by the user or another
					// task while we were expanding the playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						// This runs before the null check on playlist, so a cancelled expansion
						// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						// Broadcast the playlist to any other objects that are
						// listening.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterCreating) {
							savePlaylist(playlist, saveAsFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here. savePlaylist reports that as ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Saves the playlist to file.
	 * 
	 * @param saveAsFileName
	 *            e.g., "playlist.xml"
	 */
	private void savePlaylist(Playlist playlist, String saveAsFileName) {
		boolean error = false;
		// A null playlist or a null or empty name means nothing is written and only ERROR_SAVING
		// is reported.
		if (playlist == null || saveAsFileName == null
				|| "".equals(saveAsFileName)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save uses the same field as loading, so while status is SAVING, onDestroy leaves
			// it running.
			this.playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, saveAsFileName);
					// SAVED is persisted before the broadcast, so a receiver calling readStatus on
					// receipt sees SAVED.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(saveAsFileName);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			} else {
				return;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFileName, null);
		}
	}

	/**
	 * @param newStatus
	 *            the newStatus to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// broadcastError reads this field, so setStatus must come before every broadcastError
		// call.
		this.status = newStatus;
		writeStatus(KEY_STATUS, newStatus);
	}

	/**
	 * Broadcasts that the playlist has been saved and names the file.
	 * 
	 * @param filename
	 *            e.g., "playlist.xml"
	 */
	private void broadcastSaved(String filename) {
		// Broadcast the playlist to any other objects that are listening.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @param key
	 *            e.g., KEY_STATUS
	 * @param value
	 *            e.g., PlaylistStatus.SAVED
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit is synchronous, so the status is on disk before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts details about an error using the local broadcast manager if a
	 * playlist file cannot be loaded or saved or if an error occurs during
	 * expansion.
	 * 
	 * @param filename
	 *            e.g., "playlist.xml"; may be null
	 * @param playlistId
	 *            id of the playlist; may be null
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error to any other objects that are listening.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread, unlike onHandleIntent, so a cancel takes effect while
			// a LOAD or EXPAND is still running.
			if (ACTION_CANCEL.equals(action)) {
				// Flag the cancellation and stop any running load or
				// expansion.
				this.cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent. A CANCEL is queued too and does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
}
