package com.valrovan.amjad;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file.
 */
public class TrackInfo {

	public String title;
	public String artist;
	public String album;
	public String genre;

	/**
	 * Reads the tags of the file at path; null when it has none. Throws when the file can't be read.
	 */
	static TrackInfo read(String path) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			TrackInfo info = new TrackInfo();
			info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			boolean none = info.title == null && info.artist == null && info.album == null && info.genre == null;
			return none ? null : info;
		} finally {
			retriever.release();
		}
	}
}
