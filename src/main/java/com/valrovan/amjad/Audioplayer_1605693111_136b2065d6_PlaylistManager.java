/*
 * Loads, expands and saves a playlist on an IntentService worker thread, keeps the result in a
 * static current playlist and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll progress through readStatus and the is... helpers. onHandleIntent runs load, expand and
 * save requests one at a time. A cancel intent is caught earlier, in onStartCommand on the main
 * thread, where it sets a flag, cancels any live loader or expander and stops the service.
 * Expanding reads four string-array resource IDs from extras and can chain into a save.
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

public class Audioplayer_1605693111_136b2065d6_PlaylistManager extends IntentService {
	
    /**
     * Shared by every instance and by callers through the accessors below. It is set after a
     * successful load or expand, and it is the input that expand and save requests work on.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
    
    
	/**
	 * The four resource-ID extras are read by expand requests with a default of 0.
	 */
	private static final String EXTRA_EXTERNAL_FILES_RES_ID = 
        "com.valrovan.amjad.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_EXTERNAL_TITLES_RES_ID = 
        "com.valrovan.amjad.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_EXTERNAL_DESCRIPTIONS_RES_ID = 
        "com.valrovan.amjad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.valrovan.amjad.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.valrovan.amjad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used by load, save and the auto-save after expanding, and echoed back in most broadcasts.
	 */
	private static final String EXTRA_FILENAME = 
        "com.valrovan.amjad.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.valrovan.amjad.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = 
        "com.valrovan.amjad.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = 
        "com.valrovan.amjad.PlaylistManager.extra.STATUS";

	/**
	 * Every action and broadcast name begins with the string returned by getActionPrefix.
	 */
	private static final String ACTION_LOAD = 
        "com.valrovan.amjad.Audioplayer_1605693111_136b2065d6.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = 
        "com.valrovan.amjad.Audioplayer_1605693111_136b2065d6.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = 
        "com.valrovan.amjad.Audioplayer_1605693111_136b2065d6.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = 
        "com.valrovan.amjad.Audioplayer_1605693111_136b2065d6.PlaylistManager.action.CANCEL";

        
	private static final String BROADCAST_PLAYLIST_LOADED = 
        "com.valrovan.amjad.Audioplayer_1605693111_136b2065d6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.valrovan.amjad.Audioplayer_1605693111_136b2065d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.valrovan.amjad.Audioplayer_1605693111_136b2065d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
	private static final String BROADCAST_PLAYLIST_SAVED = 
        "com.valrovan.amjad.Audioplayer_1605693111_136b2065d6.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = 
        "com.valrovan.amjad.Audioplayer_1605693111_136b2065d6.PlaylistManager.broadcast.ERROR";

    /**
     * Assigned in onCreate; every broadcast helper relies on it having been set.
     */
    private LocalBroadcastManager broadcaster;

    

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread. Loading and saving both replace this one field.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and never reset here, so any later load or expand handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    
    private static final String PREFS_NAME = 
        "com.valrovan.amjad.Audioplayer_1605693111_136b2065d6.PlaylistManager";
    
    private static final String PREFS_STATUS = "STATUS";
    
    

    /**
     * Falls back to UNKNOWN when no status has been stored yet. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper p) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	final SharedPreferences sp = p.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
    	if (sp != null && sp.contains(PREFS_STATUS)) {
    		status = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS, 
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    	
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper p) {
    	final PlaylistStatus s = readStatus(p);
    	return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    

    static boolean isExpanding(ContextWrapper p) {
    	final PlaylistStatus s = readStatus(p);
    	return (s == PlaylistStatus.EXPANDING);
    }
    

    static boolean isSavingOrExpanding(ContextWrapper p) {
    	final PlaylistStatus s = readStatus(p);
    	return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
    

    public static String getActionPrefix() {
    	return "com.valrovan.amjad.Audioplayer_1605693111_136b2065d6.PlaylistManager.";
    }

    
    public Audioplayer_1605693111_136b2065d6_PlaylistManager() {
        super("Audioplayer_1605693111_136b2065d6_PlaylistManager");
    }
    

    /**
     * Builds the intent that starts a load. A max age of 0 turns the staleness check in
     * loadPlaylist off, so a saved file of any age is used.
     */
    static Intent loadIntent(Context context, String filename) {
    	
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605693111_136b2065d6_PlaylistManager.class);
                
        // filename must be non-empty to load
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // on initial load, always load from disk even if stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
        
    }

    /**
     * Loads the playlist from the given file and records the resulting status.
     * @param maxTimeMillisecs max age in milliseconds of a saved playlist
     * that is still loaded; 0 or less loads it regardless of its age.
     */
    private Playlist loadPlaylist(String filename, long maxTimeMillisecs) {
    	
    	Playlist playlist = null;
    	
        // Kept in the field so that onStartCommand or onDestroy can cancel it while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
        	return playlist;
        }
                
        try {
        	// Age is measured from before load(), so the time spent opening does not count toward
        	// the age.
        	final long startTime = System.currentTimeMillis();
        	loader.load(this, filename);
        	
        	// nothing to load if the loader was cancelled or has failed
			if (loader.isCancelled() || loader.isFailed()) {
				// The status is not changed here. If load() failed without throwing, the status
				// stays LOADING and onHandleIntent sends that in PLAYLIST_NOT_LOADED.
				return playlist;
			}
			// a saved playlist older than the max age is left alone
            final long time = loader.timestamp;
        	// For example, a start at 10000 and a saved timestamp of 4000 give an age of 6000.
        	// With a max age of 5000 that is STALE and null is returned. A negative age, meaning
        	// the timestamp is in the future, is also treated as stale.
        	final long playlistAge = startTime - time;
        	if (maxTimeMillisecs > 0
	        	&& (playlistAge < 0 || playlistAge > maxTimeMillisecs)) {
        		setStatus(PlaylistStatus.STALE);
	        	return playlist;
        	}
        	 
        	
	        // perform loading on the current thread
	        playlist = loader.getPlaylist(this);

	        setStatus(PlaylistStatus.FRESH);
	        
	        // AudioService is told about the new playlist before onHandleIntent broadcasts
	        // PLAYLIST_LOADED.
	        AudioService.onPlaylistLoaded(playlist);
	        
        }  
        // no saved playlist yet
        catch (FileNotFoundException e) {
        	// onHandleIntent then broadcasts PLAYLIST_NOT_LOADED carrying NOT_FOUND as the status.
        	setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;

    }
    

    /**
     * Saves the given playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
        // quickly exit if no playlist or no filename to save it to
        if (playlist == null || filename == null || "".equals(filename)) {
        	// The error broadcast carries ERROR_SAVING, and the filename as well when it is
        	// non-null.
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }

        setStatus(PlaylistStatus.SAVING);
        
        // A loader built around the playlist is used for saving. It replaces any load-mode loader
        // in the field, which is why onDestroy skips cancelling while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        
        // should never happen
        if (loader == null) {
        	return;
        }
        try {
        	loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        
        catch (IOException e) {
        	e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        }
        
    }
    

    /***
     * expands the tracks from the given string array resources into
     * a new playlist based on the given one
     */
    private Playlist expand(Playlist p, Resources res, int[] resIDs) {
    	
    	Playlist playlist = null;
    		
		// the expander is kept so that it can be cancelled
		expander = new Playlist.PlaylistExpander(p.id, p.name);
		if (expander == null) {
			return playlist;
		}

		// Index order is files, titles, descriptions, track types. An extra left at its default of
		// 0 is not a valid resource ID, so getStringArray would throw, and all four IDs must be
		// supplied.
		final String[] files = res.getStringArray(resIDs[0]);
		final String[] titles = res.getStringArray(resIDs[1]);
		final String[] descriptions = res.getStringArray(resIDs[2]);
		final String[] trackTypes = res.getStringArray(resIDs[3]);
        
		// Carries the old playlist's current track, repeat and shuffle modes and position into the
		// expander.
		expander.currentTrack = p.currentTrack;
		expander.repeatMode = p.repeatMode;
		expander.shuffleMode = p.shuffleMode;
		expander.trackPosition = p.trackPosition;

        // perform expanding on this thread so that it can be interrupted
        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        	
        return playlist;
    }
    

    /**
     * The field serves this instance's broadcasts, while the preference serves readStatus callers
     * in other components.
     */
    private void setStatus(PlaylistStatus aStatus) {
    	this.status = aStatus;
    	saveStatus(PREFS_STATUS, aStatus);
    }
    

    private void saveStatus(String key, PlaylistStatus s) {

    	final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
    	if (sp == null) {
    		return;
    	}
    	
    	final SharedPreferences.Editor editor = sp.edit();
    	
    	if (editor != null) {
    		editor.putString(key, s.name());
    		// commit writes synchronously, so a readStatus call made after setStatus returns sees
    		// the new value. Its boolean result is ignored.
    		editor.commit();
    	}
    	
    }
    
    
    // broadcast a generic error message
    private void broadcastError(String filename, String playlistID) {
    	
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // put status and input params in extras
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        
        broadcaster.sendBroadcast(intent);
        
    }
    
 
    private void broadcastSaved(String filename) {
    	
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(intent);
        
    }
    
	
    /***
     * gets the local broadcast manager
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    
    /***
     * cancels any unfinished loading or expanding
     */
    @Override
    public void onDestroy() {
    	
    	// forcefully cancel loader
        if (status != PlaylistStatus.SAVING 
        		&& loader != null 
        		&& (loader.isPending() || loader.isRunning())) {
            // A running save is left alone so the file is not cut off mid-write. A pending or
            // running load is marked cancelled.
            loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
        }

        
    	// forcefully cancel expander
        if (expander != null && (expander.isPending() || expander.isRunning()) ) {
        	// The expander is cancelled whether or not a save is in progress.
        	expander.cancel();
        }

        super.onDestroy();
        
    }

    
    /**
     * Runs on the worker thread and handles the load, expand and save requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
       
    	if (intent == null) {
    		return;
    	}
    	
        final String action = intent.getAction();
        
        
        // load a saved playlist
        if (ACTION_LOAD.equals(action)) { 
        	
        	// Set before the filename is checked, so readers see LOADING even for a request that
        	// fails at once.
        	setStatus(PlaylistStatus.LOADING);
        	
        	Playlist p = null;
        	
        	final String filename = 
        		intent.getStringExtra(EXTRA_FILENAME);

        	
        	// defaults to one day
        	final long maxAgeMillisecs = 
        		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
    				DateUtils.DAY_IN_MILLIS);
         
            // no filename to load from
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            }
            
            else {
	            p = loadPlaylist(filename, maxAgeMillisecs);

        		// don't broadcast the result if loading or expanding was cancelled
	            if (cancelled
	            		|| (loader != null && loader.isCancelled()) 
	            		|| (expander != null && expander.isCancelled()) ) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	            }
	            
	            else if (p != null) {

	                if (p != null) {
	                    final Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // keep it as the current playlist
	                    currentPlaylist = p;
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	                    broadcaster.sendBroadcast(broadcastIntent);
	                }
	            }
	            
	            else {
                    // The status sent here explains the miss: STALE, NOT_FOUND or ERROR_LOADING,
                    // or still LOADING when the loader reported failure.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
	            }
            }
        }
        
        
        // expand the current playlist
        else if (ACTION_EXPAND.equals(action)) { 
        	
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	// A snapshot, so this request works on one playlist even if the static field changes
        	// meanwhile.
        	final Playlist oldPlaylist = currentPlaylist;
        	
        	// nothing to expand
        	if (oldPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	
        	Playlist newPlaylist = null;
        	
        	// Kept so error broadcasts can name the playlist; it is replaced by the new ID on
        	// success.
        	String playlistID = oldPlaylist.id;
        	
            int[] resIDs = new int[4];
            
    		resIDs[0] = 
    			intent.getIntExtra(EXTRA_EXTERNAL_FILES_RES_ID, 0);
    		
    		resIDs[1] = 
    			intent.getIntExtra(EXTRA_EXTERNAL_TITLES_RES_ID, 0);
    		
    		resIDs[2] = 
    			intent.getIntExtra(EXTRA_EXTERNAL_DESCRIPTIONS_RES_ID, 0);
    		
    		resIDs[3] = 
    			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         
        	final String filename = 
        		intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes the "" test. With the flag set, savePlaylist then rejects it,
            // setting ERROR_SAVING and broadcasting an error after the successful expand.
            boolean autoSaveLoadedPlaylist = !"".equals(filename) 
        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // expanding is skipped if it has already been cancelled
            if (cancelled) {
            	newPlaylist = null;
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, oldPlaylist.id);
            	return;
            }

            // unable to load
            else if (oldPlaylist == null) {
            	newPlaylist = null;
            }
            
            else {
            	final Resources r = getResources();
            	if (r == null) {
            		newPlaylist = null;
            	}
            	
            	else {
	                newPlaylist = expand(oldPlaylist, r, resIDs);
            	}
            }
            
            // the expander may have been cancelled
            // do not respond to such incomplete results
            if (expander != null && expander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistID);
            }
            
            else if (newPlaylist == null) { 
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistID);
            }
            
            else {

            	// Order is status, then AudioService, then the broadcast, then the optional save.
            	// A save moves the status on to SAVING and SAVED or ERROR_SAVING.
            	setStatus(PlaylistStatus.EXPANDED);
            	
            	AudioService.onPlaylistExpanded(newPlaylist);
            	
            	playlistID = newPlaylist.id;
            	
                if (newPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // store it as the current playlist
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // save the playlist to file if the intent asks for it
                if (autoSaveLoadedPlaylist 
                		&& newPlaylist != null 
                		) {
                	savePlaylist(newPlaylist, filename);
                }

            }
            
        }
        
        // save existing playlist to file
        else if (ACTION_SAVE.equals(action)) { 
        	
        	// savePlaylist sets SAVING again itself. A null current playlist ends in ERROR_SAVING
        	// with an error broadcast.
        	setStatus(PlaylistStatus.SAVING);
        	
            final String filename = 
            	intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(currentPlaylist, filename);
            
        }
        
        // cancelling is handled in onStartCommand()
        else if (ACTION_CANCEL.equals(action)) { 
        }
        

    }

    
    /***
     * interrupts the loading or expanding of the playlist in 
     * the worker thread by setting a flag
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. A cancel therefore takes effect
        // while an earlier request is still running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
                
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
            	}
            	
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// Stopping leads to onDestroy, which repeats the cancellation checks for any
            	// loader or expander still live.
            	stopSelf();
            }
        }
        // Queues every intent, including cancels, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


}
