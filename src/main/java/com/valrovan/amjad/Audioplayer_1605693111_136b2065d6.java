/*
 * Player screen backed by Audioplayer_1605693111_136b2065d6_PlaylistManager: each playlist hook of
 * AudioplayerActivity calls one of that manager's static methods. Fetch errors of the refused and
 * failed kinds are kept in errorMessage for the base class's toast. Track info comes back on the
 * main thread through TrackInfoHandler, DialogRefresher or TrackInfoErrorNotifier, which share the
 * waiting dialog 3 and the info dialog 2 with the base class.
 */
package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen 1605693111_136b2065d6, paired with Audioplayer_1605693111_136b2065d6_PlaylistManager.
 */
public class Audioplayer_1605693111_136b2065d6 extends AudioplayerActivity {

	/**
	 * Set by FetchResultListener.onError and returned by fetchErrorMessage(); handleFetchResult
	 * shows it only for a result with no path.
	 */
	String errorMessage;
	/**
	 * Values for dialog 2; displayTrackInfo passes them in the order of R.array.track_info_labels.
	 */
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
		// AudioplayerActivity.onCreate calls this with the screen's playlist file name,
		// Audioplayer_1605693111_136b2065d6.playlist.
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
		// setTrackInfo only stores labels and values; they take effect when onCreateDialog next
		// builds dialog 2, which reads one value per label.
		setTrackInfo(R.array.track_info_labels, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
	}

	static final class FetchResultListener implements PlaylistFetcher.Callback
	{
		final Audioplayer_1605693111_136b2065d6 outer;

		final AudioItem item;

		FetchResultListener(
			Audioplayer_1605693111_136b2065d6 audio,
			AudioItem item)
		{
			this.outer = audio;
			this.item = item;
		}

		@Override
		public final void onResult(final FetchResult result)
		{
			outer.handleFetchResult(this.item, result);
		}

		@Override
		public final void onError(final String message, final int code)
		{
			// Only refused and failed downloads store the message. Every other code is ignored.
			if (code == PlaylistFetcher.DOWNLOAD_REFUSED || code == PlaylistFetcher.DOWNLOAD_ERROR)
			{
				outer.errorMessage = message;
			}
		}
	}

	static final class TrackInfoHandler implements TrackInfoCallback
	{
		final Audioplayer_1605693111_136b2065d6 outer;

		final AudioItem item;

		TrackInfoHandler(
			Audioplayer_1605693111_136b2065d6 audio,
			AudioItem item)
		{
			this.outer = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo info)
		{
			// Closes the waiting dialog, then drops dialog 2 so its next showing is built from the
			// values set here.
			outer.removeDialog(3);
			outer.dismissTrackInfoDialog();
			outer.trackTitle = this.item.title;
			// With no tags read, artist, album and genre are cleared so they cannot carry over
			// from a previous track.
			if( info != null )
			{
				outer.trackArtist = info.artist;
				outer.trackAlbum = info.album;
				outer.trackGenre = info.genre;
			}
			else
			{
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackGenre = "";
			}
			outer.trackComment = "";
			// The playlist item's path, not the cached file path the tags came from.
			outer.trackUrl = this.item.path;

			outer.displayTrackInfo();

			outer.trackDialogRequested = true;
			outer.updateImageBtns();
			outer.showDialog(2);
		}
	}

	static final class DialogRefresher implements Runnable
	{
		final Audioplayer_1605693111_136b2065d6 outer;

		final AudioItem item;

		DialogRefresher(
			Audioplayer_1605693111_136b2065d6 audio,
			AudioItem item)
		{
			this.outer = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Used when no cached file exists for the track, so the dialog holds only its title
			// and path.
			outer.removeDialog(3);
			outer.dismissTrackInfoDialog();
			outer.updateImageBtns();
			outer.trackTitle = this.item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackComment = "";
			outer.trackUrl = this.item.path;

			outer.displayTrackInfo();

			outer.trackDialogRequested = true;
			outer.showDialog(2);
		}
	}

	static final class TrackInfoErrorNotifier implements Runnable
	{
		final Audioplayer_1605693111_136b2065d6 outer;

		TrackInfoErrorNotifier(final Audioplayer_1605693111_136b2065d6 audio)
		{
			this.outer = audio;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
