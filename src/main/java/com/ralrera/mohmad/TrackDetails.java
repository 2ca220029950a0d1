/*
 * Carries the artist, album, genre and year read from a track's metadata, fixed once created.
 */
package com.ralrera.mohmad;

/**
 * The details a track's own metadata gives. A detail the track does not carry is an empty string.
 */
public class TrackDetails {
	public final String artist;

	public final String album;

	public final String genre;

	public final String year;

	public TrackDetails(String artist, String album, String genre, String year) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.year = year;
	}
}
