package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen 1605693033_9857381321, paired with Audioplayer_1605693033_9857381321_PlaylistManager.
 */
public class Audioplayer_1605693033_9857381321 extends AudioplayerActivity {

	String failedTrackTitle;
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;
	boolean showingTrackInfo;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1605693033_9857381321_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1605693033_9857381321_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1605693033_9857381321_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1605693033_9857381321_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605693033_9857381321_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audioplayer_1605693033_9857381321_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	String fetchErrorMessage() {
		return failedTrackTitle;
	}

	@Override
	PlaylistFetcher.Callback fetchCallback(AudioItem item) {
		return new Audioplayer_1605693033_9857381321$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1605693033_9857381321$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1605693033_9857381321$18(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1605693033_9857381321$19(this);
	}

	void onFetcherResult(AudioItem item, FetchResult result) {
		handleFetchResult(item, result);
	}

	void refreshTrackMediaID() {
		dismissTrackInfoDialog();
	}

	void initDialogFields() {
		setTrackInfo(R.array.track_info_labels, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
	}
}
