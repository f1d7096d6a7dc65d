package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen 1605693154_4939779397, paired with Audioplayer_1605693154_4939779397_PlaylistManager.
 */
public class Audioplayer_1605693154_4939779397 extends AudioplayerActivity {

	String fetchErrorMessage;
	String mediaTitle, mediaArtist, mediaAlbum, mediaGenre, mediaComment, mediaPath;
	boolean mediaInfoReady;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1605693154_4939779397_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1605693154_4939779397_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1605693154_4939779397_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1605693154_4939779397_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605693154_4939779397_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audioplayer_1605693154_4939779397_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	String fetchErrorMessage() {
		return fetchErrorMessage;
	}

	@Override
	PlaylistFetcher.Callback fetchCallback(AudioItem item) {
		return new Audioplayer_1605693154_4939779397$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1605693154_4939779397$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1605693154_4939779397$18(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1605693154_4939779397$19(this);
	}

	static void handleFetchResult(Audioplayer_1605693154_4939779397 a, AudioItem item, FetchResult result) {
		a.handleFetchResult(item, result);
	}

	static void finishTrackInfoRequest(Audioplayer_1605693154_4939779397 a) {
		a.dismissTrackInfoDialog();
	}

	static void applyMediaInfo(Audioplayer_1605693154_4939779397 a) {
		a.setTrackInfo(R.array.track_info_labels, a.mediaTitle, a.mediaArtist, a.mediaAlbum, a.mediaGenre, a.mediaComment, a.mediaPath);
	}

	static void prepareMediaInfoDialog(Audioplayer_1605693154_4939779397 a) {
		a.updateImageBtns();
	}
}
