/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a status both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static is... helpers without holding this service. A load fills the static currentPlaylist,
 * which expand and save then read, so one of them (or setCurrentPlaylist) must run first.
 * Cancellation arrives in onStartCommand on the main thread and sets flags that the worker checks
 * after loading or expanding.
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

public class Audioplayer_1605693154_4939779397_PlaylistManager extends IntentService {
	
	// Intent actions
	
	public static String getActionPrefix() {
		// Every action and broadcast string below begins with this prefix followed by "action." or
		// "broadcast.".
		return "com.valrovan.amjad.Audioplayer_1605693154_4939779397.PlaylistManager.";		
	}

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
	 * with these action strings get them.
	 */
	private static final String 
    	ACTION_LOAD 							    = "com.valrovan.amjad.Audioplayer_1605693154_4939779397.PlaylistManager.action.LOAD", 
    	ACTION_SAVE 								= "com.valrovan.amjad.Audioplayer_1605693154_4939779397.PlaylistManager.action.SAVE",
    	ACTION_EXPAND 							    = "com.valrovan.amjad.Audioplayer_1605693154_4939779397.PlaylistManager.action.EXPAND",
		ACTION_CANCEL 								= "com.valrovan.amjad.Audioplayer_1605693154_4939779397.PlaylistManager.action.CANCEL",
		BROADCAST_PLAYLIST_LOADED 					= "com.valrovan.amjad.Audioplayer_1605693154_4939779397.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED 				= "com.valrovan.amjad.Audioplayer_1605693154_4939779397.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED 					= "com.valrovan.amjad.Audioplayer_1605693154_4939779397.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_NOT_LOADED 				= "com.valrovan.amjad.Audioplayer_1605693154_4939779397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR 							= "com.valrovan.amjad.Audioplayer_1605693154_4939779397.PlaylistManager.broadcast.ERROR";
	
	// Preference keys.
	
	private static final String 
		PREFERENCES_PLAYLIST_MANAGER 				= "com.valrovan.amjad.Audioplayer_1605693154_4939779397.PlaylistManager";
	
	// Intent extras.
	
    private static final String 
    	EXTRA_FILENAME 							    = Audioplayer_1605693154_4939779397_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME",
    	EXTRA_FILES_RES_ID 							= Audioplayer_1605693154_4939779397_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILES_RES_ID", 
        EXTRA_TITLES_RES_ID 					    = Audioplayer_1605693154_4939779397_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID 					= Audioplayer_1605693154_4939779397_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID 				    = Audioplayer_1605693154_4939779397_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING 					= Audioplayer_1605693154_4939779397_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    	EXTRA_MAX_AGE_MILLISECS	 				    = Audioplayer_1605693154_4939779397_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS 								= Audioplayer_1605693154_4939779397_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID 							= Audioplayer_1605693154_4939779397_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID";

    // Preference values.
    
    private static final long 
    	DEFAULT_MAX_AGE_MILLISECS 				    = DateUtils.DAY_IN_MILLIS; 
    
    // Status codes.
    
		private static final String 
			STATUS 									= "STATUS";

	/**
	 * Static so the playlist outlives each service instance, which may be destroyed once the
	 * intent queue empties; load and expand replace it, while save and the static accessors read
	 * it.
	 */
	private static Playlist currentPlaylist         = null;
	
	/**
	 * Volatile because onStartCommand on the main thread cancels this while onHandleIntent uses it
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Set only by a cancel intent and never cleared, so once true every later load or expand
	 * handled by this same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Read by broadcastError and the NOT_LOADED broadcast to report why a request failed, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * Creates an PlaylistManager
     */
    public Audioplayer_1605693154_4939779397_PlaylistManager() {
        super("Audioplayer_1605693154_4939779397_PlaylistManager");      
    }
 
