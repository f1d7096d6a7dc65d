package com.valrovan.amjad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share. On start a screen binds AudioCacheService and switches it to the
 * screen's cache, and loads the screen's playlist through the playlist manager of the same id;
 * when none is saved, it expands a base playlist with the bundled track list and saves it. It lists
 * the tracks by title. A tap fetches the track into the cache and plays it through AudioService; a
 * long-press shows the waiting dialog 3, then the track's info in dialog 2.
 */
public abstract class AudioplayerActivity extends AppCompatActivity implements ServiceConnection {

	AudioCacheService cache;
	ListView trackList;
	/** Dialog 2's content: the screen's track fields and their labels. */
	String[] trackInfoLabels = {};
	String[] trackInfoValues = {};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				expandBasePlaylist();
			}
			else {
				listTracks();
			}
		}
	};

	// What each screen gives: its playlist manager, its fields and its callbacks (its nested
	// FetchResultListener, TrackInfoHandler, DialogRefresher and TrackInfoErrorNotifier).
	abstract Class<? extends Service> playlistManager();

	abstract String actionPrefix();

	abstract Intent loadIntent(String filename);

	abstract Playlist currentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract boolean isLoadingOrExpanding();

	abstract String fetchErrorMessage();

	abstract PlaylistFetcher.Callback fetchCallback(AudioItem item);

	abstract TrackInfoCallback trackInfoCallback(AudioItem item);

	abstract Runnable noTrackInfo(AudioItem item);

	abstract Runnable trackInfoFailed();

	/** The prefix of the names of the manager's extras. */
	String extraPrefix() {
		return "com.valrovan.amjad.PlaylistManager.extra.";
	}

	/** The screen's id: its playlist's id, and the name of its cache and playlist files. */
	String screenId() {
		return getClass().getSimpleName();
	}

	String playlistFilename() {
		return screenId() + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackList = new ListView(this);
		setContentView(trackList);
		trackList.setOnItemClickListener((parent, view, position, id) -> fetchTrack(currentPlaylist().tracks.get(position)));
		trackList.setOnItemLongClickListener((parent, view, position, id) -> {
			showTrackInfo(currentPlaylist().tracks.get(position));
			return true;
		});
		IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
		startService(loadIntent(playlistFilename()));
	}

	/** A screen that comes back may have missed the manager's broadcast, so it asks the manager. */
	@Override
	protected void onResume() {
		super.onResume();
		if (!isLoadingOrExpanding() && currentPlaylist() != null) {
			listTracks();
		}
	}

	@Override
	protected void onDestroy() {
		if (isLoadingOrExpanding()) {
			startService(new Intent(actionPrefix() + "action.CANCEL", null, this, playlistManager()));
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(this);
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder) {
		cache = ((CacheBinder<AudioCacheService>) binder).getService();
		cache.switchCache(screenId() + ".cache");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cache = null;
	}

	/** With no saved playlist, a base playlist is expanded with the bundled track list and saved. */
	void expandBasePlaylist() {
		Playlist base = new Playlist(screenId(), getTitle().toString());
		// Some managers name the expanded playlist after the base's title.
		base.title = base.name;
		setCurrentPlaylist(base);
		Intent expand = new Intent(actionPrefix() + "action.EXPAND", null, this, playlistManager());
		expand.putExtra(extraPrefix() + "FILES_RES_ID", R.array.track_files);
		expand.putExtra(extraPrefix() + "TITLES_RES_ID", R.array.track_titles);
		expand.putExtra(extraPrefix() + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
		expand.putExtra(extraPrefix() + "TRACK_TYPES_RES_ID", R.array.track_types);
		expand.putExtra(extraPrefix() + "FILENAME", playlistFilename());
		expand.putExtra(extraPrefix() + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	void listTracks() {
		List<String> titles = new ArrayList<>();
		for (AudioItem item : currentPlaylist().tracks) titles.add(item.title);
		trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	void fetchTrack(AudioItem item) {
		if (cache != null) new PlaylistFetcher(this, item.path, fetchCallback(item)).fetch(cache);
	}

	/** Plays a fetched track through AudioService; a failed fetch shows the message its callback kept. */
	void handleFetchResult(AudioItem item, FetchResult result) {
		if (result.path != null) {
			Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
			play.putExtra(AudioService.EXTRA_PATH, result.path);
			play.putExtra(AudioService.EXTRA_TRACK, currentPlaylist().tracks.indexOf(item));
			startService(play);
		}
		else if (fetchErrorMessage() != null) {
			Toast.makeText(this, fetchErrorMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/** Reads the tags of the track's cached file off the main thread; with no file, shows what the item holds. */
	void showTrackInfo(AudioItem item) {
		showDialog(3);
		String path = (cache != null && cache.isCached(item.path)) ? cache.getItemPath(item.path) : null;
		if (path == null || !new File(path).exists()) {
			runOnUiThread(noTrackInfo(item));
			return;
		}
		TrackInfoCallback callback = trackInfoCallback(item);
		Runnable failed = trackInfoFailed();
		new Thread(() -> {
			try {
				TrackInfo info = TrackInfo.read(path);
				runOnUiThread(() -> callback.onTrackInfo(info));
			}
			catch (RuntimeException | IOException e) {
				runOnUiThread(failed);
			}
		}).start();
	}

	/** Drops the info dialog of an earlier track, so that dialog 2 is built anew for this one. */
	void dismissTrackInfoDialog() {
		removeDialog(2);
	}

	/** Sets dialog 2's content: the screen's track fields, under the labels of the given array. */
	void setTrackInfo(int labels, String... values) {
		trackInfoLabels = getResources().getStringArray(labels);
		trackInfoValues = values;
	}

	/** Refreshes the action bar's buttons. */
	void updateImageBtns() {
		invalidateOptionsMenu();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog waiting = new ProgressDialog(this);
			waiting.setMessage(getString(R.string.reading_track_info));
			return waiting;
		}
		if (id == 2) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < trackInfoLabels.length; i++) {
				text.append(trackInfoLabels[i]).append(": ").append(trackInfoValues[i]).append('\n');
			}
			return new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setMessage(text.toString().trim()).setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}
}
