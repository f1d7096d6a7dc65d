package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen 1605692970_596a20e2b9, paired with Audioplayer_1605692970_596a20e2b9_PlaylistManager.
 */
public class Audioplayer_1605692970_596a20e2b9 extends AudioplayerActivity {

	String fetchErrorMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath;
	boolean trackInfoLoaded;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1605692970_596a20e2b9_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1605692970_596a20e2b9_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1605692970_596a20e2b9_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1605692970_596a20e2b9_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605692970_596a20e2b9_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audioplayer_1605692970_596a20e2b9_PlaylistManager.isLoading(this);
	}

	@Override
	String fetchErrorMessage() {
		return fetchErrorMessage;
	}

	@Override
	PlaylistFetcher.Callback fetchCallback(AudioItem item) {
		return new Audioplayer_1605692970_596a20e2b9$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1605692970_596a20e2b9$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1605692970_596a20e2b9$18(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1605692970_596a20e2b9$19(this);
	}

	static void access$3300(Audioplayer_1605692970_596a20e2b9 a, AudioItem item, FetchResult result) {
		a.handleFetchResult(item, result);
	}

	static void access$5300(Audioplayer_1605692970_596a20e2b9 a) {
		a.dismissTrackInfoDialog();
	}

	static void access$5100(Audioplayer_1605692970_596a20e2b9 a) {
		a.setTrackInfo(R.array.track_info_labels, a.trackTitle, a.trackArtist, a.trackAlbum, a.trackGenre, a.trackComment, a.trackPath);
	}

	static void access$5500(Audioplayer_1605692970_596a20e2b9 a) {
		a.updateImageBtns();
	}
}