    /* package */ static Intent buildLoadIntent(Context context, String filename) {
    
    	// The explicit component makes the intent start this service.
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605693154_4939779397_PlaylistManager.class); 
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load built here
		// accepts a stored playlist of any age; an intent without this extra gets one day instead.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	
	}

	/**
	 * Loads a playlist from the given file.
	 * 
	 * @param filename The file to load the playlist from.
	 * @param maxAgeMilliseconds The maximum age of the stored playlist; zero or less disables the check.
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		// The field, not a local, is assigned so that onStartCommand and onDestroy can cancel this
		// load while it runs.
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;
		
		if (loader != null) {
			
			PlaylistStatus errorStatus;
			
			try {
				
				// Captured before load so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled or failed load returns null without changing status, which therefore
				// stays LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					
					long age = now - loader.timestamp;
					
					// With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms
					// before now gives age 90,000,000, which exceeds the limit, so STALE is set
					// and null returned; a timestamp in the future gives a negative age and is
					// also stale.
					if ((maxAgeMilliseconds > 0L) && ((age < 0L) || (age > maxAgeMilliseconds))) {
						
						setStatus(PlaylistStatus.STALE);
						return playlist;
						
					}
					
					playlist = loader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService hears of the new playlist before onHandleIntent sends the
					// LOADED broadcast and stores it as currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
					
				}
				
				return playlist;
				
			} catch (FileNotFoundException fnfe) {
				
				// A missing file is kept apart from other I/O failures so the NOT_LOADED broadcast
				// can report NOT_FOUND.
				errorStatus = PlaylistStatus.NOT_FOUND;
				
			} catch (IOException ioe) {
				
				ioe.printStackTrace();
				
				errorStatus = PlaylistStatus.ERROR_LOADING;
				
			}
			
			setStatus(errorStatus);
			
		}
		
		return playlist;
		
	}

	/* package */ static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferencesPlaylistManager = context.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		
		if (preferencesPlaylistManager != null) {
					
			// With no stored key the result stays UNKNOWN; a stored string that is not an enum
			// constant name makes valueOf throw IllegalArgumentException, while names written by
			// putStatus parse back.
			if (preferencesPlaylistManager.contains(STATUS)) {
				
				String storedStatus = preferencesPlaylistManager.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				
				result = PlaylistStatus.valueOf(storedStatus);
				
			}
			
		}
				
		return result;
		
	}
	
	/* package */ static void setCurrentPlaylist(Playlist playlist) {
			
		// Lets a caller supply the playlist that a later expand or save works on without running a
		// load.
		currentPlaylist = playlist;
		
	}

	/**
	 * Saves a playlist using the given filename. Used for new playlists that
	 * have been expanded and resolved.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The filename to store the saved playlist under.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename, or no playlist (as when save runs before any load), ends with
		// ERROR_SAVING and an error broadcast that omits the filename if null.
		if (((playlist == null) || (filename == null)) || ("".equals(filename))) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(filename, null);
			
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any loader left from a load; onDestroy leaves this one uncancelled because
			// status is SAVING while it writes.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {		
				return;
			}
			
			try {
				
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
								
			} catch (IOException ioe) {
				
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);	
				broadcastError(filename, null);
				
			}
			
		}
	
	}
	
	private void setStatus(PlaylistStatus newStatus) {
	
		// The field update and the preference write happen together, so instance checks and the
		// static readers agree.
		status = newStatus; 
		
		putStatus(STATUS, status);
		
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
    		
        Intent savedBroadcastIntent = new Intent();
        
        savedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);                	        
        savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	           
        savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename); 
               
        broadcastManager.sendBroadcast(savedBroadcastIntent);	    		
		
	}

	private void putStatus(String key, PlaylistStatus status) {
		
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    	
		if (sharedPreferences != null) {
			
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call after setStatus returns sees
				// the new value.
				editor.commit(); 
			}

		}

	}
	
	private void broadcastError(String filename, String playlistID) {
		
        Intent errorBroadcastIntent = new Intent();
        
        errorBroadcastIntent.setAction(BROADCAST_ERROR);                	        
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	           
        // Carries whatever status was set last; every caller sets an error or cancel status just
        // before calling this.
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name()); 

        if (filename != null) {
        	errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistID != null) {
        	errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
               
        broadcastManager.sendBroadcast(errorBroadcastIntent);
		
		
	}

    /* package */ static Playlist getCurrentPlaylist() {
    	
    	return currentPlaylist;
    	    	
    }

	/* package */ static boolean isExpanding(ContextWrapper statusReader) {
		
		// Reads preferences rather than the instance field, so the answer reflects the last status
		// written even when no service instance is running.
		return (Audioplayer_1605693154_4939779397_PlaylistManager.readStatus(statusReader) == PlaylistStatus.EXPANDING);
		
	}

	/* package */ static boolean isLoadingOrExpanding(ContextWrapper statusReader) {
		
    	PlaylistStatus currentStatus = Audioplayer_1605693154_4939779397_PlaylistManager.readStatus(statusReader);
    	
		return (currentStatus == PlaylistStatus.LOADING) ||
			   (currentStatus == PlaylistStatus.EXPANDING);
		
	}

	/* package */ static boolean isSavingOrExpanding(ContextWrapper statusReader) {

		PlaylistStatus currentStatus = Audioplayer_1605693154_4939779397_PlaylistManager.readStatus(statusReader);
    	
		return (currentStatus == PlaylistStatus.SAVING) || 
			   (currentStatus == PlaylistStatus.EXPANDING);
		
	}

    @Override
	public void onCreate() {
		
		super.onCreate();
		
		// Must be ready before any broadcast; the framework calls onCreate before any intent
		// reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);   

	}

	/* (Android Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		// While saving, the loader is left alone; otherwise a pending or running loader is marked
		// cancelled by writing its state directly.
		if (status != PlaylistStatus.SAVING) {
		
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {		
				
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;			
			
			} 
		
		} 
		
		// A pending or running expansion is cancelled whatever the status.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		
		} 
		
		super.onDestroy();
	
	}

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		
		// Runs on the worker thread; intents queued by onStartCommand arrive here one after
		// another in order.
		if (intent != null) {
			
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
		        
	        	// LOADING is recorded before the filename is checked so status readers see work
	        	// has begun.
	        	setStatus(PlaylistStatus.LOADING);
		       
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	            
	            if ((filename == null) || "".equals(filename)) {
	            	
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		
	            } else {
	        	
		            Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
		              
		            // Checked after loading returns so a cancel received meanwhile wins over any
		            // result; a cancelled expander counts too.
		            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
		            	
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        
		            } else if (newPlaylist != null) {
		        	
		            	if (newPlaylist != null) {
		            		
				            Intent loadedBroadcastIntent = new Intent();
				        
				            loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);                	        
				            loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	           
				           
				            // currentPlaylist changes only on success; a stale, missing or failed
				            // load keeps the previous one.
				            currentPlaylist = newPlaylist;
				           
				            loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				                 
				            broadcastManager.sendBroadcast(loadedBroadcastIntent);
		            	
		            	}
				            
		        	} else {
		        		
				        Intent notLoadedBroadcastIntent = new Intent();
				        
				        notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);                	        
				        notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	           
				        // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or still
				        // LOADING when the loader reported failure without throwing.
				        notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name()); 
				        notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				                       
				        broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
	
		        	}
	            	
	            }
				
	            
	        } else if (ACTION_EXPAND.equals(action)) {

	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	Playlist newPlaylist = null;
	        	
	            // Taken once so the whole expansion works on one playlist even if the static field
	            // changes.
	            Playlist existingPlaylist = currentPlaylist;
	            
	        	if (existingPlaylist == null) {
	        		
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);        		
	        		broadcastError(null, null);
	        		
	            } else {

					final String playlistId = existingPlaylist.id;
					
					// Each id defaults to 0, which is never a valid resource id, so getStringArray
					// below throws Resources.NotFoundException unless the caller supplied all
					// four.
					final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);	
					// An empty filename disables saving, but a null one passes this test; saving
					// then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
	
					// A cancel that came before expansion started stops it before any resources
					// are read.
					if (cancelled) {
						
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, existingPlaylist.id);
		        		return;
		        		
					} else if (existingPlaylist != null) {

						Resources resources = this.getResources();
						
						if (resources != null) {
							
							// Kept in the field so onStartCommand and onDestroy can cancel it; id
							// and title go to the constructor and the remaining metadata is copied
							// below.
							expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
							
							if (expander != null) {

								String[] fileUrls = resources.getStringArray(fileResId);
								
								String[] trackTitles = resources.getStringArray(titleResId);
								
								String[] trackDescriptions = resources.getStringArray(descriptionResId);
								
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								
								expander.description = existingPlaylist.description;
								expander.author = existingPlaylist.author;
								expander.category = existingPlaylist.category;
								expander.image = existingPlaylist.image;
								
								newPlaylist = expander.expand(fileUrls, trackTitles, trackDescriptions, trackTypes).build();
								
							}
							
						}
						
					}
					
					// Catches a cancel that arrived while expand ran; the built playlist, if any,
					// is dropped.
					if ((expander != null) && expander.isCancelled()) {

		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);				
						
		        		return;
		        		
					}
					
					if (newPlaylist != null) {
						
		        		setStatus(PlaylistStatus.EXPANDED);
						
	                    // AudioService is told before currentPlaylist is replaced and the EXPANDED
	                    // broadcast goes out.
	                    AudioService.onPlaylistExpanded(newPlaylist);
	                    
	            		if (newPlaylist != null) {
	            			
	                        Intent expandedBroadcastIntent = new Intent();
	                        
	                        expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                        currentPlaylist = newPlaylist; 	                        
	                       	                        
	                        expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                        
	                        broadcastManager.sendBroadcast(expandedBroadcastIntent);
	                			                				            		    	               		
	                    }	              
						
	                    // Saving follows the EXPANDED broadcast, so status moves from EXPANDED
	                    // through SAVING to SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {

	                    	savePlaylist(newPlaylist, filename);                    	
	                    	
	                    }
						
					} else {
						
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	            		
					}
					
	        	}
            
	        } else if (ACTION_SAVE.equals(action)) {
	   
	        	// savePlaylist sets SAVING again or replaces it with ERROR_SAVING when there is no
	        	// playlist or filename.
	        	setStatus(PlaylistStatus.SAVING);
	        	
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);	
	
				savePlaylist(playlist, filename);
	
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancellation is handled in onStartCommand.
				
			}
	        
		}
		
    }

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
	        final String action = intent.getAction();
	        
	        if (ACTION_CANCEL.equals(action)) {						

	        	cancelled = true;
	        	
	        	if (loader != null) {						
					// The state is written directly, as in onDestroy, rather than through a
					// method.
					loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
	        	}
	        	
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	
	        	// Stops the service, which leads to onDestroy cancelling any expander still
	        	// pending or running.
	        	this.stopSelf();
				
			}
				        
		}

		// Every intent, a cancel included, is still handed on to be queued for onHandleIntent,
		// where a cancel does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}    

}
