package com.ralrera.mohmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralrera.mohmad.Playlist.PlaylistBuilder;
import com.ralrera.mohmad.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for finding and loading a saved playlist from a playlist file, for expanding a partial
 * playlist into a fully populated playlist or for saving the current playlist to a new file.
 */
public class Audioplayer_1607207481_6a07aff050_PlaylistManager extends IntentService {
	/**
	 * Name of the worker thread used by this service.
	 */
	public static final String INTERNAL_CLASS_NAME = "Audioplayer_1607207481_6a07aff050_PlaylistManager";

	/**
	 * Action that can be requested from PlaylistManager to load a new playlist.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Action that can be requested from PlaylistManager to expand the current playlist with more
	 * track details.
	 */
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Action that can be requested from PlaylistManager to save the current playlist with all the
	 * track details.
	 */
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Action that can be requested from PlaylistManager to cancel loading or expanding the current
	 * playlist.
	 */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Action used for broadcasting that the current playlist has been loaded from the file.
	 */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Action used for broadcasting that the current playlist could not be loaded.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action used for broadcasting that the current playlist has been expanded with more track details.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action used for broadcasting that the current playlist has been saved to the filesystem with
	 * all the information of the current playlist.
	 */
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Action used for broadcasting that an error has occurred when processing a playlist.
	 */
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra containing the filename of the playlist which has been loaded.
	 */
	public static final String EXTRA_FILENAME = "com.example.app.PlaylistManager.extra.FILENAME";

	/**
	 * Extra containing the ID of the playlist which has been expanded.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.example.app.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra containing the status of the playlist manager.
	 */
	public static final String EXTRA_STATUS = "com.example.app.PlaylistManager.extra.STATUS";

	/**
	 * Extra containing the resource ID of the array containing the filenames of the tracks to
	 * expand a playlist to.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.example.app.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra containing the resource ID of the array containing the titles of the tracks to expand a
	 * playlist to.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.example.app.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra containing the resource ID of the array containing the descriptions of the tracks to
	 * expand a playlist to.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra containing the resource ID of the array containing the types of the tracks to expand a
	 * playlist to.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra containing the boolean indicating whether or not the current playlist should be saved
	 * after it has been expanded. If this is required then a filename MUST also be provided using
	 * the EXTRA_FILENAME key.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra containing the maximum age of a playlist (in milliseconds) before it is considered to
	 * be too old to use.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Default maximum age (1 day) before a cached playlist is considered to be too old to use.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60000;

	/**
	 * Preferences name used to store and load the playlist manager status.
	 */
	private static final String PREFS_NAME = "com.example.app.Audioplayer_1607207481_6a07aff050.PlaylistManager";

	/**
	 * Key used for storing and loading the current status of the playlist manager.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Currently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Current status of the playlist manager.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Local broadcast manager used for sending broadcasts so that they are only received by the
	 * application that sent them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Flag set if the load or expansion of the playlist has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Playlist file currently being loaded or saved.
	 */
	private volatile PlaylistFile loader;

	/**
	 * Playlist expander which is currently used by PlaylistManager to expand the playlist.
	 */
	private volatile PlaylistBuilder expander;

