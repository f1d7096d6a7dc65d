/*
 * Connects the shared player activity to its paired playlist manager and shows track details in
 * dialog 2 as a form of editable text fields. The manager hooks forward to static methods of
 * Audioplayer_1605693289_4d91a46f67_PlaylistManager, including getPrefix for the action prefix.
 * The track-info callbacks store six edit values, with the file path first and the item title
 * last. They pass them to setTrackInfo with R.array.track_edit_labels and then show dialog 2,
 * which onCreateDialog builds from trackInfoLabels and trackInfoValues.
 */
package com.valrovan.amjad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.widget.Toast;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Player screen 1605693289_4d91a46f67, paired with Audioplayer_1605693289_4d91a46f67_PlaylistManager.
 */
public class Audioplayer_1605693289_4d91a46f67 extends AudioplayerActivity {

	/**
	 * Only refused or failed downloads set this; it stays null until then.
	 */
	String fetchErrorMessage;
	/**
	 * These are filled in this order: editFilePath from item.path; title, artist and album from
	 * the TrackInfo (or empty strings); an empty comment; then editDisplayName from item.title.
	 */
	String editFilePath, editTitle, editArtist, editAlbum, editComment, editDisplayName;
	/**
	 * Set to true by both track-info handlers after the values are applied.
	 */
	boolean editPending;

	@Override
	Class<? extends Service> playlistManager() {
		return Audioplayer_1605693289_4d91a46f67_PlaylistManager.class;
	}

	@Override
	String actionPrefix() {
		return Audioplayer_1605693289_4d91a46f67_PlaylistManager.getPrefix();
	}

	@Override
	Intent loadIntent(String filename) {
		return Audioplayer_1605693289_4d91a46f67_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist currentPlaylist() {
		return Audioplayer_1605693289_4d91a46f67_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1605693289_4d91a46f67_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audioplayer_1605693289_4d91a46f67_PlaylistManager.isLoadingOrExpanding(this);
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
		// The label array and value order have to stay aligned with the six fields listed above.
		setTrackInfo(R.array.track_edit_labels, editFilePath, editTitle, editArtist, editAlbum, editComment, editDisplayName);
	}

	/** Dialog 2 is an edit form here: the same values in editable views. */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Every other dialog id uses the base activity's dialog.
		if (id != 2) return super.onCreateDialog(id);
		// Activity calls onCreateDialog only while dialog 2 does not yet exist, so each field's
		// text comes from trackInfoValues at that moment.
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		// There is one EditText per label, with the label as its hint; trackInfoValues has to be
		// at least as long as trackInfoLabels.
		for (int i = 0; i < trackInfoLabels.length; i++) {
			EditText field = new EditText(this);
			field.setHint(trackInfoLabels[i]);
			field.setText(trackInfoValues[i]);
			form.addView(field);
		}
		return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(form)
				.setPositiveButton(android.R.string.ok, null).create();
	}

	/**
	 * Hands a finished fetch for its item to handleFetchResult.
	 */
	static final class FetchResultListener implements PlaylistFetcher.Callback
	{
		final Audioplayer_1605693289_4d91a46f67 outer;
		final AudioItem item;

		FetchResultListener( Audioplayer_1605693289_4d91a46f67 outer, AudioItem item )
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResult( FetchResult fetchResult )
		{
			outer.handleFetchResult(item, fetchResult);
		}

		@Override
		public final void onError( String message,
								   int    code )
		{
			// Only refused and failed downloads store the message in fetchErrorMessage. Every other code
			// is ignored.
			if ( code != PlaylistFetcher.DOWNLOAD_REFUSED && code != PlaylistFetcher.DOWNLOAD_ERROR )
			{
				return;
			}
			else
			{
				outer.fetchErrorMessage = message;
				return;
			}
		}
	}

	static final class TrackInfoHandler implements TrackInfoCallback
	{
		final Audioplayer_1605693289_4d91a46f67 outer;
		final AudioItem item;

		TrackInfoHandler( Audioplayer_1605693289_4d91a46f67 outer, AudioItem item )
		{
			this.outer = outer;
			this.item = item;
		}

		/**
		 * Trace: dialog 3 is removed, the request is dismissed, and editFilePath is set from
		 * item.path. With trackinfo null, the title, artist and album are empty strings; otherwise
		 * the title comes from trackinfo.title. The display name comes from item.title. The values
		 * are displayed, the flag is set, the buttons are refreshed and dialog 2 is shown.
		 */
		@Override
		public final void onTrackInfo( TrackInfo trackinfo )
		{
			outer.removeDialog( 3 );
			outer.dismissTrackInfoDialog();
			outer.editFilePath = item.path;
			if ( trackinfo != null )
			{
				outer.editTitle = trackinfo.title;
				outer.editArtist = trackinfo.artist;
				outer.editAlbum = trackinfo.album;
			}
			else
			{
				outer.editTitle = "";
				outer.editArtist = "";
				outer.editAlbum = "";
			}
			outer.editComment = "";
			outer.editDisplayName = item.title;
			outer.displayTrackInfo();
			outer.editPending = true;
			outer.updateImageBtns();
			outer.showDialog( 2 );
		}
	}

	static final class DialogRefresher implements Runnable
	{
		final Audioplayer_1605693289_4d91a46f67 outer;
		final AudioItem item;

		DialogRefresher( Audioplayer_1605693289_4d91a46f67 outer, AudioItem item )
		{
			this.outer = outer;
			this.item = item;
		}

		/** Opens the edit dialog with empty track info fields. */
		@Override
		public final void run()
		{
			outer.removeDialog( 3 );
			outer.dismissTrackInfoDialog();
			// Here the buttons are refreshed before the fields are filled, while onTrackInfo does
			// it afterwards.
			outer.updateImageBtns();
			outer.editFilePath = item.path;
			outer.editTitle = "";
			outer.editArtist = "";
			outer.editAlbum = "";
			outer.editComment = "";
			outer.editDisplayName = item.title;
			outer.displayTrackInfo();
			outer.editPending = true;
			outer.showDialog( 2 );
		}
	}

	static final class TrackInfoErrorNotifier implements Runnable
	{
		final Audioplayer_1605693289_4d91a46f67 outer;

		TrackInfoErrorNotifier( Audioplayer_1605693289_4d91a46f67 outer )
		{
			this.outer = outer;
		}

		@Override
		public final void run()
		{
			// Removes dialog 3 and shows a long toast, with the activity as the Context.
			outer.removeDialog( 3 );
			Toast.makeText( outer,
							R.string.unable_to_get_track_info,
							Toast.LENGTH_LONG ).show();
		}
	}
}
