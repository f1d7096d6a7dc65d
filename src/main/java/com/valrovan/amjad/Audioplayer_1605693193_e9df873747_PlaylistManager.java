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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step's
 * status is stored in SharedPreferences so the static queries below can read it, and each outcome
 * is sent as a local broadcast.
 */
public class Audioplayer_1605693193_e9df873747_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. It is replaced only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread while onHandleIntent runs on the worker thread;
     * volatile makes the flag visible there.
     */
    private volatile boolean cancelled;

    public Audioplayer_1605693193_e9df873747_PlaylistManager() {
        super("Audioplayer_1605693193_e9df873747_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String mFilename) {
        final Intent intent = new Intent("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.action.LOAD", null, context, Audioplayer_1605693193_e9df873747_PlaylistManager.class);
        intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME", mFilename);
        // A max age of 0 turns the age check in loadPlaylist off. Without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(final String s, final long n) {
        this.playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistFile == null) {
            return playlist;
        }
        try {
            // Age is measured from just before the load starts, so time spent reading the file
            // does not count.
            final long currentTimeMillis = System.currentTimeMillis();
            this.playlistFile.load(this, s);
            if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
                return null;
            }
            // Check age of the loaded playlist
            final long n2 = currentTimeMillis - this.playlistFile.timestamp;
            // The check applies only when n > 0. A negative age (timestamp in the future) also
            // counts as stale. Example: n = 86400000 and the file is 90000000 ms old, so it is
            // STALE and null is returned.
            if (n > 0L && (n2 < 0L || n2 > n)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // At this point the playlist has been successfully loaded.
            playlist = this.playlistFile.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted status, not the live field, so any component can call it without the
     * service. Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if
     * the stored name is no longer an enum constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and mode 0 (MODE_PRIVATE) must match saveStatus.
        final SharedPreferences playlistManagerState = contextWrapper.getSharedPreferences("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager", 0);
        if (playlistManagerState != null && playlistManagerState.contains("STATUS")) {
            status = PlaylistStatus.valueOf(playlistManagerState.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Must stay the common prefix of the action strings tested in onHandleIntent.
     */
    public static String getActionPrefix() {
        return "com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1605693193_e9df873747_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String s) {
        // A null playlist, or a null or empty filename, ends the same way as an IOException:
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && s != null && !"".equals(s)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, s);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(s);
                return;
            }
            catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(s, (String)null);
    }

    /**
     * The field feeds onDestroy and the broadcasts; the stored copy feeds getStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastSaved(final String s) {
        final Intent intent = new Intent();
        intent.setAction("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME", s);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String s, final PlaylistStatus playlistManager) {
        final SharedPreferences playlistManagerState = this.getSharedPreferences("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager", 0);
        if (playlistManagerState != null) {
            final SharedPreferences.Editor editor = playlistManagerState.edit();
            if (editor != null) {
                editor.putString(s, playlistManager.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows setStatus.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Sends the current status, so callers set the error status before calling this.
        intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.STATUS", this.status.name());
        // A null filename or id leaves that extra out of the broadcast.
        if (s != null) {
            intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.valrovan.exampledev.PlaylistManager.extra.PLAYLIST_ID", s2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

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
        // Every broadcast depends on this, and they are all sent from onHandleIntent, which runs
        // after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is in progress, cancel any unfinished file operation
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
            this.playlistFile.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }
        // The expander is cancelled whatever the status, including during a save.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.action.LOAD".equals(action)) {
                // Record that a load has started
                this.setStatus(PlaylistStatus.LOADING);
                // Extract the filename and max. cache age
                final String stringExtra = intent.getStringExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME");
                // Default when the extra is absent: 86400000 ms = 24 * 60 * 60 * 1000, one day.
                final long longExtra = intent.getLongExtra("com.valrovan.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing filename is reported as a loading error
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(stringExtra, (String)null);
                    return;
                }
                final Playlist loadedPlaylist = this.loadPlaylist(stringExtra, longExtra);
                // Also catches a CANCEL that arrived during the load. A playlist loaded meanwhile
                // is dropped and never becomes current.
                if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, (String)null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // Inform the receiver the playlist has loaded.
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // The current playlist changes only on this successful path.
                        setCurrentPlaylist(loadedPlaylist);
                        intent2.putExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("com.valrovan.exampledev.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                }
                else {
                    // Inform the receiver that playlist wasn't loaded.
                    final Intent intent3 = new Intent();
                    intent3.setAction("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // Carries the status loadPlaylist left behind, for example STALE or NOT_FOUND.
                    intent3.putExtra("com.valrovan.exampledev.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            }
            else if ("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist2 = null;
                final Playlist playlist = getCurrentPlaylist();
                // Stays null when there is no current playlist, so that error broadcast has no
                // PLAYLIST_ID.
                final String playlistId = (playlist != null) ? playlist.id : null;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                    return;
                }
                // Get command parameters
                final int intExtra = intent.getIntExtra("com.valrovan.exampledev.PlaylistManager.extra.FILES_RES_ID", 0);
                final int intExtra2 = intent.getIntExtra("com.valrovan.exampledev.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int intExtra3 = intent.getIntExtra("com.valrovan.exampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int intExtra4 = intent.getIntExtra("com.valrovan.exampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a filename other than empty. A null filename passes
                // here but savePlaylist rejects it with ERROR_SAVING.
                final boolean booleanExtra = intent.getBooleanExtra("com.valrovan.exampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(stringExtra2);

                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            final String[] stringArray = resources.getStringArray(intExtra);
                            final String[] stringArray2 = resources.getStringArray(intExtra2);
                            final String[] stringArray3 = resources.getStringArray(intExtra3);
                            final String[] stringArray4 = resources.getStringArray(intExtra4);
                            // The source playlist's properties are copied over before expand so
                            // the built playlist keeps them.
                            this.expander.source = playlist.source;
                            this.expander.format = playlist.format;
                            this.expander.category = playlist.category;
                            this.expander.options = playlist.options;
                            playlist2 = this.expander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
                        }
                    }
                }
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                    return;
                }
                if (playlist2 != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist2);
                    if (playlist2 != null) {
                        // Inform the receiver that playlist was expanded.
                        final Intent intent4 = new Intent();
                        intent4.setAction("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the current one, so a later SAVE writes
                        // the expanded version.
                        setCurrentPlaylist(playlist2);
                        intent4.putExtra("com.valrovan.exampledev.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                        this.broadcastManager.sendBroadcast(intent4);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError((String)null, playlistId);
                    return;
                }
                // Runs in the same intent, so the status moves from EXPANDED to SAVING, then SAVED
                // or ERROR_SAVING.
                if (booleanExtra) {
                    this.savePlaylist(playlist2, stringExtra2);
                }
            }
            else if ("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.valrovan.exampledev.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.valrovan.exampledev.Audioplayer_1605693193_e9df873747.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy, so a cancel acts at once instead
     * of waiting behind queued work.
     */
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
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
                // Ends the service, and onDestroy then cancels any remaining file or expander
                // work.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued to the worker, where its branch does nothing.
        return super.onStartCommand(intent, n, n2);
    }
}
