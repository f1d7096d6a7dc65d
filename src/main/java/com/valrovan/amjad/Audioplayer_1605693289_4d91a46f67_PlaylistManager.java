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
 * An {@link IntentService} subclass for handling asynchronous expansion and
 * to load and save {@link Playlist} instances from/to disk via {@link Playlist.PlaylistLoader}.
 * <p>
 * This class records its expansion/loading/saving state in its SharedPreferences.
 * <p>
 * The playlist that was currently loaded by this class is also stored globally,
 * in the {@link #loadedPlaylist} static variable, and can be read via {@link #getCurrentPlaylist()}.
 * <p>
 * There are four Intent "actions" this class can handle, each expecting some Intent 'extras':
 * <ul>
 * <li><pre>LOAD   -- {@link #EXTRA_FILENAME}                  (as String)
 *                    {@link #EXTRA_MAX_AGE_MILLISECS} (as long)</pre></li>
 * <li><pre>EXPAND -- {@link #EXTRA_FILES_RES_ID}             (as int)
 *                    {@link #EXTRA_TITLES_RES_ID}            (as int)
 *                    {@link #EXTRA_DESCRIPTIONS_RES_ID}      (as int)
 *                    {@link #EXTRA_TRACK_TYPES_RES_ID}       (as int)
 *                    {@link #EXTRA_FILENAME}                 (as String)
 *                    {@link #EXTRA_SAVE_AFTER_EXPANDING}     (as boolean)</pre></li>
 * <li><pre>SAVE   -- {@link #EXTRA_FILENAME}                  (as String)</pre></li>
 * <li><pre>CANCEL -- (no extras required)</pre></li>
 * </ul>
 *
 * @see Playlist.PlaylistLoader
 *
 */

public class Audioplayer_1605693289_4d91a46f67_PlaylistManager extends IntentService {


    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, i.e. one day. This is used only when a LOAD intent
     * carries no EXTRA_MAX_AGE_MILLISECS; createLoadIntent always passes 0 instead.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private static final String ACTION_LOAD   = "com.valrovan.amjad.Audioplayer_1605693289_4d91a46f67.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valrovan.amjad.Audioplayer_1605693289_4d91a46f67.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.valrovan.amjad.Audioplayer_1605693289_4d91a46f67.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valrovan.amjad.Audioplayer_1605693289_4d91a46f67.PlaylistManager.action.CANCEL";

    /**
     * A broadcast that is fired when a playlist has successfully loaded and
     * stored in {@link #loadedPlaylist}.
     * Intents fired in connection with thus broadcast will always have the following extras:
     * <ul>
     * <li><pre>{@link #EXTRA_FILENAME}    (as String)
     *   {@link #EXTRA_PLAYLIST_ID} (as String)</pre></li>
     *
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_LOADED   = "com.valrovan.amjad.Audioplayer_1605693289_4d91a46f67.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * A broadcast that is fired when a playlist could not successfully loaded.
     * Intents fired in connection with thus broadcast will have the following extras:
     * <ul>
     * <li><pre>{@link #EXTRA_FILENAME}    (as String)
     *   {@link #EXTRA_STATUS}      (as String)<br/>
     * See {@link #getStatus(ContextWrapper)} for a list of possible status values.</pre></li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valrovan.amjad.Audioplayer_1605693289_4d91a46f67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * A broadcast that is fired when a playlist was successfully expanded and
     * stored in {@link #loadedPlaylist}.
     * Intents fired in connection with thus broadcast will always have the following extras:
     * <ul>
     * <li><pre>{@link #EXTRA_PLAYLIST_ID}     (as String)</pre></li>
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valrovan.amjad.Audioplayer_1605693289_4d91a46f67.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * A broadcast that is fired when a playlist was successfully saved to disk.
     * Intents fired in connection with thus broadcast will always have the following extras:
     * <ul>
     * <li><pre>{@link #EXTRA_FILENAME}     (as String)</pre></li>
     *
     * </ul>
     */
    public static final String BROADCAST_PLAYLIST_SAVED    = "com.valrovan.amjad.Audioplayer_1605693289_4d91a46f67.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * A broadcast that is fired when an error occurs during the loading/saving/expanding of a playlist.
     * Intents fired in connection with thus broadcast will always have the following extras:
     * <ul>
     * <li><pre>{@link #EXTRA_STATUS}      (as String)<br/>
     * See {@link #getStatus(ContextWrapper)} for a list of possible status values.<br/></pre></li>
     * </ul>
     * and may have one or both of the following extras:
     * <ul>
     * <li><pre>{@link #EXTRA_FILENAME}    (as String)</pre></li>
     * <li><pre>{@link #EXTRA_PLAYLIST_ID}     (as String)</pre></li>
     * </ul>
     */
    public static final String BROADCAST_ERROR = "com.valrovan.amjad.Audioplayer_1605693289_4d91a46f67.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME                  = "com.valrovan.amjad.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = "com.valrovan.amjad.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID               = "com.valrovan.amjad.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID              = "com.valrovan.amjad.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = "com.valrovan.amjad.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.valrovan.amjad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.valrovan.amjad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.valrovan.amjad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                   = "com.valrovan.amjad.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file that holds the status. Keeping the status there lets the static
     * getters read it from any ContextWrapper, even while no instance of this service is running.
     */
    private static final String SHARED_PREFERENCES = "com.valrovan.amjad.Audioplayer_1605693289_4d91a46f67.PlaylistManager";
    private static final String SP_KEY_STATUS      = "STATUS";

    /**
     * The current {@link Playlist} instance.
     */
    private static Playlist loadedPlaylist;

    /**
     * The current {@link Playlist.PlaylistLoader} instance.
     */
    private volatile Playlist.PlaylistLoader fileTask;

    /**
     * The current {@link Playlist.PlaylistExpander} instance.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether the current playlist loading/saving/expanding operation has
     * been cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status. broadcastError and the NOT_LOADED broadcast read
     * this field, so setStatus must run before either one is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1605693289_4d91a46f67_PlaylistManager() {
        super("Audioplayer_1605693289_4d91a46f67_PlaylistManager");
    }

    // Intent-creating helper method:
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1605693289_4d91a46f67_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFilename);
        // a maximum age of 0 disables the staleness check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a stored string that is not a PlaylistStatus name; the shown code only ever stores
     * status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (prefs != null && prefs.contains(SP_KEY_STATUS)) {
            String value = prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }
        return result;
    }

    public static String getPrefix() {
        return SHARED_PREFERENCES + ".";
    }

    /**
     * Replaces the shared playlist directly. No broadcast is sent and the stored status is left
     * unchanged.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING without touching the
     * disk. The error broadcast then omits the filename if it is null.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in fileTask so that a CANCEL arriving through onStartCommand can reach this
            // loader while it saves.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFilename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFilename, null);
                }
            }
        }
    }

    /**
     * Updates the field first and then persists the same value, so both copies agree once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(SP_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously on this worker thread, so a getStatus call made
                // right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so set the status before calling this.
     * Filename and ID are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

// -- getters used by other classes ------------------------

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

// -- overridden Android methods ---------------------------

    // -- basic overrides ----------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, so a file being written is not
        // interrupted on destroy. The expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()) ) {
            fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // -- main logic ---------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService's single worker thread, one intent at a time. Only a CANCEL
        // can act concurrently, through onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename   = intent.getStringExtra(EXTRA_FILENAME);
                // A value of 0 or less disables the staleness check in loadPlaylist.
                final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);
                    // Cancellation is checked before the result. Even a playlist that was read
                    // successfully is then discarded, and loadedPlaylist is left unchanged.
                    if (cancelled || (fileTask != null && fileTask.isCancelled())
                                  || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist == null) {
                        // The status extra carries the reason set by loadPlaylist: STALE,
                        // NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader failed
                        // without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {

                        // Send a notification of the result via the LocalBroadcast:
                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                // EXPAND works on whatever loadedPlaylist holds at this moment, so a LOAD must
                // have succeeded first. The local copy keeps later reassignments from affecting
                // this run.
                Playlist toExpand = loadedPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistID = toExpand.id;

                    // All four resource IDs are required. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesID              = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID             = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsID       = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesID         = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename  = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // the expansion.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
                            if (expander != null) {
                                String[] files        = resources.getStringArray(filesID);
                                String[] titles       = resources.getStringArray(titlesID);
                                String[] descriptions = resources.getStringArray(descriptionsID);
                                String[] trackTypes   = resources.getStringArray(trackTypesID);
                                // These are shared with the source playlist rather than rebuilt,
                                // so the expanded playlist keeps the same options, metadata,
                                // extras and defaults.
                                expander.options = toExpand.options;
                                expander.metadata = toExpand.metadata;
                                expander.extras = toExpand.extras;
                                expander.defaults = toExpand.defaults;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation outranks a finished expansion. loadedPlaylist then keeps the
                    // unexpanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saves the expanded playlist, moving the status from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is currently shared. If none is loaded, the result is
                // ERROR_SAVING.
                final Playlist toSave         = loadedPlaylist;
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(toSave, playlistFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

// -- custom onStartCommand -------------------------------

    // Cancel requests are handled here, so they take effect while another intent is still being processed.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the flags take effect while the
        // worker is still busy. cancelled is only ever set to true.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // IntentService quits its worker looper in onDestroy, so intents still waiting in the
            // queue are not handled.
            stopSelf();
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

// -- private methods (helpers) ----------------------------

    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeMillis) {
        Playlist result = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before opening, so the time spent opening the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                fileTask.load(this, playlistFilename);
                if (! (fileTask.isCancelled() || fileTask.isFailed()) ) {
                    // Example: a timestamp 90,000,000 ms before now, with a maximum of 86,400,000,
                    // is STALE. A negative age, meaning a timestamp in the future, is also treated
                    // as stale.
                    long age = now - fileTask.timestamp;
                    if (maxPlaylistAgeMillis > 0 && (age < 0 || age > maxPlaylistAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called on the worker thread before loadedPlaylist is assigned and before
                        // the loaded broadcast is sent.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch(FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
}
