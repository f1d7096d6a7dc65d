/*
 * Runs playlist work as an IntentService: load, expand and save requests each run in turn on its
 * worker thread, while a cancel request is handled at once in onStartCommand. Every step records a
 * PlaylistStatus through setStatus, which keeps it both in a volatile field and in shared
 * preferences, so the static is*() checks can read it from any ContextWrapper. Results are
 * reported through local broadcasts, and a successful load or expand also goes to AudioService.
 * The last loaded or expanded playlist sits in a static field that a later EXPAND or SAVE reads,
 * so a load (or setCurrentPlaylist) must come before those.
 */
package com.valrovan.amjad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605693073_228631479b_PlaylistManager extends IntentService
{
	public Audioplayer_1605693073_228631479b_PlaylistManager()
	{
		super( "Audioplayer_1605693073_228631479b_PlaylistManager" );
	}

	/**
	 * Kept in memory so broadcastError can put its name into the error broadcast; setStatus keeps
	 * it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these tasks
	 * cancelled while onHandleIntent may still be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared in this class; it is checked after a load and
	 * before an expand starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and can be read through getCurrentPlaylist
	 * without binding to the service.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	private static final String PREFS_NAME = "com.valrovan.amjad.Audioplayer_1605693073_228631479b.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	static final String ACTION_LOAD = "com.valrovan.amjad.Audioplayer_1605693073_228631479b.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.valrovan.amjad.Audioplayer_1605693073_228631479b.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.valrovan.amjad.Audioplayer_1605693073_228631479b.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.valrovan.amjad.Audioplayer_1605693073_228631479b.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_SAVED = "com.valrovan.amjad.Audioplayer_1605693073_228631479b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.valrovan.amjad.Audioplayer_1605693073_228631479b.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.valrovan.amjad.Audioplayer_1605693073_228631479b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valrovan.amjad.Audioplayer_1605693073_228631479b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.valrovan.amjad.Audioplayer_1605693073_228631479b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_FILENAME = "com.valrovan.amjad.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.valrovan.amjad.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.valrovan.amjad.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.valrovan.amjad.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.valrovan.amjad.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.valrovan.amjad.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valrovan.amjad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.valrovan.amjad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valrovan.amjad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
	 * loadPlaylist; an intent with no age extra gets the 24-hour default in onHandleIntent
	 * instead.
	 */
	static Intent loadIntent( Context context, String filename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1605693073_228631479b_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Returns the playlist, or null when loading was cancelled, failed, found a stale file, or hit
	 * an I/O error; each non-cancel case sets its own status, which onHandleIntent then puts in
	 * the not-loaded broadcast. A failure reported by the loader without an exception leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if( loader != null )
		{
			try
			{
				long loadStart = System.currentTimeMillis();
				loader.load( this, filename );
				if( loader.isCancelled() || loader.isFailed() )
				{
					result = null;
				}
				else
				{
					long playlistTimestamp = loader.timestamp;
					// Age is measured from when loading began. For example, loadStart 10000 and
					// timestamp 4000 give an age of 6000, which is STALE when the maximum is 5000
					// and FRESH when it is 0 or 7000.
					long playlistAge = loadStart - playlistTimestamp;

					// A negative age means the saved timestamp is later than the current time;
					// this is treated as stale too, but only when a positive maximum is set.
					if( maxAgeMillisecs > 0L && ( playlistAge < 0L || playlistAge > maxAgeMillisecs ) )
					{
						result = null;
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						result = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( result );
					}
				}
			}
			catch( FileNotFoundException e )
			{
				result = null;
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				result = null;
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN until some status has been stored; otherwise it turns the stored name back
	 * into the enum, so the stored names must match PlaylistStatus constants.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if( prefs != null && prefs.contains( STATUS_KEY ) )
		{
			String val = prefs.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() );
			result = PlaylistStatus.valueOf( val );
		}
		return result;
	}

	/**
	 * Gives the same prefix used by the preferences name and by the action and broadcast names;
	 * the extra keys use a shorter prefix.
	 */
	public static String getPackagePrefix()
	{
		return "com.valrovan.amjad.Audioplayer_1605693073_228631479b.PlaylistManager.";
	}

	static void setCurrentPlaylist( Playlist pl )
	{
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
	 * and an error broadcast; an IOException from the save ends the same way.
	 */
	private void savePlaylist( Playlist pl, String filename )
	{
		boolean successful = false;

		if( pl == null || filename == null || "".equals( filename ) )
		{
			successful = false;
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
			loader = new Playlist.PlaylistLoader( pl );
			if( loader == null )
			{
				return;
			}
			else
			{
				try
				{
					loader.save( this, filename );
					successful = true;

					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
				}
				catch( IOException e )
				{
					successful = false;
					e.printStackTrace();
				}
			}
		}

		if( !successful )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Uses commit rather than apply, so the stored status is written before the worker thread goes
	 * on and before the next broadcast is sent.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		putStatus( STATUS_KEY, newStatus );
	}

	private void broadcastPlaylistSaved( String filename )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		localBroadcastManager.sendBroadcast( broadcastIntent );
	}

	private void putStatus( String key, PlaylistStatus val )
	{
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if( prefs != null )
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if( prefsEditor != null )
			{
				prefsEditor.putString( key, val.name() );
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers set the error status first; the
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null )
		{
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistId != null )
		{
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		localBroadcastManager.sendBroadcast( broadcastIntent );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return ( readStatus( context ) == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * The broadcast manager is created here because every broadcast helper uses it, and
	 * onHandleIntent runs only after onCreate.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress the loader is not marked cancelled, so teardown does not cut
		// off a save; the expander is cancelled in any state.
		if( status != PlaylistStatus.SAVING )
		{
			if( loader != null && ( loader.isPending() || loader.isRunning() ) )
			{
				loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
			}
		}

		if( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The stored status becomes LOADING before the filename is checked, so
				// isLoadingOrExpanding is true from the first step.
				long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS ); // Default is 24 hours
				if( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else
				{
					Playlist result = loadPlaylist( filename, maxAgeMillisecs );
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still reported as cancelled when a CANCEL came in meanwhile; the
					// expander check can see an expander left over from an earlier EXPAND.
					if( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if( result != null )
					{
						if( result != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The static playlist is replaced only on a successful load, so a
							// failed or stale load keeps the previous one.
							currentPlaylist = result;
							broadcastIntent.putExtra( EXTRA_FILENAME, filename );
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, result.id );
							localBroadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						localBroadcastManager.sendBroadcast( broadcastIntent );
					}
				}
			}
			else if( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				String currentPlaylistId = null;
				// Takes a local copy of the static playlist so the whole expansion works on one
				// object even if setCurrentPlaylist is called during it.
				Playlist pl = currentPlaylist;
				if( pl == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
				else
				{
					currentPlaylistId = pl.id;

					// Each resource id defaults to 0 when missing, so the caller must supply all
					// four as string-array resources or getStringArray will fail.
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra(  EXTRA_TRACK_TYPES_RES_ID, 0 );

					String filename = intent.getStringExtra(  EXTRA_FILENAME );
					// Only an empty filename turns saving off here; a null filename with the flag
					// set still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					Playlist result = null;
					if( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, pl.id );
						return;
					}
					else if( pl != null )
					{
						Resources resources = this.getResources();

						if( resources != null )
						{
							// The new expander starts from the current playlist's id, name and
							// metadata, and the four arrays supply its tracks.
							expander = new Playlist.PlaylistExpander( pl.id, pl.name );
							if( expander != null )
							{
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );

								expander.description = pl.description;
								expander.imageUrl = pl.imageUrl;
								expander.author = pl.author;
								expander.category = pl.category;

								result = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
					
					if( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, currentPlaylistId );
					}
					else if( result != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced with the expanded playlist.
						AudioService.onPlaylistExpanded( result );

						if( result != null )
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = result;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, result.id );
							localBroadcastManager.sendBroadcast( broadcastIntent );
						}

						if( saveAfterExpanding )
						{
							// Saves the expanded result rather than the old playlist; the save
							// runs on this same worker thread, so status goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist( result, filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, currentPlaylistId );
					}
				}
			}
			else if( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever playlist is current at the time this intent is handled, which may
				// be null and then gives ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if( ACTION_CANCEL.equals( action ) )
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * CANCEL is handled here on the main thread, because intents passed to onHandleIntent wait
	 * behind the running request and would arrive too late. The intent is still queued by the
	 * superclass and reaches the empty CANCEL branch above.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;

				if( loader != null )
				{
					// The loader is cancelled by setting its state directly, while the expander
					// has its own cancel method.
					loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				}

				if( expander != null )
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which cancels any pending or running
				// loader or expander again.
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
}
