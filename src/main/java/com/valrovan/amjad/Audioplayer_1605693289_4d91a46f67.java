package com.valrovan.amjad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Player screen 1605693289_4d91a46f67, paired with Audioplayer_1605693289_4d91a46f67_PlaylistManager.
 */
public class Audioplayer_1605693289_4d91a46f67 extends AudioplayerActivity {

	String fetchErrorMessage;
	String editFilePath, editTitle, editArtist, editAlbum, editComment, editDisplayName;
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
		return new Audioplayer_1605693289_4d91a46f67$16(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audioplayer_1605693289_4d91a46f67$17(this, item);
	}

	@Override
	Runnable noTrackInfo(AudioItem item) {
		return new Audioplayer_1605693289_4d91a46f67$18(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audioplayer_1605693289_4d91a46f67$19(this);
	}

	static void access$3300(Audioplayer_1605693289_4d91a46f67 a, AudioItem item, FetchResult result) {
		a.handleFetchResult(item, result);
	}

	static void access$5300(Audioplayer_1605693289_4d91a46f67 a) {
		a.dismissTrackInfoDialog();
	}

	static void access$5100(Audioplayer_1605693289_4d91a46f67 a) {
		a.setTrackInfo(R.array.track_edit_labels, a.editFilePath, a.editTitle, a.editArtist, a.editAlbum, a.editComment, a.editDisplayName);
	}

	static void access$5500(Audioplayer_1605693289_4d91a46f67 a) {
		a.updateImageBtns();
	}

	/** Dialog 2 is an edit form here: the same values in editable views. */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 2) return super.onCreateDialog(id);
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < trackInfoLabels.length; i++) {
			EditText field = new EditText(this);
			field.setHint(trackInfoLabels[i]);
			field.setText(trackInfoValues[i]);
			form.addView(field);
		}
		return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(form)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
