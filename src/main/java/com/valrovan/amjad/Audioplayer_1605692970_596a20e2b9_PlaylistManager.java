/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and announces each outcome with a local broadcast. Every phase change is written to a
 * private SharedPreferences "STATUS" key, so other components can poll it through the static
 * readers. The static currentPlaylist links the requests: a successful load or expand sets it, and
 * save and expand read it, so those two need an earlier load or a setCurrentPlaylist call. A
 * cancel request is handled on the main thread in onStartCommand, which flags the service and the
 * running loader or expander; onHandleIntent checks those flags once the work returns.
 */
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

public class Audioplayer_1605692970_596a20e2b9_PlaylistManager extends IntentService
{
	/**
	 * ACTION_LOAD
	 * Intent Action indicating that a playlist should be loaded.
	 * The file name is supplied in the extra EXTRA_FILENAME.
	 */
	private static final String ACTION_LOAD =
		"com.valrovan.amjad" + "." +
		"Audioplayer_1605692970_596a20e2b9"+ "." +
		"PlaylistManager" +
		".action.LOAD";
	
	/**
	 * EXTRA_FILENAME
	 * Intent Extra used to supply the file name of a playlist to load, to
	 * save, or to save after expanding.
	 */
	private static final String EXTRA_FILENAME =
		"com.valrovan.amjad" + "." +
		"PlaylistManager" + "." + "extra.FILENAME";
	
	/**
	 * Largest accepted age in milliseconds of a saved playlist; zero or less turns the age check
	 * off, and onHandleIntent uses 24 hours when the extra is absent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.valrovan.amjad" + "." +
		"PlaylistManager" + "." + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * ACTION_CANCEL
	 *  Cancel the current loading or expanding and stop the service.
	 */
	private static final String ACTION_CANCEL =
		"com.valrovan.amjad" + "." +
		"Audioplayer_1605692970_596a20e2b9"+ "." +
		"PlaylistManager" +
		".action.CANCEL";
	
	/**
	 * Builds a new playlist from currentPlaylist and four string-array resources named by the
	 * *_RES_ID extras, and can save the result afterwards.
	 */
	private static final String ACTION_EXPAND =
		"com.valrovan.amjad" + "." +
		"Audioplayer_1605692970_596a20e2b9"+ "." +
		"PlaylistManager" +
		".action.EXPAND";
	
	/**
	 * Writes currentPlaylist to the file named in EXTRA_FILENAME.
	 */
	private static final String ACTION_SAVE =
		"com.valrovan.amjad" + "." +
		"Audioplayer_1605692970_596a20e2b9"+ "." +
		"PlaylistManager" +
		".action.SAVE";
	
	/**
	 * Sent after a successful load, carrying the file name and the playlist id.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		"com.valrovan.amjad" + "." +
		"Audioplayer_1605692970_596a20e2b9"+ "." +
		"PlaylistManager" +
		".broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent when a load ends without a playlist; EXTRA_STATUS tells receivers why, for example
	 * STALE or NOT_FOUND.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.valrovan.amjad" + "." +
		"Audioplayer_1605692970_596a20e2b9"+ "." +
		"PlaylistManager" +
		".broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.valrovan.amjad" + "." +
		"Audioplayer_1605692970_596a20e2b9"+ "." +
		"PlaylistManager" +
		".broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		"com.valrovan.amjad" + "." +
		"Audioplayer_1605692970_596a20e2b9"+ "." +
		"PlaylistManager" +
		".broadcast.PLAYLIST_SAVED";
	
	/**
	 * Carries the status name, plus the file name or playlist id when they are known.
	 */
	private static final String BROADCAST_ERROR =
		"com.valrovan.amjad" + "." +
		"Audioplayer_1605692970_596a20e2b9"+ "." +
		"PlaylistManager" +
		".broadcast.ERROR";
	
