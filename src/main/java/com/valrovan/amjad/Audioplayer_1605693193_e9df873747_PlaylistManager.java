/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, choosing the work
 * by the intent's action. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so the static helpers can read progress from any ContextWrapper, even when
 * the service is not running. Results go out as local broadcasts. A successful load or expand also
 * replaces the static current playlist, which the EXPAND and SAVE actions then read. A CANCEL
 * intent is handled in onStartCommand on the main thread, ahead of the queue, so the handler
 * already running can see it afterwards.
 */
package com.valrovan.amjad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605693193_e9df873747_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives this service instance while the process lives. It is set by a
     * successful load or expand and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept equal to the persisted STATUS value by setStatus. broadcastError and onDestroy read
     * this field rather than the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes this field on the worker thread. A new loader is assigned for every load and save.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Volatile for the same reason. It is replaced by each EXPAND, so later cancellation checks
     * look at the most recent expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent. No shown code clears it, so it stays true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass becomes the name of the worker thread.
     */
    public Audioplayer_1605693193_e9df873747_PlaylistManager() {
        super("Audioplayer_1605693193_e9df873747_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which makes loadPlaylist skip the age check entirely. An intent that
     * has no age extra at all gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.action.LOAD", null, context, Audioplayer_1605693193_e9df873747_PlaylistManager.class);
        intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist or null. Stale, not-found and I/O failures each set their own status. A
     * cancelled or failed loader returns null without changing the status, so it stays LOADING.
     * The loader is stored in playlistFile so that a concurrent CANCEL or onDestroy can reach it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        this.playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistFile == null) {
            return playlist;
        }
        try {
            // The time is taken before the load, so the time spent loading does not add to the
            // computed age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                return null;
            }
            // Check age of the loaded playlist
            final long age = currentTimeMillis - this.playlistFile.timestamp;
            // The check applies only when maxAge > 0. A negative age (timestamp in the future) also
            // counts as stale. Example: maxAge = 86400000 and the file is 90000000 ms old, so it is
            // STALE and null is returned.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // At this point the playlist has been successfully loaded.
            playlist = this.playlistFile.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            // AudioService is told first; the caller stores the current playlist and broadcasts
            // after this returns.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the preference rather than the field, so any component can call it. It returns UNKNOWN
     * when nothing has been saved yet. valueOf only succeeds because saveStatus always stores an
     * enum name().
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and mode must match saveStatus.
        final SharedPreferences playlistManagerState = contextWrapper.getSharedPreferences("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistManagerState != null && playlistManagerState.contains("STATUS")) {
            status = PlaylistStatus.valueOf(playlistManagerState.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of the action strings: the prefix plus "action.LOAD" equals the LOAD action.
     */
    public static String getActionPrefix() {
        return "com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1605693193_e9df873747_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Any null playlist, null filename or empty filename falls through to ERROR_SAVING with an
     * error broadcast, as does an IOException. Only a successful save returns early, after SAVED
     * and the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field, but onDestroy leaves the loader alone while the status
            // is SAVING.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            }
            catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field first, then persists it. broadcastError relies on the field
     * already holding the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, which is acceptable on the worker thread. A getStatus call made
     * afterwards therefore sees the new value.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences playlistManagerState = this.getSharedPreferences("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistManagerState != null) {
            final SharedPreferences.Editor editor = playlistManagerState.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the error status before
     * calling this. The filename and ID extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, like the two helpers below. They report what the last setStatus
     * wrote, even if that work has since ended.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so it must be ready before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, cancel any unfinished file operation
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
            // Marks the loader cancelled by setting its state directly; the loader exposes no
            // cancel method here.
            this.playlistFile.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        // Unlike the loader, the expander is cancelled whatever the status is.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread. A CANCEL arrives
     * here too, after onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.action.LOAD".equals(action)) {
                // Record that a load has started
                this.setStatus(PlaylistStatus.LOADING);
                // Extract the filename and max. cache age
                final String filename = intent.getStringExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME");
                // Default when the extra is absent: one day.
                final long maxAge = intent.getLongExtra("com.valrovan.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing filename is reported as a loading error
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // Returns null both for real failures and for cancellation; the check that follows
                // tells these apart.
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAge);
                // Checked after the load, so a cancelled load is reported as CANCELLED_LOADING
                // rather than PLAYLIST_NOT_LOADED. An expander left cancelled by an earlier EXPAND
                // on this instance also matches.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // Inform the receiver the playlist has loaded.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new one.
                        setCurrentPlaylist(loadedPlaylist);
                        broadcast.putExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.valrovan.exampledev.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // Inform the receiver that playlist wasn't loaded.
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the loader failed without throwing.
                    broadcast.putExtra("com.valrovan.exampledev.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if ("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                final Playlist playlist = getCurrentPlaylist();
                // When there is no current playlist, the error broadcast carries no playlist ID.
                final String playlistId = (playlist != null) ? playlist.id : null;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                // Get command parameters
                final int filesResId = intent.getIntExtra("com.valrovan.exampledev.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.valrovan.exampledev.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.valrovan.exampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.valrovan.exampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME");
                // Requires the flag and a filename that is not empty. A null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = intent.getBooleanExtra("com.valrovan.exampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);

                // A CANCEL received earlier stops the work before any resources are read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander takes the current playlist's id, title, source, format,
                        // category and options, then builds a new playlist from the four parallel
                        // resource arrays.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.source = playlist.source;
                            this.expander.format = playlist.format;
                            this.expander.category = playlist.category;
                            this.expander.options = playlist.options;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked again after expand, because a CANCEL can arrive while the expansion is
                // running.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the current playlist is replaced and the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Inform the receiver that playlist was expanded.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcast.putExtra("com.valrovan.exampledev.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                // Reached only after a successful expansion, since the failure branch returns. The
                // saved playlist is therefore the expanded one.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
            }
            else if ("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. A null current playlist ends in
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL take effect while
     * another intent is still being handled. stopSelf then leads to onDestroy, which also cancels
     * any running loader or expander.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent, including CANCEL, is still passed on to the queue; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
