/*
 * Connects the shared player activity to its paired playlist manager and fills dialog 2 with a
 * track's details. The sixth value is the item's path, stored as trackUrl. The manager hooks
 * forward to static methods of Audioplayer_1605693233_93c8e0bc57_PlaylistManager. The callback
 * hooks return nested objects that keep this activity and write into its fields, then pass them to
 * setTrackInfo via displayTrackInfo before showing the dialog.
 */
package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen 1605693233_93c8e0bc57, paired with Audioplayer_1605693233_93c8e0bc57_PlaylistManager.
 */
public class Audioplayer_1605693233_93c8e0bc57 extends AudioplayerActivity {

	/**
	 * Holds only refused or failed download messages; it is null until one arrives, and other
	 * codes keep the older value.
	 */
	String errorMessage;
	/**
	 * trackComment is always an empty string, and trackUrl takes item.path.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl;
	/**
	 * Both track-info handlers set this to true once the values are applied.
	 */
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

	void displayTrackInfo() {
		// The argument order follows R.array.track_info_labels: title, artist, album, genre,
		// comment, then the path as URL.
		setTrackInfo(R.array.track_info_labels, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackUrl);
	}

	/**
	 * Sends a finished fetch for its item to the activity's handleFetchResult.
	 */
	static final class FetchResultListener implements PlaylistFetcher.Callback
	{
		final Audioplayer_1605693233_93c8e0bc57 outer;
		final AudioItem item;

		@Override
		public final void onResult(FetchResult result)
		{
			outer.handleFetchResult(item, result);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Only refused and failed downloads keep their message
			if (code == PlaylistFetcher.DOWNLOAD_REFUSED || code == PlaylistFetcher.DOWNLOAD_ERROR)
				outer.errorMessage = message;
		}
		FetchResultListener(Audioplayer_1605693233_93c8e0bc57 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}
	}

	static final class TrackInfoHandler implements TrackInfoCallback
	{
		final Audioplayer_1605693233_93c8e0bc57 outer;
		final AudioItem item;

		/**
		 * Removes dialog 3, dismisses the request, fills the fields and shows dialog 2. For
		 * example, with info null, artist, album and genre are empty strings, and the title and
		 * URL still come from the item.
		 */
		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			outer.removeDialog(3);
			outer.dismissTrackInfoDialog();
			outer.trackTitle = item.title;
			if (info != null)
			{
				outer.trackArtist = info.artist;
				outer.trackAlbum = info.album;
				outer.trackGenre = info.genre;
			} else
			{
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackGenre = "";
			}
			outer.trackComment = "";
			outer.trackUrl = item.path;
			outer.displayTrackInfo();
			outer.trackInfoShown = true;
			outer.updateImageBtns();
			// Shown only after displayTrackInfo has received the new values and the buttons are
			// updated.
			outer.showDialog(2);
		}

		TrackInfoHandler(Audioplayer_1605693233_93c8e0bc57 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}
	}

	static final class DialogRefresher implements Runnable
	{

		final Audioplayer_1605693233_93c8e0bc57 outer;
		final AudioItem item;

		/**
		 * Gives the same fields as onTrackInfo with null info; the buttons are refreshed first
		 * instead of last.
		 */
		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.dismissTrackInfoDialog();
			outer.updateImageBtns();
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackComment = "";
			outer.trackUrl = item.path;
			outer.displayTrackInfo();
			outer.trackInfoShown = true;
			outer.showDialog(2);
		}

		DialogRefresher(Audioplayer_1605693233_93c8e0bc57 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}
	}

	/**
	 * Used when track info cannot be obtained: it removes dialog 3 and shows a long toast.
	 */
	static final class TrackInfoErrorNotifier implements Runnable
	{
		final Audioplayer_1605693233_93c8e0bc57 outer;

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			// Dialog 3 is closed first.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		TrackInfoErrorNotifier(Audioplayer_1605693233_93c8e0bc57 activity)
		{
			outer = activity;
		}
	}
}
