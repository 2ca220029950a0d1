/*
 * Holds one metadata result; a failed read is reported as a null TrackInfo instead.
 */
package com.ralrera.mohmad;

/**
 * What TrackInfoFetcher read from a track.
 */
public class TrackInfo {
	/**
	 * Null when the track carries no details.
	 */
	public final TrackDetails details;

	public TrackInfo(TrackDetails details) {
		this.details = details;
	}
}
