package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen 1605693111_136b2065d6, paired with Audioplayer_1605693111_136b2065d6_PlaylistManager.
 */
public class Audioplayer_1605693111_136b2065d6 extends AudioplayerActivity {

	String errorMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
	boolean trackDialogRequested;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1605693111_136b2065d6_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1605693111_136b2065d6_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1605693111_136b2065d6_PlaylistManager.loadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1605693111_136b2065d6_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605693111_136b2065d6_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audioplayer_1605693111_136b2065d6_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	String fetchErrorMessage() {
		return errorMessage;
	}

	@Override
	PlaylistFetcher.Callback fetchCallback(AudioItem item) {
		return new Audioplayer_1605693111_136b2065d6$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1605693111_136b2065d6$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1605693111_136b2065d6$18(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1605693111_136b2065d6$19(this);
	}

	static void access$3300(Audioplayer_1605693111_136b2065d6 a, AudioItem item, FetchResult result) {
		a.handleFetchResult(item, result);
	}

	static void access$5300(Audioplayer_1605693111_136b2065d6 a) {
		a.dismissTrackInfoDialog();
	}

	static void access$5100(Audioplayer_1605693111_136b2065d6 a) {
		a.setTrackInfo(R.array.track_info_labels, a.trackTitle, a.trackArtist, a.trackAlbum, a.trackGenre, a.trackComment, a.trackUrl);
	}

	static void access$5500(Audioplayer_1605693111_136b2065d6 a) {
		a.updateImageBtns();
	}
}
