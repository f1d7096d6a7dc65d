/*
 * Connects the shared player activity to its paired playlist manager and turns fetch and
 * track-info results into the track info dialog. Each hook that the base activity calls does one
 * of two things: it forwards to a static method of
 * Audioplayer_1605693154_4939779397_PlaylistManager, or it returns a new callback object holding
 * this activity (and the AudioItem where one is needed). The callbacks write into this activity's
 * fields, meaning the fetch error message and the six media strings. They then go through the
 * static bridge methods below, which hand the values to setTrackInfo, update the image buttons and
 * show dialog 2.
 */
package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen 1605693154_4939779397, paired with Audioplayer_1605693154_4939779397_PlaylistManager.
 */
public class Audioplayer_1605693154_4939779397 extends AudioplayerActivity {

	/**
	 * Holds the message of the last refused or failed download. Other error codes leave the
	 * previous value in place, and it stays null until a kept error arrives.
	 */
	String fetchErrorMessage;
	/**
	 * These are passed to setTrackInfo in this order, together with R.array.track_info_labels.
	 * Both track-info handlers set the comment to an empty string and take the path from the
	 * AudioItem.
	 */
	String mediaTitle, mediaArtist, mediaAlbum, mediaGenre, mediaComment, mediaPath;
	/**
	 * Both track-info handlers set this to true after the media values have gone to setTrackInfo;
	 * no code here sets it back to false.
	 */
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

	/**
	 * These are static bridges that the nested callbacks call; each one only forwards to the
	 * matching instance method on a.
	 */
	static void handleFetchResult(Audioplayer_1605693154_4939779397 a, AudioItem item, FetchResult result) {
		a.handleFetchResult(item, result);
	}

	static void finishTrackInfoRequest(Audioplayer_1605693154_4939779397 a) {
		a.dismissTrackInfoDialog();
	}

	static void applyMediaInfo(Audioplayer_1605693154_4939779397 a) {
		// The argument order has to match the label array: title, artist, album, genre, comment,
		// path.
		a.setTrackInfo(R.array.track_info_labels, a.mediaTitle, a.mediaArtist, a.mediaAlbum, a.mediaGenre, a.mediaComment, a.mediaPath);
	}

	static void prepareMediaInfoDialog(Audioplayer_1605693154_4939779397 a) {
		a.updateImageBtns();
	}

	/**
	 * Returns a finished fetch for its item to the activity; onError only records a message.
	 */
	static final class FetchResultListener implements PlaylistFetcher.Callback {

		final Audioplayer_1605693154_4939779397 outer;
		final AudioItem item;

		FetchResultListener(Audioplayer_1605693154_4939779397 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResult(FetchResult response) {
			Audioplayer_1605693154_4939779397.handleFetchResult(outer, item, response);
		}

		@Override
		public final void onError(String errorMessage, int errorCode) {
			// the message is kept only for these error codes
			if (errorCode == PlaylistFetcher.DOWNLOAD_REFUSED 
					|| errorCode == PlaylistFetcher.DOWNLOAD_ERROR) {
				outer.fetchErrorMessage = errorMessage;
			}
		}

	}

	static final class TrackInfoHandler implements TrackInfoCallback {

		final Audioplayer_1605693154_4939779397 outer;
		final AudioItem item;

		TrackInfoHandler(Audioplayer_1605693154_4939779397 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		/**
		 * Closes dialog 3 and the track-info request, fills the media fields, applies them, and
		 * shows dialog 2. For example, with info null, artist, album and genre become empty
		 * strings, while the title and path still come from the item.
		 */
		@Override
		public final void onTrackInfo(TrackInfo info) {

			outer.removeDialog(3);

			Audioplayer_1605693154_4939779397.finishTrackInfoRequest(outer);

			// show media info
			outer.mediaTitle = item.title;
			if (info != null) {
				outer.mediaArtist = info.artist;
				outer.mediaAlbum = info.album;
				outer.mediaGenre = info.genre;
			} else {
				outer.mediaArtist = "";
				outer.mediaAlbum = "";
				outer.mediaGenre = "";
			}
			outer.mediaComment = "";
			outer.mediaPath = item.path;

			Audioplayer_1605693154_4939779397.applyMediaInfo(outer);

			outer.mediaInfoReady = true;

			Audioplayer_1605693154_4939779397.prepareMediaInfoDialog(outer);
			// Called last, after setTrackInfo has the new values and the image buttons are
			// updated.
			outer.showDialog(2);

		}
	}

	static final class DialogRefresher implements Runnable {

		final Audioplayer_1605693154_4939779397 outer;
		final AudioItem item;

		DialogRefresher(Audioplayer_1605693154_4939779397 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		/**
		 * Produces the same fields as onTrackInfo with null info, but the image buttons are
		 * updated before the fields are filled instead of after.
		 */
		@Override
		public final void run() {
			outer.removeDialog(3);

			Audioplayer_1605693154_4939779397.finishTrackInfoRequest(outer);

			Audioplayer_1605693154_4939779397.prepareMediaInfoDialog(outer);

			// show media info without track details
			outer.mediaTitle = item.title;
			outer.mediaArtist = "";
			outer.mediaAlbum = "";
			outer.mediaGenre = "";
			outer.mediaComment = "";
			outer.mediaPath = item.path;

			Audioplayer_1605693154_4939779397.applyMediaInfo(outer);

			outer.mediaInfoReady = true;
			outer.showDialog(2);
		}
	}

	static final class TrackInfoErrorNotifier implements Runnable {

		final Audioplayer_1605693154_4939779397 outer;

		TrackInfoErrorNotifier(Audioplayer_1605693154_4939779397 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// removeDialog discards dialog 3, so a later showDialog(3) builds it again; the long
			// toast uses the activity as its Context.
			outer.removeDialog(3);
			Toast.makeText(outer,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG) .show();
		}

	}
}
