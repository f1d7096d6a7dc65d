/*
 * Ties the shared player activity to one playlist manager service by forwarding the service class,
 * action prefix, load intent, current playlist and loading state to that manager's static members.
 * The activity also hands out four small callback objects that hold a reference to it and write
 * into its fields. Fetch errors land in errorMessage, which fetchErrorMessage returns. Track info
 * fills the six info fields, which displayTrackInfo passes to setTrackInfo before dialog 2 is
 * shown. A failed track-info lookup only removes dialog 3 and shows a toast.
 */
package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen 1605693073_228631479b, paired with Audioplayer_1605693073_228631479b_PlaylistManager.
 */
public class Audioplayer_1605693073_228631479b extends AudioplayerActivity {

	/**
	 * Written only by FetchResultListener.onError for refused or failed downloads. Nothing in this
	 * class clears it, so a later message overwrites an earlier one.
	 */
	String errorMessage;
	/**
	 * Title and path come from the item. Artist, album and genre come from TrackInfo or are
	 * blanked, and the comment is set to "" on both paths that fill these fields.
	 */
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
	/**
	 * Set to true by both paths that show dialog 2. No code in this class sets it back to false.
	 */
	boolean infoReady;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1605693073_228631479b_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1605693073_228631479b_PlaylistManager.getPackagePrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1605693073_228631479b_PlaylistManager.loadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1605693073_228631479b_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605693073_228631479b_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audioplayer_1605693073_228631479b_PlaylistManager.isLoadingOrExpanding(this);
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
		// The six values follow the label array in a fixed order, with title first and path last.
		setTrackInfo(R.array.track_info_labels, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
	}

	/**
	 * A new instance is created for each fetch by fetchCallback. It keeps the activity so onError
	 * can write errorMessage directly.
	 */
	static final class FetchResultListener
		implements PlaylistFetcher.Callback
	{
		final Audioplayer_1605693073_228631479b activity;
		final AudioItem item;

		FetchResultListener(Audioplayer_1605693073_228631479b activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(FetchResult result)
		{
			// Passes the item captured at construction, so each result is matched to the item
			// whose fetch produced it.
			this.activity.handleFetchResult(this.item, result);
		}

		/**
		 * A failed or refused download keeps the message on the activity. A cancelled one and any other
		 * code drop it.
		 */
		@Override
		public final void onError(String message, int code)
		{
			switch (code)
			{
			// Listing default first does not change which branch runs, because a Java switch jumps
			// to the matching case label whatever its position.
			default: 
				break;
			case PlaylistFetcher.DOWNLOAD_REFUSED: 
			case PlaylistFetcher.DOWNLOAD_ERROR: 
				this.activity.errorMessage = message;
				break;
			case PlaylistFetcher.DOWNLOAD_CANCELLED: 
				break;
			}
		}
	}

	static final class TrackInfoHandler
		implements TrackInfoCallback
	{
		final Audioplayer_1605693073_228631479b activity;
		final AudioItem item;

		TrackInfoHandler(Audioplayer_1605693073_228631479b activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Dialog 3 is removed before dialog 2 is shown.
			this.activity.removeDialog(3);
			this.activity.dismissTrackInfoDialog();
			// The title is taken from the item, not from TrackInfo, even when info is present.
			this.activity.infoTitle = this.item.title;
			// Without track info, the fields are blanked so nothing from an earlier track is shown.
			if (trackInfo != null)
			{
				this.activity.infoArtist = trackInfo.artist;
				this.activity.infoAlbum = trackInfo.album;
				this.activity.infoGenre = trackInfo.genre;
			}
			else
			{
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoGenre = "";
			}
			// Blanked on both branches, because no TrackInfo value is read for it here.
			this.activity.infoComment = "";
			this.activity.infoPath = this.item.path;
			this.activity.displayTrackInfo();
			// infoReady is set before the dialog is requested.
			this.activity.infoReady = true;
			this.activity.updateImageBtns();
			// Shown only after displayTrackInfo has pushed this item's values, so the dialog does
			// not open with an earlier track's fields.
			this.activity.showDialog(2);
		}
	}

	static final class DialogRefresher
		implements Runnable
	{
		final Audioplayer_1605693073_228631479b activity;
		final AudioItem item;

		DialogRefresher(Audioplayer_1605693073_228631479b activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		/**
		 * This path fills only the title and path and blanks the rest. Unlike the track-info listener,
		 * it calls updateImageBtns before the fields are set.
		 */
		@Override
		public final void run()
		{
			this.activity.removeDialog(3);
			this.activity.dismissTrackInfoDialog();
			this.activity.updateImageBtns();
			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoPath = this.item.path;
			this.activity.displayTrackInfo();
			this.activity.infoReady = true;
			// Dialog 2 opens with the blanked fields already passed on by displayTrackInfo.
			this.activity.showDialog(2);
		}
	}

	static final class TrackInfoErrorNotifier
		implements Runnable
	{
		final Audioplayer_1605693073_228631479b activity;

		TrackInfoErrorNotifier(Audioplayer_1605693073_228631479b activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			this.activity.removeDialog(3);
			// The activity serves as the Context. The info fields and infoReady are left as they
			// were, and no dialog is opened on this path.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
