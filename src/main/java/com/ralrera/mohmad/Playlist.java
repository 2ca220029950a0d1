/*
 * Holds a playlist's details and its tracks in order, and offers two ways to get one. PlaylistFile
 * stores a playlist in a private JSON file with a saved time and reads it back. PlaylistBuilder
 * assembles a playlist from parallel arrays. Both report progress with LoadState and accept a
 * cancel from another thread. Once a read or build is CANCELLED, its setState refuses every later
 * move, so it stays cancelled. A read needs the no-argument PlaylistFile constructor, and
 * toPlaylist returns its result afterwards. A write needs the constructor that takes a playlist.
 */
package com.ralrera.mohmad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {
	public String id;

	public String name;

	public String description;

	public String category;

	public String author;

	public String imageUri;

	/**
	 * Tracks of the playlist, in playing order.
	 */
	public final List<AudioItem> tracks;

	/**
	 * Private, so playlists come only from PlaylistFile.read or PlaylistBuilder.build. The list is
	 * stored as given, and both callers pass a fresh list.
	 */
	private Playlist(String id, String name, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.tracks = tracks;
	}

	/**
	 * Reads or writes one playlist file, in JSON, among the application's private files, together
	 * with the time the playlist was saved.
	 */
	public static class PlaylistFile {
		/**
		 * State of a read or write. A read that finds CANCELLED stops without a playlist.
		 */
		public enum LoadState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Current state, which may be set to CANCELLED from another thread.
		 */
		public volatile LoadState loadState = LoadState.PENDING;

		/**
		 * Time (System.currentTimeMillis) at which the playlist was saved.
		 */
		public long savedTimeMillis;

		/**
		 * Playlist read from or to be written to the file.
		 */
		private Playlist playlist;

		/**
		 * Creates a playlist file for reading.
		 */
		public PlaylistFile() {
		}

		/**
		 * Creates a playlist file for writing the playlist specified.
		 */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist and its saved time from the named file.
		 * 
		 * @throws java.io.FileNotFoundException
		 *             if the file does not exist.
		 * @throws IOException
		 *             if the file cannot be read or is not a playlist.
		 */
		public void read(Context context, String filename) throws IOException {
			// A read cancelled before it starts returns at once, with no playlist and the state
			// still CANCELLED.
			if (!setState(LoadState.RUNNING)) {
				return;
			}
			try {
				String text;
				// A missing file throws FileNotFoundException, an IOException, so the catch below
				// marks the read FAILED before passing the exception on.
				InputStream in = context.openFileInput(filename);
				try {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int count;
					// Cancellation is checked before each block, so no further block is read after
					// a cancel.
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
					// All bytes are collected before decoding, so a multi-byte UTF-8 character
					// split across two 4096-byte reads still decodes correctly.
					text = bytes.toString("UTF-8");
				} finally {
					in.close();
				}
				// Returns before parsing, so neither playlist nor savedTimeMillis is touched and
				// toPlaylist stays null.
				if (isCancelled()) {
					return;
				}

				JSONObject json = new JSONObject(text);
				// getString turns an absent or JSON-null key into null instead of throwing. Only
				// the tracks array and savedTimeMillis are required, and if either is missing a
				// JSONException is thrown.
				Playlist read = new Playlist(getString(json, "id"), getString(json, "name"),
						new ArrayList<AudioItem>());
				read.description = getString(json, "description");
				read.category = getString(json, "category");
				read.author = getString(json, "author");
				read.imageUri = getString(json, "imageUri");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					read.tracks.add(new AudioItem(getString(track, "path"), getString(track, "title"),
							getString(track, "description"), getString(track, "trackType")));
				}
				savedTimeMillis = json.getLong("savedTimeMillis");
				// The playlist is stored only after every field has parsed, so a failure partway
				// through leaves the previous value unchanged.
				playlist = read;
				// If a cancel arrived during parsing, the playlist is already stored, but setState
				// keeps the state CANCELLED.
				setState(LoadState.DONE);
			} catch (JSONException e) {
				setState(LoadState.FAILED);
				// JSON errors are wrapped so callers handle a single exception type. Because
				// setState is used, a cancelled read stays CANCELLED rather than becoming FAILED.
				throw new IOException(e);
			} catch (IOException e) {
				setState(LoadState.FAILED);
				throw e;
			}
		}

		/**
		 * Writes the playlist to the named file, with the current time as its saved time.
		 */
		public void write(Context context, String filename) throws IOException {
			// The state is assigned directly, not through setState, so a write goes ahead whatever
			// loadState held before.
			loadState = LoadState.RUNNING;
			try {
				// The field is set before serialising, so it keeps the new time even if the write
				// then fails.
				savedTimeMillis = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("savedTimeMillis", savedTimeMillis);
				// JSONObject.put with a null value removes the key, so null details are left out
				// of the file, and getString reads them back as null.
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("author", playlist.author);
				json.put("imageUri", playlist.imageUri);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType));
				}
				json.put("tracks", tracks);

				// MODE_PRIVATE replaces any existing file of the same name instead of appending to
				// it.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					// The whole document is written in one call as UTF-8, which matches the
					// decoding in read.
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				loadState = LoadState.DONE;
			} catch (JSONException e) {
				loadState = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				loadState = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * Returns the playlist read from the file, or null if none was read.
		 */
		public Playlist toPlaylist(Context context) {
			// Returns the held object itself, so changes made to it show up in this file's next
			// write.
			return playlist;
		}

		public boolean isPending() {
			return loadState == LoadState.PENDING;
		}

		public boolean isRunning() {
			return loadState == LoadState.RUNNING;
		}

		public boolean isCancelled() {
			return loadState == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return loadState == LoadState.FAILED;
		}

		/**
		 * Moves to the state specified unless cancelled; returns false if cancelled.
		 */
		private boolean setState(LoadState state) {
			if (loadState == LoadState.CANCELLED) {
				return false;
			}
			loadState = state;
			return true;
		}

		/**
		 * Returns the string stored under the key, or null if there is none.
		 */
		private static String getString(JSONObject json, String key) throws JSONException {
			// isNull is true for a missing key and for an explicit JSON null alike, so neither
			// case throws.
			return json.isNull(key) ? null : json.getString(key);
		}
	}

	/**
	 * Builds a playlist from its details and tracks. Building can be cancelled from another thread,
	 * which stops addTracks.
	 */
	public static class PlaylistBuilder {
		public String description;

		public String category;

		public String author;

		public String imageUri;

		private final String id;

		private final String name;

		/**
		 * Filled only by addTracks. build copies it, so tracks added later do not change a
		 * playlist already built.
		 */
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		/**
		 * State of the build, guarded by this builder.
		 */
		private PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds a track for each file, with the title, description and track type at the same index.
		 * 
		 * @return This builder.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// Nothing is added if the build is already cancelled. The loop checks again before
			// each track, so a cancel from another thread stops it between tracks, and the tracks
			// already added stay.
			if (setState(PlaylistFile.LoadState.RUNNING)) {
				for (int i = 0; (i < files.length) && !isCancelled(); i++) {
					// All four arrays are read at index i, so each must be at least as long as
					// files or an ArrayIndexOutOfBoundsException is thrown.
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
				}
			}
			return this;
		}

		/**
		 * Returns the playlist built from the details and the tracks added.
		 */
		public Playlist build() {
			// The playlist is built even after a cancel; in that case setState only leaves the
			// state CANCELLED.
			setState(PlaylistFile.LoadState.DONE);
			Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(tracks));
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.imageUri = imageUri;
			return playlist;
		}

		/**
		 * Synchronized with setState, so a cancel cannot slip in between that method's check and
		 * its assignment.
		 */
		public synchronized void cancel() {
			state = PlaylistFile.LoadState.CANCELLED;
		}

		public synchronized boolean isPending() {
			return state == PlaylistFile.LoadState.PENDING;
		}

		public synchronized boolean isRunning() {
			return state == PlaylistFile.LoadState.RUNNING;
		}

		public synchronized boolean isCancelled() {
			return state == PlaylistFile.LoadState.CANCELLED;
		}

		/**
		 * Moves to the state specified unless cancelled; returns false if cancelled.
		 */
		private synchronized boolean setState(PlaylistFile.LoadState next) {
			if (state == PlaylistFile.LoadState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}
	}
}
