/*
 * Player screen wired to Audioplayer_1605693033_9857381321_PlaylistManager through static calls,
 * with its cache and playlist files named from this class, such as
 * Audioplayer_1605693033_9857381321.cache. A tapped track is fetched through FetchResultListener,
 * which records the error text of a refused or failed download and hands results to
 * handleFetchResult. A long-press ends in one of three main-thread callbacks: TrackInfoHandler and
 * DialogRefresher fill the info fields and show dialog 2, and TrackInfoErrorNotifier closes dialog
 * 3 and toasts.
 */
package com.valrovan.amjad;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen 1605693033_9857381321, paired with Audioplayer_1605693033_9857381321_PlaylistManager.
 */
public class Audioplayer_1605693033_9857381321 extends AudioplayerActivity {

	/**
	 * Holds the text onError received, which fetchErrorMessage() returns for handleFetchResult's
	 * toast when a fetch yields no path.
	 */
	String failedTrackTitle;
	/**
	 * Dialog 2's values, in the order of R.array.track_info_labels.
	 */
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

	void onFetcherResult(AudioItem item, FetchResult result) {
		handleFetchResult(item, result);
	}

	/**
	 * Removes dialog 2 so onCreateDialog rebuilds it with the fields set after this call.
	 */
	void refreshTrackMediaID() {
		dismissTrackInfoDialog();
	}

	/**
	 * Each label is paired with the value at its index, so the label array may have no more than
	 * these six entries; call this before showDialog(2).
	 */
	void initDialogFields() {
		setTrackInfo(R.array.track_info_labels, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
	}

	static final class FetchResultListener implements PlaylistFetcher.Callback
	{
		/**
		 * A static class, so the screen is reached only through outer; one listener is made per
		 * fetch, which ties the result to the tapped item.
		 */
		final Audioplayer_1605693033_9857381321 outer; final AudioItem item;

		FetchResultListener(Audioplayer_1605693033_9857381321 outer, AudioItem item)
		{
			super();
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResult( FetchResult result )
		{
			outer.onFetcherResult( item, result );
		}

		@Override
		public final void onError( String trackTitle, int errCode )
		{
			// Only refused and failed downloads record the failed title. All other codes are ignored.
			if ( ( errCode == PlaylistFetcher.DOWNLOAD_REFUSED ) || ( errCode == PlaylistFetcher.DOWNLOAD_ERROR ) )
			{
				outer.failedTrackTitle = trackTitle;
			}
		}
	}

	static final class TrackInfoHandler implements TrackInfoCallback
	{
		final Audioplayer_1605693033_9857381321 outer; final AudioItem item;

		TrackInfoHandler(Audioplayer_1605693033_9857381321 outer, AudioItem item)
		{
			super();
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo( TrackInfo info )
		{
			// turn off waiting dialog
			outer.removeDialog(3);

			// refresh the media ID
			outer.refreshTrackMediaID();

			outer.infoTitle = item.title;
			// Without tag info the three tag fields are blanked rather than left over from the
			// track shown before.
			if (info != null)
			{
				outer.infoArtist = info.artist;
				outer.infoAlbum = info.album;
				outer.infoGenre = info.genre;
			}
			else
			{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoComment = "";
			// The playlist item's path or URL, not the cached file the tags were read from.
			outer.infoLocation = item.path;
			outer.initDialogFields();
			outer.showingTrackInfo = true;

			outer.updateImageBtns();

			outer.showDialog(2);
		}
	}

	static final class DialogRefresher implements Runnable
	{
		final Audioplayer_1605693033_9857381321 outer; final AudioItem item;

		DialogRefresher(Audioplayer_1605693033_9857381321 outer, AudioItem item)
		{
			super();
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// turn off waiting dialog
			outer.removeDialog(3);
			// Runs when the track has no cached file, so every tag field is blank and only title
			// and location come from the item.
			outer.refreshTrackMediaID();
			outer.updateImageBtns();
			outer.infoTitle = (item.title);
			{
				outer.infoArtist = ("");
				outer.infoAlbum = ("");
				outer.infoGenre = ("");
			}
			outer.infoComment = ("");
			outer.infoLocation = (item.path);
			outer.initDialogFields();
			outer.showingTrackInfo = true;

			outer.showDialog(2);
		}
	}

	static final class TrackInfoErrorNotifier implements Runnable
	{
		final Audioplayer_1605693033_9857381321 outer;

		TrackInfoErrorNotifier(Audioplayer_1605693033_9857381321 outer)
		{
			super();
			this.outer = outer;
		}

		@Override
		public final void run()
		{
			// turn off waiting dialog
			outer.removeDialog(3);
			Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		}
	}
}
