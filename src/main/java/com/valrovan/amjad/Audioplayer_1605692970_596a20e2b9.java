/*
 * Player screen that fills AudioplayerActivity's hooks. Each playlist hook forwards to a static
 * method of Audioplayer_1605692970_596a20e2b9_PlaylistManager, and the four nested callbacks reach
 * the screen through outer and write its fields. FetchResultListener keeps the message of a failed
 * download so handleFetchResult can toast it. After a long-press, TrackInfoHandler or
 * DialogRefresher runs on the main thread, fills the six track fields and shows dialog 2, while
 * TrackInfoErrorNotifier only closes dialog 3 and toasts.
 */
package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen 1605692970_596a20e2b9, paired with Audioplayer_1605692970_596a20e2b9_PlaylistManager.
 */
public class Audioplayer_1605692970_596a20e2b9 extends AudioplayerActivity {

	/**
	 * Only FetchResultListener.onError writes it, and handleFetchResult toasts it through
	 * fetchErrorMessage() when a fetch result has no path.
	 */
	String fetchErrorMessage;
	/**
	 * Dialog 2's values, passed to setTrackInfo in this order, so they must match the order of
	 * R.array.track_info_labels.
	 */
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

	void displayTrackInfo() {
		// onCreateDialog pairs each label with the value at the same index, so the label array
		// must hold at most these six entries.
		setTrackInfo(R.array.track_info_labels, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
	}

	static final class FetchResultListener implements PlaylistFetcher.Callback {

		final Audioplayer_1605692970_596a20e2b9 outer;
		final AudioItem item;

		@Override
		public final void onResult(FetchResult result) {
			outer.handleFetchResult(this.item, result);
		}

		@Override
		public final void onError(String msg, int errorCode) {
			// Only refused and failed downloads keep their message. All other errors are dropped without
			// a trace.
			if (errorCode == PlaylistFetcher.DOWNLOAD_REFUSED || errorCode == PlaylistFetcher.DOWNLOAD_ERROR) {
				outer.fetchErrorMessage = msg;
			}
		}

		FetchResultListener(Audioplayer_1605692970_596a20e2b9 activity, AudioItem item) {
			this.outer = activity;
			this.item = item;
		}
	}

	static final class TrackInfoHandler implements TrackInfoCallback {

		final Audioplayer_1605692970_596a20e2b9 outer;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			// Dropping dialog 2 as well makes the next showDialog(2) rebuild it from the fields
			// set below instead of reusing an earlier track's text.
			outer.removeDialog(3);
			outer.dismissTrackInfoDialog();
			outer.trackTitle = this.item.title;
			// A null TrackInfo blanks artist, album and genre, so no value from an earlier track
			// is shown.
			if (trackinfo != null) {
				outer.trackArtist = trackinfo.artist;
				outer.trackAlbum = trackinfo.album;
				outer.trackGenre = trackinfo.genre;
			} else {
				outer.trackGenre = "";
				outer.trackAlbum = "";
				outer.trackArtist = "";
			}
			outer.trackComment = "";
			// This is the item's playlist path, the key the cache is read by, not the cached file
			// the tags came from.
			outer.trackPath = this.item.path;
			outer.displayTrackInfo();
			outer.trackInfoLoaded = true;
			outer.updateImageBtns();
			outer.showDialog(2);
		}

		TrackInfoHandler(Audioplayer_1605692970_596a20e2b9 activity, AudioItem item) {
			this.outer = activity;
			this.item = item;
		}
	}

	static final class DialogRefresher implements Runnable {

		final Audioplayer_1605692970_596a20e2b9 outer;
		final AudioItem item;

		@Override
		public final void run() {
			// Used when the track has no cached file on disk: it builds the same dialog, with only
			// title and path filled.
			outer.removeDialog(3);
			outer.dismissTrackInfoDialog();
			outer.updateImageBtns();
			outer.trackTitle = this.item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackComment = "";
			outer.trackPath = this.item.path;
			outer.displayTrackInfo();
			outer.trackInfoLoaded = true;
			outer.showDialog(2);
		}

		DialogRefresher(Audioplayer_1605692970_596a20e2b9 activity, AudioItem item) {
			this.outer = activity;
			this.item = item;
		}
	}

	static final class TrackInfoErrorNotifier implements Runnable {

		final Audioplayer_1605692970_596a20e2b9 outer;

		/**
		 * Closes dialog 3 and reports the failure.
		 */
		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		TrackInfoErrorNotifier(Audioplayer_1605692970_596a20e2b9 activity) {
			this.outer = activity;
		}
	}
}
