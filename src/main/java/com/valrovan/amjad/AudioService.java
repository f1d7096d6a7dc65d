package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's audio playback service. The playlist managers tell it of each playlist they load or
 * expand, and it keeps that playlist to play from.
 */
public class AudioService extends Service {

	/** Set on a playlist manager's worker thread. */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
