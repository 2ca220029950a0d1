/*
 * Callback through which a fetched track's details reach a player screen.
 */
package com.ralrera.mohmad;

/**
 * Receives the details of a track.
 */
interface DetailsListener {
	void onDetails(TrackDetails details);
}