	private static final String EXTRA_STATUS =
		"com.valrovan.amjad" + "." +
		"PlaylistManager" +
		"." + "extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID =
		"com.valrovan.amjad" + "." +
		"PlaylistManager" +
		"." + "extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID =
		"com.valrovan.amjad" + "." +
		"PlaylistManager" + "." + "extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		"com.valrovan.amjad" + "." +
		"PlaylistManager" + "." + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.valrovan.amjad" + "." +
		"PlaylistManager" + "." + "extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.valrovan.amjad" + "." +
		"PlaylistManager" + "." + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string; a null name still passes this
	 * test and savePlaylist then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.valrovan.amjad" + "." + "PlaylistManager" +
		".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * In-memory copy of the persisted status; change it only through setStatus so that the field
	 * and the preference stay in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared with the static accessors and outlives any single service instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Holds the loader used for a load, and is replaced by a new loader for each save; volatile so
	 * the cancel and destroy paths see the latest one.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audioplayer_1605692970_596a20e2b9_PlaylistManager()
	{
		super( "Audioplayer_1605692970_596a20e2b9_PlaylistManager" );
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus readStatus(
		final ContextWrapper contextWrapper)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp =
			contextWrapper.getSharedPreferences(
				"com.valrovan.amjad" + "." +
				"Audioplayer_1605692970_596a20e2b9"+ "." +
				"PlaylistManager",
				Context.MODE_PRIVATE
			);
		if ((sp != null) && (sp.contains( "STATUS" )))
		{
			final String s_string =
				sp.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			s = PlaylistStatus.valueOf( s_string );
		}
		return( s );
	}
	
