/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. LOAD reads a file and keeps the result in a static slot
 * that every instance shares. EXPAND builds a larger playlist from that slot plus four
 * string-array resources and can then save it. SAVE writes the slot to a file. Each step records
 * its status both in a volatile field and in private shared preferences, so the static query
 * methods can read progress from any component. CANCEL is acted on at once in onStartCommand,
 * which flags and cancels the running task before the queue reaches it.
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

public class Audioplayer_1605693033_9857381321_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance; LOAD and EXPAND replace it, while EXPAND and
   * SAVE read it as their input.
   */
  private static Playlist loadedPlaylist;
  /**
   * The task fields are volatile because onStartCommand and onDestroy write them on the main
   * thread while onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Nothing clears this again, so once CANCEL arrives, each later LOAD handled by this instance
   * ends as CANCELLED_LOADING and each later EXPAND as CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  
  public Audioplayer_1605693033_9857381321_PlaylistManager()
  {
    super("Audioplayer_1605693033_9857381321_PlaylistManager");
  }
  
  /**
   * The maximum age is set to 0, which loadPlaylist treats as no age limit, so any readable file
   * counts as fresh.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.action.LOAD", null, context, Audioplayer_1605693033_9857381321_PlaylistManager.class);
    loadIntent.putExtra("com.valrovan.amjad.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.valrovan.amjad.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }
  
  /**
   * Returns a playlist only when the file loads and passes the age check; otherwise it returns
   * null. When the loader reports cancelled or failed without throwing, the status stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // The time is read before loading, so the time spent loading is not counted in the age.
        // For a one-day limit of 86,400,000 ms, a timestamp two hours old gives an age of
        // 7,200,000 and FRESH. A timestamp later than now gives a negative age and STALE.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // a maximum age of zero or less disables the age check
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * Reads the status from preferences rather than from the field, so any context can query it
   * without an instance of this service; it returns UNKNOWN when no status has been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Action and broadcast names start with this prefix, but extra keys use a different one.
   */
  public static String getActionPrefix()
  {
    return "com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.";
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this, so it must be set here before any intent is handled.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // a running save is left to finish, a running load is cancelled
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so it can cancel the task that
    // onHandleIntent is running now. The CANCEL intent itself later reaches an empty branch.
    if ((intent != null) && ("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.action.LOAD".equals(action))
      {
        // The status is set before the filename is checked, so an empty name replaces LOADING with
        // ERROR_LOADING before the error broadcast reads it.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.valrovan.amjad.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.valrovan.amjad.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over any result, including a cancelled expander left over from an
          // earlier EXPAND in this instance.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist == null)
          {
            // The status name lets receivers tell NOT_FOUND, STALE, ERROR_LOADING and a leftover
            // LOADING apart.
            Intent broadcast = new Intent();
            broadcast.setAction("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.valrovan.amjad.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.valrovan.amjad.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcast);
          }
          else if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The slot is updated before sending, so a receiver that calls getLoadedPlaylist sees
            // the new playlist.
            loadedPlaylist = playlist;
            broadcast.putExtra("com.valrovan.amjad.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.valrovan.amjad.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(broadcast);
          }
        }
      }
      else if ("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        boolean saveAfterExpanding = false;
        Playlist expanded = null;
        Playlist current = loadedPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          // All four IDs default to 0; Resources.getStringArray throws NotFoundException for 0, so
          // callers must supply every array.
          int filesResId = intent.getIntExtra("com.valrovan.amjad.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.valrovan.amjad.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.valrovan.amjad.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.valrovan.amjad.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.valrovan.amjad.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING for it.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.valrovan.amjad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          // This returns early, so no expander is created and the slot keeps its current playlist.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            expanded = null;
            return;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(current.id, current.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies the metadata so the expanded playlist keeps the current one's
                // description, cover, creator and category.
                this.expander.description = current.description;
                this.expander.coverImage = current.coverImage;
                this.expander.creator = current.creator;
                this.expander.category = current.category;
                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancellation is checked before the result, so a cancelled expansion is never
          // published even if build returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            // The order is status, then the AudioService callback, then the slot, then the
            // broadcast, then the optional save, so SAVING and SAVED come after EXPANDED.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = expanded;
              broadcast.putExtra("com.valrovan.amjad.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcaster.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the slot holds; a null slot or an empty filename ends in ERROR_SAVING.
        Playlist playlist = loadedPlaylist;
        String filename = intent.getStringExtra("com.valrovan.amjad.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      else if ("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  /**
   * Success leaves through the early return. A null playlist, a null or empty filename, or an
   * IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader while the status is SAVING is what makes onDestroy leave this write
      // running.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * The field serves this instance and the preferences serve the static queries; commit writes
   * synchronously, so the new status is stored before any broadcast that follows.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }
  
  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.valrovan.amjad.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(broadcast);
  }
  
  /**
   * The status is read from the field, so each caller sets it first. The filename and playlist ID
   * are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.valrovan.amjad.Audioplayer_1605693033_9857381321.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.valrovan.amjad.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.valrovan.amjad.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.valrovan.amjad.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(broadcast);
  }
}
