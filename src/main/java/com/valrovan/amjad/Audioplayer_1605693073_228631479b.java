package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen 1605693073_228631479b, paired with Audioplayer_1605693073_228631479b_PlaylistManager.
 */
public class Audioplayer_1605693073_228631479b extends AudioplayerActivity {

	String errorMessage;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	boolean infoReady;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1605693073_228631479b_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1605693073_228631479b_PlaylistManager.getPackagePrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1605693073_228631479b_PlaylistManager.loadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1605693073_228631479b_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605693073_228631479b_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audioplayer_1605693073_228631479b_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	String fetchErrorMessage() {
		return errorMessage;
	}

	@Override
	PlaylistFetcher.Callback fetchCallback(AudioItem item) {
		return new Audioplayer_1605693073_228631479b$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1605693073_228631479b$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1605693073_228631479b$18(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1605693073_228631479b$19(this);
	}

	static void access$3300(Audioplayer_1605693073_228631479b a, AudioItem item, FetchResult result) {
		a.handleFetchResult(item, result);
	}

	static void access$5300(Audioplayer_1605693073_228631479b a) {
		a.dismissTrackInfoDialog();
	}

	static void access$5100(Audioplayer_1605693073_228631479b a) {
		a.setTrackInfo(R.array.track_info_labels, a.infoTitle, a.infoArtist, a.infoAlbum, a.infoGenre, a.infoComment, a.infoPath);
	}

	static void access$5500(Audioplayer_1605693073_228631479b a) {
		a.updateImageBtns();
	}
}