	static boolean isExpanding( final ContextWrapper w )
	{
		return( readStatus( w ) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it as well, so during an expand both
	 * return true.
	 */
	static boolean isLoading( final ContextWrapper w )
	{
		final PlaylistStatus s = readStatus( w );
		
		boolean loading =
			    s == PlaylistStatus.LOADING
			|| s == PlaylistStatus.EXPANDING;
		
		return( loading );
	}
	
	static boolean isSaving( final ContextWrapper w )
	{
		final PlaylistStatus s = readStatus( w );
		
		boolean saving =
			    s == PlaylistStatus.SAVING
			|| s == PlaylistStatus.EXPANDING;
		
		return( saving );
	}
	
	/**
	 * Commits synchronously, so a readStatus from another component sees the new phase once this
	 * returns.
	 */
	private void setStatus( final PlaylistStatus status )
	{
		this.status = status;
		
		writeStatus( "STATUS", status );
	}
	
	private void writeStatus(
		final String key,
		final PlaylistStatus status)
	{
		final SharedPreferences sp =
			this.getSharedPreferences(
				"com.valrovan.amjad" + "." +
				"Audioplayer_1605692970_596a20e2b9"+ "." +
				"PlaylistManager",
				Context.MODE_PRIVATE
			);
		if (sp != null)
		{
			final SharedPreferences.Editor editor =
				sp.edit();
			if (editor != null)
			{
				editor.putString( key, status.name() );
				
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Get a Broadcast Manager to send the messages:
		broadcaster = LocalBroadcastManager.getInstance( this );
	}
	
	/**
	 * A loader that is still pending or running is marked cancelled, unless the service is in the
	 * SAVING phase, in which case the loader is left alone.
	 */
	@Override
	public void onDestroy()
	{
		if (
			(status != PlaylistStatus.SAVING) &&
			(storage != null) && (
				storage.isPending() || storage.isRunning() ) )
		{
			storage.state =
				Playlist.PlaylistLoader.TaskState.CANCELLED;
		}
		if ((expander != null) && (
			expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The status name lets receivers tell which phase failed, such as CANCELLED_LOADING or
	 * ERROR_EXPANDING.
	 */
	private void broadcastError(
		final String filename, final String playlistID)
	{
		// Send the Error Broadcast to any Receivers that have
		// registered for such an Event:
		final Intent messageIntent = new Intent();
		messageIntent.setAction( BROADCAST_ERROR );
		messageIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Pack whatever data we need to into the Intent:
		
		messageIntent.putExtra( EXTRA_STATUS, this.status.name() );
		
		if (filename != null)
			messageIntent.putExtra( EXTRA_FILENAME, filename );
		
		if (playlistID != null)
			messageIntent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
		
		broadcaster.sendBroadcast( messageIntent );
	}
	
	private void broadcastSaved(
		final String filename)
	{
		// Send the Saved Broadcast to any Receivers that have
		// registered for such an Event:
		final Intent messageIntent = new Intent();
		messageIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		messageIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Pack whatever data we need to into the Intent:
		messageIntent.putExtra( EXTRA_FILENAME, filename );
		
		broadcaster.sendBroadcast( messageIntent );
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * status left unchanged after a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge)
	{
		Playlist p = null;
		
		storage =
			new Playlist.PlaylistLoader();
		
		if (storage != null)
		{
			try
			{
				// The time is taken before load(), so a slow open makes the file look slightly
				// younger. Example: maxAge 86,400,000 and a timestamp 25 h old gives age
				// 90,000,000, so the status is STALE.
				long age = System.currentTimeMillis();
				storage.load( this, filename );
				
				if (
					!storage.isCancelled()
					&&
					!storage.isFailed() )
				{
					age -= storage.timestamp;
					
					// A timestamp in the future gives a negative age and also counts as STALE; a
					// maxAge of 0, as sent by createLoadIntent, accepts any age.
					if ( ( maxAge > 0 ) && ( ( age < 0 ) || ( age > maxAge ) ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						p = storage.getPlaylist( this );
						
						setStatus( PlaylistStatus.FRESH );
						
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded( p );
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( final IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return( p );
	}
	
	/**
	 * createLoadIntent
	 * Generate an Intent to load a playlist from the given file, accepting
	 * a saved playlist of any age.
	 * 
	 * @param context
	 * The Context the Loader runs in.
	 * 
	 * @param filename
	 * A String which contains the file name of the saved playlist.
	 * 
	 */
	static Intent createLoadIntent(
		final Context context, final String filename )
	{
		@SuppressWarnings("rawtypes")
		final
		Class playlistManagerClass =
			com.valrovan.amjad.Audioplayer_1605692970_596a20e2b9_PlaylistManager.class;
	
		final
		Intent playlistManagerIntent =
			new Intent(
				ACTION_LOAD,
				null,
				context,
				playlistManagerClass
			);
	
		// Add the EXTRA data:
		playlistManagerIntent.putExtra( EXTRA_FILENAME, filename );
		// An explicit 0 overrides the 24-hour default that an absent extra would get.
		playlistManagerIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
	
		return( playlistManagerIntent );
	}
	
	/**
	 * Equals the leading part of every ACTION_ and BROADCAST_ string, so receivers can match those
	 * by prefix; the EXTRA_ keys do not share it.
	 */
	public static String getActionPrefix()
	{
		return(
			"com.valrovan.amjad" + "." +
			"Audioplayer_1605692970_596a20e2b9"+ "." +
			"PlaylistManager" + "."
		);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy; the cancel intent is still passed on to super and reaches
	 * onHandleIntent later, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final
			String action =
				intent.getAction();
			
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				
				if (storage != null)
				{
					storage.state =
						Playlist.PlaylistLoader.TaskState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
			
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, so the three actions never overlap
	 * within one instance.
	 */
	@Override
	protected void onHandleIntent( final Intent intent )
	{
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if ( ACTION_LOAD.equals(action) )
        {
			setStatus( PlaylistStatus.LOADING );
			
			String filename =
				intent.getStringExtra(
					EXTRA_FILENAME
				);
			final long maxAge =
				intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			
			Playlist playlist = null;
			
			if (
				(filename == null) ||
				( "".equals(filename) ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				
				broadcastError( filename, null );
			}
			else
			{
				playlist =
					loadPlaylist(
						filename, maxAge );
				
				// Cancellation is checked first, so a cancelled load is reported as an error even
				// when a playlist came back.
				if (
					cancelled
					||
					( storage != null ) && ( storage.isCancelled() ) ||
					( expander != null ) && ( expander.isCancelled() ) )
				{
					// we were cancelled
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{
					// The status left by loadPlaylist tells receivers why nothing was loaded.
					final Intent messageIntent =
						new Intent();
					messageIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					messageIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Pack whatever data we need to into the Intent:
					messageIntent.putExtra( EXTRA_STATUS, status.name() );
					messageIntent.putExtra( EXTRA_FILENAME, filename );
					
					broadcaster.sendBroadcast( messageIntent );
				}
				else
				{
					if (playlist != null)
					{
						// Send the Loaded Broadcast to any Receivers that have
						// registered for such an Event:
						final Intent messageIntent =
							new Intent();
						messageIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						messageIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Pack whatever data we need to into the Intent:
						currentPlaylist = playlist;
						
						messageIntent.putExtra( EXTRA_FILENAME, filename );
						messageIntent.putExtra(
							EXTRA_PLAYLIST_ID, playlist.id );
						
						broadcaster.sendBroadcast( messageIntent );
					}
				}
			}
		}
		else if (
			ACTION_SAVE.equals(action) )
		{
			setStatus( PlaylistStatus.SAVING );
			
			final String filename =
				intent.getStringExtra(
					EXTRA_FILENAME
				);
			// Uses the static playlist; when none has been loaded or set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist( currentPlaylist, filename );
		}
		else if (
			ACTION_EXPAND.equals(action) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			
			Playlist playlist = null;
			// Read once, so a concurrent setCurrentPlaylist cannot change the source partway
			// through the expansion.
			final Playlist origPlaylist = currentPlaylist;
			boolean saveAfterExpanding = false;
			String playlistID = null;
			if (origPlaylist == null)
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );

				broadcastError( null, null );
				return;
			}
			else
			{
				playlistID = origPlaylist.id;
				// Missing resource extras default to 0, which names no resource.
				final int	fileTableResID =
					intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0 );
				final int	titleTableResID =
					intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0 );
				final int	descriptionTableResID =
					intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int	trackTypeTableResID =
					intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename =
					intent.getStringExtra(
						EXTRA_FILENAME
					);
				saveAfterExpanding =
					!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false );
				
				if (cancelled)
				{
					// we were cancelled
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError(
						null, origPlaylist.id );
					return;
				}
				else if (origPlaylist != null)
				{
					final Resources resources =
						getResources();
					if (resources != null)
					{
						// A new expander is made for each expansion, keeping the original id and
						// scheme; the version, URL, name and description are copied onto it before
						// expand runs.
						expander = new Playlist.PlaylistExpander(
							origPlaylist.id,
							origPlaylist.scheme );
						if (expander != null)
						{
							final String[] trackFiles =
								resources.getStringArray(
									fileTableResID);
							final String[] trackTitles =
								resources.getStringArray(
									titleTableResID);
							final String[] trackDescriptions =
								resources.getStringArray(
									descriptionTableResID
									);
							final String[] trackMimeTypes =
								resources.getStringArray(
									trackTypeTableResID );
							final Playlist.PlaylistExpander pe =
								expander;
							pe.playlistVersion = origPlaylist.playlistVersion;
							pe.playlistUrl = origPlaylist.playlistUrl;
							pe.playlistName = origPlaylist.playlistName;
							pe.description = origPlaylist.description;
							playlist =
								pe
								.expand( trackFiles, trackTitles,
								    trackDescriptions, trackMimeTypes )
								.build();
						}
					}
				}
			}
			
			// Cancellation wins over a null result, so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (
				( expander != null ) && ( expander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistID );
			}
			else if (playlist == null)
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistID );
			}
			else
			{
				setStatus( PlaylistStatus.EXPANDED );
				
				AudioService.onPlaylistExpanded( playlist );
				
				if (playlist != null)
				{
					// Send the Expanded Broadcast to any Receivers that have
					// registered for such an Event:
					final Intent messageIntent =
						new Intent();
					messageIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
					messageIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// Pack whatever data we need to into the Intent:
					currentPlaylist = playlist;
					
					messageIntent.putExtra(
						EXTRA_PLAYLIST_ID, playlist.id );
					
					broadcaster.sendBroadcast( messageIntent );
				}
				
				if ( saveAfterExpanding )
				{
					// Reads the same file name that was checked when saveAfterExpanding was set.
					savePlaylist( playlist, intent.getStringExtra(
						EXTRA_FILENAME ) );
				}
			}
		}
		else if (
			ACTION_CANCEL.equals(action) )
		{
			// cancelling is handled in onStartCommand
		}
		
	}
	
	/**
	 * Wraps pl in a new loader, which replaces storage, and saves it; on success the status is
	 * SAVED and the saved broadcast is sent, on an IOException the status is ERROR_SAVING and the
	 * error broadcast is sent.
	 */
	private void savePlaylist(final Playlist pl, final String filename)
	{
		if (
			pl == null ||
			filename == null ||
			"".equals(filename) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );

			broadcastError( filename, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
			
			storage =
				new Playlist.PlaylistLoader( pl );
			
			if (storage != null)
			{
				try
				{
					storage.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					
					broadcastSaved( filename );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					
					broadcastError( filename, null );
				}
			}
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return( currentPlaylist );
	}
	
	/**
	 * Lets other code provide the playlist that later save and expand requests work on.
	 */
	static void setCurrentPlaylist(final Playlist refPlaylist)
	{
		currentPlaylist = refPlaylist;
		return;
	}
}
