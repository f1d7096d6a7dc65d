package com.valrovan.amjad;

/**
 * A track of a playlist: its title, the path or URL of its file, its description and its type.
 */
public class AudioItem {

	public String title, path, description, trackType;

	public AudioItem(String title, String path, String description, String trackType) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.trackType = trackType;
	}
}
