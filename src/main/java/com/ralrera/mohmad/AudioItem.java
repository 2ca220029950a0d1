/*
 * Holds a playlist track as four immutable strings; AudioService compares path with the held sound
 * and uses trackType to choose between downloading through the cache and playing directly.
 */
package com.ralrera.mohmad;

/**
 * One track of a playlist.
 */
public class AudioItem {
	/**
	 * File or URI of the track.
	 */
	public final String path;

	public final String title;

	public final String description;

	/**
	 * "file" for a sound shipped with the app, "url" for a remote track.
	 */
	public final String trackType;

	public AudioItem(String path, String title, String description, String trackType) {
		this.path = path;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