	/**
	 * Creates a new playlist manager.
	 */
	public Audioplayer_1607207481_6a07aff050_PlaylistManager() {
		// The name is given to the single worker thread. IntentService handles queued intents
		// there one at a time, so LOAD, EXPAND and SAVE never overlap within one instance.
		super(INTERNAL_CLASS_NAME);

		// Set default values
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Called when the service is being created for the first time.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Set here rather than in the constructor because a Context is needed. Every broadcast is
		// sent from onHandleIntent, which runs only after onCreate.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is being destroyed.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not interrupted, so a write is not abandoned partway. Otherwise
		// only the load state is flagged, for a read that is still pending or running.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			// Playlist file is still being processed so ensure the processing is stopped
			loader.loadState = PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			// Expansion of playlist was being performed so ensure the expansion is stopped
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns the playlist manager action prefix.
	 * 
	 * @return Playlist manager action prefix.
	 */
	public static String getActionPrefix() {
		// Every ACTION_ constant is built from this call. They are therefore not compile-time
		// constants and cannot be used as switch case labels.
		return "com.example.app.Audioplayer_1607207481_6a07aff050.PlaylistManager.";
	}

	/**
	 * Called when a new command has been sent to the service.
	 * 
	 * @param intent
	 *            Intent that caused the service to be called.
	 * @param flags
	 *            Flags associated with service.
	 * @param startId
	 *            Unique ID of service request.
	 * @return Status indicating how the service should be handled.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, before it is queued. Handled in
			// onHandleIntent, it would wait until the job in progress had finished.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel loading or expanding
				cancelled = true;
				if (loader != null) {
					// Ensure file load is cancelled
					loader.loadState = PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					// Ensure playlist expansion is cancelled
					expander.cancel();
				}
				// stopSelf() without a start ID stops the service regardless of any other pending
				// start requests.
				stopSelf();
			}
		}

		// The CANCEL intent still reaches the base class. It is queued and arrives at
		// onHandleIntent, where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Processes the intent passed to a playlist manager.
	 * 
	 * @param intent
	 *            Intent started in a playlist manager worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Process functionality command
			final String action = intent.getAction();
			String filename;

			if (ACTION_LOAD.equals(action)) {
				// The status is stored before the work starts, so isLoadingOrExpanding called from
				// other components sees LOADING while the load runs.
				setStatus(PlaylistStatus.LOADING);

				// Get filename and maximum age of playlist to use
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = DEFAULT_MAX_AGE_MILLISECS;
				// Without the extra the default of 24 * 60 * 60000 = 86,400,000 ms applies. A
				// value of 0 or less accepts a playlist of any age.
				if (intent.hasExtra(EXTRA_MAX_AGE_MILLISECS)) {
					maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							DEFAULT_MAX_AGE_MILLISECS);
				}

				// A null filename is passed on as null, so the error broadcast then carries no
				// EXTRA_FILENAME.
				if ((filename == null) || "".equals(filename)) {
					// Filename is empty so indicate that error
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast that loading playlist failed
					broadcastError(filename, null);
				} else {
					// Load the playlist
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result is used, so a playlist read just
					// before a cancel is dropped and currentPlaylist keeps its old value. An
					// expander left cancelled by an earlier EXPAND on this instance also counts.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// Cancelled so return immediately
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast that loading playlist failed
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// Notify activities that playlist has been loaded
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Ensure the global playlist is updated with the newly load playlist
							currentPlaylist = loadedPlaylist;

							// Add filename and playlist ID to broadcast
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

							// Broadcast intent that playlist was loaded
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Notify activities that playlist load failed
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Add status and filename to broadcast
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						// Broadcast intent that playlist load failed
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get current playlist for expansion
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					// The ID is captured now so every later error broadcast for this expansion can
					// carry it.
					final String expandPlaylistId = currentPlaylist.id;

					// Get resource IDs for arrays containing track information to add to the current
					// playlist
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		    		// Get filename from the intent
		    		boolean saveAfterExpanding = false;
		    		filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// Saving needs both the flag and a filename. A null filename passes this test,
		    		// but savePlaylist then rejects it with ERROR_SAVING.
		    		if (!"".equals(filename)
		    				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
		    			// Playlist should be saved after it has been expanded
		    			saveAfterExpanding = true;
		    		}

					// Expand the current playlist
					Playlist expandedPlaylist;
					if (cancelled) {
						// Cancelled so return immediately
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast that expanding playlist failed
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Store current playlist so it can be expanded
							expander = new PlaylistBuilder(
									currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								// Create the arrays containing the filenames, titles and
								// descriptions of the tracks in the playlist to expand
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Expand the playlist to include the track details that
								// were parsed from the arrays
								PlaylistBuilder builder = expander;
								// The builder is created with only an ID and a name, so the
								// remaining metadata is copied from the current playlist.
								builder.description = currentPlaylist.description;
								builder.category = currentPlaylist.category;
								builder.author = currentPlaylist.author;
								builder.imageUri = currentPlaylist.imageUri;
								expandedPlaylist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							} else {
								// Return null as expander couldn't be created
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}

					// Checked after building, so a cancel during addTracks or build discards the
					// result and leaves the stored playlist unchanged.
					if ((expander != null) && expander.isCancelled()) {
						// Cancelled so return immediately
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast that expanding playlist failed
						broadcastError(null, expandPlaylistId);
					} else if (expandedPlaylist != null) {
						// Store that current playlist has been expanded
						setStatus(PlaylistStatus.EXPANDED);

						// Pass the playlist that was expanded on to the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Notify activities that playlist has been expanded
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Ensure the global playlist is updated with the newly expanded playlist
							Audioplayer_1607207481_6a07aff050_PlaylistManager.currentPlaylist = expandedPlaylist;

							// Add playlist ID to broadcast
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							// Broadcast intent that playlist was expanded
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Check whether the fully populated playlist should be saved
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. The stored status then moves to
							// SAVING and on to SAVED or ERROR_SAVING, so it no longer reads
							// EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Broadcast that expanding playlist failed
						broadcastError(null, expandPlaylistId);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast that expanding playlist failed
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the write so that onDestroy does not flag this file as
				// cancelled.
				setStatus(PlaylistStatus.SAVING);

				// Get current playlist for saving
				Playlist currentPlaylist = getCurrentPlaylist();

	    		// Get filename from the intent
	    		filename = intent.getStringExtra(EXTRA_FILENAME);

	    		// Save the current playlist with the filename provided
	    		savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Ignore for the moment as should be handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist manager status stored in the shared preferences of the playlist manager.
	 * 
	 * @param contextWrapper
	 *            Context wrapper required for accessing the shared preferences.
	 * @return Current playlist manager status.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Find the preferences in which the playlist status is stored
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			// Load the stored status
			if (preferences.contains(KEY_STATUS)) {
				// valueOf throws IllegalArgumentException when the stored name matches no
				// constant. Renaming a PlaylistStatus constant therefore breaks values stored
				// earlier.
				result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Indicates whether or not the expansion process is currently in progress.
	 * 
	 * @param contextWrapper
	 *            Context wrapper required for accessing the shared preferences in which the status
	 *            is stored.
	 * @return True if the expansion process is currently in progress, or false otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Check stored status for that matching expanding
		return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether or not the loading or expanding process is currently in progress.
	 * 
	 * @param contextWrapper
	 *            Context wrapper required for accessing the shared preferences in which the status
	 *            is stored.
	 * @return True if the loading or expanding process is currently in progress, or false
	 *         otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Check stored status for that matching loading or expanding
		PlaylistStatus status = getStoredStatus(contextWrapper);
		// The stored status is shared by all instances and kept across process restarts. A process
		// ended mid-load leaves LOADING stored until the next setStatus.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Indicates whether or not the saving or expanding process is currently in progress.
	 * 
	 * @param contextWrapper
	 *            Context wrapper required for accessing the shared preferences in which the status
	 *            is stored.
	 * @return True if the saving or expanding process is currently in progress, or false
	 *         otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// Check stored status for that matching saving or expanding
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Creates an Intent for the LOAD action.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Create an intent indicating that a playlist should be loaded whatever its age
		Intent loadPlaylistIntent = new Intent(
				Audioplayer_1607207481_6a07aff050_PlaylistManager.ACTION_LOAD, null, context,
				Audioplayer_1607207481_6a07aff050_PlaylistManager.class);

		// Set filename and that any age of existing playlist is valid
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 switches off the age check, because loadPlaylist accepts any age when the maximum is 0
		// or less.
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadPlaylistIntent;
	}

	/**
	 * Returns the currently loaded playlist or null if no playlist has been loaded.
	 * 
	 * @return Current working playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current working playlist with the playlist specified.
	 * 
	 * @param playlist
	 *            Current working playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads the saved file containing the saved playlist.
	 * 
	 * @param filename
	 *            Filename of the playlist to be loaded.
	 * @param maxAgeMillisecs
	 *            Maximum age before a cached playlist is considered to be too old to use.
	 * @return Loaded playlist or null if the playlist doesn't exist, is too old or if an error
	 *         occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		PlaylistFile loader = new PlaylistFile();
		if (loader != null) {
			// Published to the field so that onStartCommand and onDestroy can flag this read as
			// cancelled. The local name shadows the field.
			this.loader = loader;

			// Now try to load the current playlist
			try {
				// The time is taken before the read, so time spent reading the file is not counted
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled()
						|| loader.hasFailed()) {
					// Playlist load was cancelled or failed
					result = null;
				} else {
					// Check that the cached playlist isn't too old to use
					long ageOfCachedPlaylist = now - loader.savedTimeMillis;
					// Example: saved 2 hours ago gives an age of 7,200,000 ms, which is within
					// 86,400,000 and so FRESH. A negative age, from a save time later than now, is
					// STALE unless the maximum is 0 or less.
					if ((maxAgeMillisecs <= 0) || ((ageOfCachedPlaylist >= 0) && (ageOfCachedPlaylist <= maxAgeMillisecs))) {
						result = loader.toPlaylist(this);

						// Update status so that it reflects that playlist was successfully loaded
						// from file
						setStatus(PlaylistStatus.FRESH);

						// Pass the loaded playlist on to the audio service
						AudioService.onPlaylistLoaded(result);
					} else {
						// Update status so that it reflects that playlist was too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is an IOException, so it must be caught first to be
				// reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Saves the playlist to a file with the specified filename.
	 * 
	 * @param playlist
	 *            Playlist to be saved.
	 * @param filename
	 *            Filename to where to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Store current playlist being saved in case of cancellation
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any load file in the field. While the status is SAVING, onDestroy leaves
			// this one alone.
			loader = new PlaylistFile(playlist);
			if (loader != null) {
				// Now try to save the current playlist
				try {
					// SAVED is set only after write returns normally. Any IOException leaves the
					// status at ERROR_SAVING instead.
					loader.write(this, filename);

					// Update status so that it reflects that playlist was successfully saved to
					// file
					setStatus(PlaylistStatus.SAVED);

					// Broadcast that saving playlist succeeded
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					// Impossible to write to the specified filename so return immediately
					setStatus(PlaylistStatus.ERROR_SAVING);

					// Broadcast that saving playlist failed
					broadcastError(filename, null);
				}
			}
		} else {
			// A null playlist, or a null or empty filename, never reaches the file. It is reported
			// as ERROR_SAVING.
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast that saving playlist failed
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the current playlist status within the shared preferences of the application and also
	 * sets it for this instance of playlist manager.
	 * 
	 * @param playlistStatus
	 *            Playlist status.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// Store status for current instance of playlist manager
		status = playlistStatus;

		// Store status for use across all instances of playlist manager
		storeStatus(KEY_STATUS, playlistStatus);
	}

	/**
	 * Stores the playlist status within the application's shared preferences.
	 * 
	 * @param statusKey
	 *            Key in which playlist status should be stored.
	 * @param playlistStatus
	 *            Playlist status.
	 */
	private void storeStatus(String statusKey, PlaylistStatus playlistStatus) {
		// Get preferences in which the playlist status can be stored
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			// Store the current status to preferences
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(statusKey, playlistStatus.name());
				// commit writes synchronously, so other components reading the preferences see the
				// new status once setStatus returns. It is called on the worker thread.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts that the current playlist has been saved to the filesystem with the filename
	 * specified.
	 * 
	 * @param filename
	 *            Filename of the current playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add filename to broadcast
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		// Broadcast intent that playlist was saved
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts the error contained within the playlist manager and the filename and/or playlist ID
	 * supporting the playlist manager.
	 * 
	 * @param filename
	 *            Filename of the current playlist to be included in the broadcast intent.
	 * @param playlistId
	 *            ID of the current playlist to be included in the broadcast intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast that an error has occurred
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add the current status of the playlist manager to the broadcast
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		// Include filename if provided
		if (filename != null) {
			// Null values are left out rather than sent, so receivers must check hasExtra before
			// reading either extra.
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		// Include playlist ID if provided
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast intent containing the error
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
