/*
 * Checks both stop points directly on Playlist objects, without any manager running. One is a
 * PlaylistFile whose loadState is set to CANCELLED before read; the other is a PlaylistBuilder
 * cancelled before addTracks.
 */
package com.ralrera.mohmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a manager's CANCEL (or onDestroy) relies on when it reaches a job in progress: a playlist
 * file marked CANCELLED reads nothing, and a cancelled builder adds no tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerCancelTest {
	@Test
	public void cancelledFileAndBuilderStop() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The same one-element array goes in all four arguments, so an uncancelled builder adds
		// exactly one track.
		String[] one = {"x"};
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "n");
		new Playlist.PlaylistFile(builder.addTracks(one, one, one, one).build()).write(context, "p.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		// The state is set before read, so the read sees a cancelled load from its start and
		// toPlaylist returns null.
		file.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
		file.read(context, "p.json");
		assertNull(file.toPlaylist(context));

		builder = new Playlist.PlaylistBuilder("p", "n");
		builder.cancel();
		assertEquals(0, builder.addTracks(one, one, one, one).build().tracks.size());
	}
}
