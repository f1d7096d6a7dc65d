package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen 1605693193_e9df873747, paired with Audioplayer_1605693193_e9df873747_PlaylistManager.
 */
public class Audioplayer_1605693193_e9df873747 extends AudioplayerActivity {

	String lastErrorMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackYear, trackDescription;
	boolean showingTrackInfo;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1605693193_e9df873747_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1605693193_e9df873747_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1605693193_e9df873747_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1605693193_e9df873747_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605693193_e9df873747_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audioplayer_1605693193_e9df873747_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	String fetchErrorMessage() {
		return lastErrorMessage;
	}

	@Override
	PlaylistFetcher.Callback fetchCallback(AudioItem item) {
		return new Audioplayer_1605693193_e9df873747$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1605693193_e9df873747$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1605693193_e9df873747$18(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1605693193_e9df873747$19(this);
	}

	@Override
	String extraPrefix() {
		return "com.valrovan.exampledev.PlaylistManager.extra.";
	}

	void displayTrackInfo() {
		setTrackInfo(R.array.track_info_labels_description, trackTitle, trackArtist, trackAlbum, trackGenre, trackYear, trackDescription);
	}

	void showInfo() {
		updateImageBtns();
	}
}
