/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Each request moves through statuses that are kept
 * in a field and also written to private shared preferences, so other components can read them
 * through the static readStatus helpers. The current playlist lives in a static field shared by
 * all instances. A successful load or expand replaces it, EXPAND builds a new playlist from
 * string-array resources using its metadata, and SAVE writes it to a file. A cancel intent is
 * acted on in onStartCommand, where it flags the running file object or builder and stops the
 * service.
 */
package com.ralrera.mohmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607211074_63b73bc836_PlaylistManager extends IntentService {

	/**
	 * Static so it outlives each service instance; set by setCurrentPlaylist and by the loaded and
	 * expanded broadcasts, and read by the EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus; its name is sent as the status extra in error
	 * and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the file object in use, either reading for a load or writing for a save, so that
	 * cancel and onDestroy on the main thread can reach it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audioplayer_1607211074_63b73bc836_PlaylistManager() {
		super("Audioplayer_1607211074_63b73bc836_PlaylistManager");
	}
	
	/**
	 * Shared by the action and broadcast names below; SHARED_PREFS_IDENTIFIER is this same string
	 * with its trailing dot removed.
	 */
	public static String getActionPrefix() {
		return "com.example.player.Audioplayer_1607211074_63b73bc836.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is writing, so it is left alone; only an
		// unfinished read is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled before the superclass queues the intent, because queued intents run
		// one by one and a queued cancel would only be seen after the current request ended.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra a playlist may be at most one day old (86400000 ms = 24 h);
			// createLoadIntent passes 0, which accepts any age.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);	
			}
			else {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a playlist that was read before
				// the cancel arrived is not broadcast as loaded.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);	
				}
				else if (playlist != null)
					broadcastPlaylistLoaded(playlist, filename);
				else {
					// A null result without cancellation carries the status left by loadPlaylist,
					// such as NOT_FOUND or STALE, so receivers can tell why nothing loaded.
					final Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			if (null == currentPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The id is captured first so that error broadcasts sent after the builder runs still
			// name the playlist the expansion started from.
			final String currentPlaylistId = currentPlaylist.id;
			if (cancelled)
				 {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else if (currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder takes the current id and name, and the author, description,
					// category and image copied below, so only the track data comes from the
					// resource arrays.
					expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						
						// A missing extra yields 0, which is not a valid resource id, so all four
						// ids must be supplied for getStringArray to find an array.
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this test; savePlaylist then rejects it, so null
						// with the flag set ends in ERROR_SAVING and an error broadcast.
						saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
					
						expander.author = currentPlaylist.author;
						expander.description = currentPlaylist.description;
						expander.category = currentPlaylist.category;
						expander.imageUri = currentPlaylist.imageUri;							
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Cancellation wins over a built playlist, so a result finished after a cancel is
			// dropped.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
					broadcastPlaylistExpanded(playlist, null);
				// Saving comes after the expanded broadcast, so listeners learn of the new
				// playlist even if the save then fails.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
			
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// SAVE writes the static current playlist; the intent supplies only the target
			// filename.
			if (currentPlaylist != null && filename != null && !"".equals(filename))
				savePlaylist(currentPlaylist, filename);
			else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);				
			}
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancel is handled in onStartCommand
		}
	}

	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
	
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	static final String SHARED_PREFS_IDENTIFIER = getActionPrefix().substring(0,getActionPrefix().length()-1);
	static final String SHARED_PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Builds a LOAD intent aimed at this service with a max age of 0, so loadPlaylist skips the
	 * staleness check.
	 */
	static Intent createLoadIntent(Context context, final String filename) {		
		final Intent i = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1607211074_63b73bc836_PlaylistManager.class);	
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Reads the value persisted by setStatus, so it needs only a context, not a running service;
	 * it returns UNKNOWN when no status was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_IDENTIFIER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_KEY_STATUS)) {
			retVal = PlaylistStatus.valueOf(prefs.getString(
					SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}
	
	private Playlist loadPlaylist(final String filename, long maxAge) {
			Playlist retVal = null;
			loader = new Playlist.PlaylistFile();
				if (loader != null) {
					try {
						// The time is taken before reading, so the time spent reading does not
						// count toward the playlist's age.
						final long now = System.currentTimeMillis();
						loader.read(this, filename);	
						// A cancelled or failed read returns null without changing the status,
						// which stays LOADING.
						if (!loader.isCancelled() && !loader.hasFailed()) {
							// Example: with maxAge 86400000 and a file saved 90000000 ms before
							// now, age exceeds maxAge and the status becomes STALE with a null
							// result; a saved time later than now gives a negative age, also STALE
							// unless maxAge is 0 or below.
							long age = now - loader.savedTimeMillis;
							// a non-positive maxAge accepts a playlist of any age
							if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
								retVal = loader.toPlaylist(this);
								setStatus(PlaylistStatus.FRESH);
								// AudioService hears of the playlist before
								// broadcastPlaylistLoaded makes it the current playlist.
								AudioService.onPlaylistLoaded(retVal);
							}
							else
								setStatus(PlaylistStatus.STALE);
						}
					} catch (FileNotFoundException fnf) {
						setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
		}
		
		static void setCurrentPlaylist(Playlist playlist) {
			currentPlaylist = playlist;
		}
		
		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}
		
		private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
			if (playlist != null) {
				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Making the loaded playlist current is what lets later EXPAND and SAVE requests
				// work on it.
				currentPlaylist = playlist;
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(i);
			}
		}
		
	private void broadcastPlaylistSaved(final String filename) {
			final Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(Audioplayer_1607211074_63b73bc836_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			// The expand path passes null here, so its broadcast carries only the playlist id.
			if (filename != null && !"".equals(filename))
				i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		}
	}
	
		private void broadcastError(final String filename, final String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so it reports the value set just before
		// the call.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);		
	}

	/**
	 * Each status change updates both the field and the preferences, keeping the service's view
	 * and readStatus in step.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatus(SHARED_PREF_KEY_STATUS, status);
	}


	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reusing the loader field with status SAVING is what makes onDestroy leave an in-progress
		// write alone.
		loader = new Playlist.PlaylistFile(playlist);
		boolean successful = false;
		if (loader != null) {
			try {
				// SAVED and the saved broadcast follow only when write returns normally; an
				// IOException leaves successful false and routes to ERROR_SAVING below.
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				successful = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!successful) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_IDENTIFIER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {					    
			    	editor.putString(key, status.name());
			    	// commit writes synchronously on this worker thread, so a readStatus call made
			    	// after it returns sees the new value.
			    	editor.commit();
		    }
		}
	}

}
