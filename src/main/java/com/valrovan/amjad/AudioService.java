package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's audio playback service. The playlist managers tell it of each playlist they load or
 * expand, and it keeps that playlist to play from. PLAY plays a track's file with MediaPlayer and
 * records the track's index as the playlist's currentTrack.
 */
public class AudioService extends Service {

	static final String ACTION_PLAY = "com.valrovan.amjad.AudioService.action.PLAY";
	static final String EXTRA_PATH = "com.valrovan.amjad.extra.PATH";
	static final String EXTRA_TRACK = "com.valrovan.amjad.extra.TRACK";

	/** Set on a playlist manager's worker thread. */
	static volatile Playlist playlist;

	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			if (player != null) player.release();
			player = new MediaPlayer();
			try {
				player.setDataSource(intent.getStringExtra(EXTRA_PATH));
				player.prepare();
				player.start();
				Playlist current = playlist;
				if (current != null) current.currentTrack = String.valueOf(intent.getIntExtra(EXTRA_TRACK, -1));
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
