/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. The intent's action picks the work: load reads a file through
 * Playlist.PlaylistLoader, expand builds a new playlist from resource string arrays on top of the
 * current one, and save writes the current playlist to a file. Load and expand results go into a
 * static current playlist shared with the static accessors. Each status change is held in a
 * volatile field and also written to shared preferences, so other components can poll it through
 * readStatus. Cancel intents are caught in onStartCommand on the main thread, which sets a flag
 * and cancels running tasks before queued work reaches them.
 */
package com.valrovan.amjad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605692908_5bd0404f0e_PlaylistManager extends IntentService {
	private static final String CLASS_NAME = Audioplayer_1605692908_5bd0404f0e_PlaylistManager.class.getSimpleName();
	private static final String PREFS_NAME = "com.valrovan.amjad.Audioplayer_1605692908_5bd0404f0e.PlaylistManager";
	private static final String ACTION_PREFIX = "com.valrovan.amjad.Audioplayer_1605692908_5bd0404f0e.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.valrovan.amjad.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NO_PLAYLIST_TO_LOAD_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_ERROR_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance; load and expand set it, expand and save read
	 * it, and other classes reach it through the static accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while
	 * onHandleIntent drives it on the worker thread; the same field holds the loader for both
	 * loading and saving.
	 */
	private volatile Playlist.PlaylistLoader playlistTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
	 * send its name, so it must be set before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread when a cancel intent arrives and read by the load and expand branches
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Audioplayer_1605692908_5bd0404f0e_PlaylistManager() {
		super(CLASS_NAME);
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
	 * the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1605692908_5bd0404f0e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null when the file is missing, unreadable or stale, or the loader
	 * was cancelled or failed. Example: with maxAgeMillis 86400000 and a file timestamp 90000000
	 * ms before the load began, ageOfFile exceeds the limit and the status becomes STALE.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		playlistTask = new Playlist.PlaylistLoader();
		if (playlistTask == null) {
			return null;
		}
		Playlist result = null;
		try {
			// Taken before the load so the file's age is measured from the start of loading.
			long time = System.currentTimeMillis();
			playlistTask.load(this, fileName);
			// A cancelled or failed loader sets no status here, so LOADING stays for
			// onHandleIntent to resolve.
			if ( ! (playlistTask.isCancelled() || playlistTask.isFailed())) {
				long ageOfFile = time - playlistTask.timestamp;
				// A positive maximum age rejects files that are too old or dated in the future
				if (maxAgeMillis > 0 && (ageOfFile < 0 || ageOfFile > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist only once it has passed the age check.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Lets code outside the service query progress; returns UNKNOWN when nothing has been stored.
	 * valueOf needs the stored string to be a PlaylistStatus name, which holds for values written
	 * by saveStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audioplayer_1605692908_5bd0404f0e_PlaylistManager.PREF_STATUS)) {
			loadedStatus = PlaylistStatus.valueOf(prefs.getString(
					Audioplayer_1605692908_5bd0404f0e_PlaylistManager.PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return loadedStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. When either is missing, or the write
	 * throws IOException, the status becomes ERROR_SAVING and an error broadcast carries the
	 * filename, which may be null.
	 */
	private void savePlaylist(Playlist inPlaylist, String filename) {
		if (inPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistTask = new Playlist.PlaylistLoader(inPlaylist);
			if (playlistTask == null) {
				return;
			}
			try {
				playlistTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the failure path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after sees the new value; the
				// wait happens on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is whatever status was set just before, so callers set the failure status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					Audioplayer_1605692908_5bd0404f0e_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus loadedStatus = readStatus(wrapper);
		return (loadedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus loadedStatus = readStatus(wrapper);
		return (loadedStatus == PlaylistStatus.LOADING) || (loadedStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the other status queries, this reads the stored value rather than the field, so it
	 * works without a service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus loadedStatus = readStatus(wrapper);
		return (loadedStatus == PlaylistStatus.SAVING) || (loadedStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop an unfinished load, but let a running save complete
		if ((status != PlaylistStatus.SAVING) && (playlistTask != null)
				&& (playlistTask.isPending() || playlistTask.isRunning())) {
			playlistTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles one queued intent at a time on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000L));
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Any cancellation, whether by the flag, the loader or the expander, is
					// reported as CANCELLED_LOADING, even when a playlist was returned.
					if ( ! cancelled &&
							(playlistTask == null || !playlistTask.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes current before the broadcast, so
								// receivers can fetch it through getCurrentPlaylist.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result without cancellation leaves the reason in status:
							// NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the loader failed.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_NO_PLAYLIST_TO_LOAD_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					// A null or empty filename fails at once, without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expanding needs a playlist that was loaded or expanded earlier; without one the
				// result is ERROR_EXPANDING with neither filename nor id.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					Resources resources = getResources();
					// Each of the four resource ids falls back to 0 when its extra is absent, so
					// the caller must supply all of them for getStringArray to find the arrays.
					int resId = intent.getIntExtra(
							Audioplayer_1605692908_5bd0404f0e_PlaylistManager.EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(
							Audioplayer_1605692908_5bd0404f0e_PlaylistManager.EXTRA_TITLES_RES_ID,
							0);
					int descResId = intent.getIntExtra(
							Audioplayer_1605692908_5bd0404f0e_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypesResId = intent
							.getIntExtra(
									Audioplayer_1605692908_5bd0404f0e_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					String savePlaylistFilename = intent
							.getStringExtra(
									Audioplayer_1605692908_5bd0404f0e_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag set,
					// savePlaylist later gets null and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(savePlaylistFilename)
							&& intent
							.getBooleanExtra(
									Audioplayer_1605692908_5bd0404f0e_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null && resources != null) {
						expander = new Playlist.PlaylistExpander(
								basePlaylist.id,
								basePlaylist.name);
						if (expander != null) {
							String[] fileNames = resources
									.getStringArray(resId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// Carry the base playlist's details over to the expanded one
							expander.author = basePlaylist.author;
							expander.artwork = basePlaylist.artwork;
							expander.description = basePlaylist.description;
							expander.category = basePlaylist.category;
							expandedPlaylist = expander
									.expand(fileNames,
											titles,
											descriptions,
											trackTypes).build();
						}
					}
					// Cancellation is checked before success, so a cancelled expansion is reported
					// as cancelled even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later save
							// intent writes it.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving runs on the same worker thread, straight after the expanded
							// broadcast.
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The status reads SAVING before validation; with no current playlist,
				// savePlaylist turns it into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do on the worker thread, since onStartCommand has already handled
				// cancellation.
				;
			}
		}
	}

	/**
	 * Runs on the main thread for each intent before it is queued, so a cancel can reach work that
	 * is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		// Cancelling is handled here, before the intent is queued for the worker thread
		if (intent != null && (action = intent.getAction()) != null && ACTION_CANCEL.equals(action)) {
			// Set before the tasks are cancelled, so the load and expand branches see the flag
			// even if no task exists yet.
			cancelled = true;
			if (playlistTask != null) {
				playlistTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
