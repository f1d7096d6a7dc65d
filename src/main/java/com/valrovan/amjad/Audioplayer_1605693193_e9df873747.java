/*
 * Connects the shared player activity to its paired playlist manager and shows a track's details
 * in dialog 2, with the description in the last slot. The manager hooks forward to static methods
 * of Audioplayer_1605693193_e9df873747_PlaylistManager. The callback hooks return nested objects
 * that hold this activity and write straight into its fields, then call displayTrackInfo, showInfo
 * and showDialog. extraPrefix returns a fixed string instead of asking the manager.
 */
package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen 1605693193_e9df873747, paired with Audioplayer_1605693193_e9df873747_PlaylistManager.
 */
public class Audioplayer_1605693193_e9df873747 extends AudioplayerActivity {

	/**
	 * Set only for refused or failed downloads; it is null until the first of those arrives, and
	 * returned unchanged by fetchErrorMessage().
	 */
	String lastErrorMessage;
	/**
	 * Both handlers always set the year to an empty string; the description comes from
	 * item.description, not from the TrackInfo.
	 */
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackYear, trackDescription;
	/**
	 * Set to true by both track-info handlers; nothing shown here sets it to false.
	 */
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
	 * This is a hard-coded constant, unlike actionPrefix, which comes from the PlaylistManager.
	 */
	@Override
	String extraPrefix() {
		return "com.valrovan.exampledev.PlaylistManager.extra.";
	}

	void displayTrackInfo() {
		// Uses the description label array, so the sixth value shown is trackDescription, not a
		// path.
		setTrackInfo(R.array.track_info_labels_description, trackTitle, trackArtist, trackAlbum, trackGenre, trackYear, trackDescription);
	}

	void showInfo() {
		// Only refreshes the image buttons.
		updateImageBtns();
	}

	/**
	 * Hands a finished fetch for its item back to the activity.
	 */
	static final class FetchResultListener
		implements PlaylistFetcher.Callback
	{

		final Audioplayer_1605693193_e9df873747 outer;
		final AudioItem item;

		@Override
		public final void onResult(FetchResult fetchresult)
		{
			outer.handleFetchResult(item, fetchresult);
		}

		@Override
		public final void onError(String message, int code)
		{
			// Only the messages of refused and failed downloads are kept.
			if (code == PlaylistFetcher.DOWNLOAD_REFUSED || code == PlaylistFetcher.DOWNLOAD_ERROR)
				outer.lastErrorMessage = message;
		}

		FetchResultListener(Audioplayer_1605693193_e9df873747 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}
	}

	static final class TrackInfoHandler
		implements TrackInfoCallback
	{

		final Audioplayer_1605693193_e9df873747 outer;
		final AudioItem item;

		/**
		 * Trace: dialog 3 is removed, the request is dismissed, and the title comes from
		 * item.title. If trackinfo is null, artist, album and genre become empty strings. The
		 * fields are then displayed, the flag is set, the buttons are refreshed and dialog 2 is
		 * shown.
		 */
		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			outer.removeDialog(3);
			outer.dismissTrackInfoDialog();
			outer.trackTitle = item.title;
			if (trackinfo != null)
			{
				outer.trackArtist = trackinfo.artist;
				outer.trackAlbum = trackinfo.album;
				outer.trackGenre = trackinfo.genre;
			} else
			{
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackGenre = "";
			}
			outer.trackYear = "";
			outer.trackDescription = item.description;
			outer.displayTrackInfo();
			outer.showingTrackInfo = true;
			outer.showInfo();
			outer.showDialog(2);
		}

		TrackInfoHandler(Audioplayer_1605693193_e9df873747 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}
	}

	static final class DialogRefresher
		implements Runnable
	{

		final Audioplayer_1605693193_e9df873747 outer;
		final AudioItem item;

		/**
		 * Gives the same fields as onTrackInfo with null info, except that showInfo runs before
		 * the fields are filled.
		 */
		@Override
		public final void run()
		{
			outer.removeDialog(3);
			outer.dismissTrackInfoDialog();
			outer.showInfo();
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
			outer.trackYear = "";
			outer.trackDescription = item.description;
			outer.displayTrackInfo();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}

		DialogRefresher(Audioplayer_1605693193_e9df873747 activity, AudioItem item)
		{
			outer = activity;
			this.item = item;
		}
	}

	static final class TrackInfoErrorNotifier
		implements Runnable
	{

		final Audioplayer_1605693193_e9df873747 outer;

		@Override
		public final void run()
		{
			// Closes dialog 3 before the long failure toast.
			outer.removeDialog(3);
			// outer serves as the Context.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

		TrackInfoErrorNotifier(Audioplayer_1605693193_e9df873747 activity)
		{
			outer = activity;
		}
	}
}
