package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen 1605693233_93c8e0bc57, paired with Audioplayer_1605693233_93c8e0bc57_PlaylistManager.
 */
public class Audioplayer_1605693233_93c8e0bc57 extends AudioplayerActivity {

	String errorMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
	boolean trackInfoShown;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1605693233_93c8e0bc57_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1605693233_93c8e0bc57_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1605693233_93c8e0bc57_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1605693233_93c8e0bc57_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605693233_93c8e0bc57_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audioplayer_1605693233_93c8e0bc57_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	String fetchErrorMessage() {
		return errorMessage;
	}

	@Override
	PlaylistFetcher.Callback fetchCallback(AudioItem item) {
		return new FetchResultListener(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new TrackInfoHandler(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new DialogRefresher(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new TrackInfoErrorNotifier(this);
	}

	static void access$3300(Audioplayer_1605693233_93c8e0bc57 a, AudioItem item, FetchResult result) {
		a.handleFetchResult(item, result);
	}

	static void access$5300(Audioplayer_1605693233_93c8e0bc57 a) {
		a.dismissTrackInfoDialog();
	}

	static void access$5100(Audioplayer_1605693233_93c8e0bc57 a) {
		a.setTrackInfo(R.array.track_info_labels, a.trackTitle, a.trackArtist, a.trackAlbum, a.trackGenre, a.trackComment, a.trackUrl);
	}

	static void access$5500(Audioplayer_1605693233_93c8e0bc57 a) {
		a.updateImageBtns();
	}
}
