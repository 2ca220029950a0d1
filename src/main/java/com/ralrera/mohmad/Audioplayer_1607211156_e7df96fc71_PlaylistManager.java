package com.ralrera.mohmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving Playlist objects on a background thread
 * using Intents with action commands, and broadcasting intents to signal
 * success or failure.
 */
public class Audioplayer_1607211156_e7df96fc71_PlaylistManager extends IntentService {

    /** Last playlist loaded/expanded as current playlist. */
    private static Playlist lastPlaylist;

    /** Playlist file used for reading or writing a playlist. */
    private volatile Playlist.PlaylistFile loader;
    /** Builder for expanding a playlist with additional tracks. */
    private volatile Playlist.PlaylistBuilder expander;
    /** Status of loading or expanding playlist at current time or last time. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Whether action was cancelled. */
    private volatile boolean cancelled;
    /** Broadcast manager for sending back broadcasts. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Creates an Audioplayer_1607211156_e7df96fc71_PlaylistManager which uses the class name
     * as the name of the worker thread.
     */
    public Audioplayer_1607211156_e7df96fc71_PlaylistManager() {
        super("Audioplayer_1607211156_e7df96fc71_PlaylistManager");
        }

    /**
     * Creates an intent to perform action Load with the given parameters.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context,
                                   String playlistFilename) {
        // The intent names this class explicitly, so only this service receives it, and its action
        // routes it to the load branch of onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1607211156_e7df96fc71_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // MAX_AGE_MILLISECS=0 means no maximum age and will not cause a load
        // rejection
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
        }

    /**
     * Reads the named playlist unless the file is older than maxAgeMillisecs; zero or less
     * disables the age check. Returns null when the file is stale, missing, unreadable, cancelled
     * or in error, and the status records which of these occurred.
     */
    private Playlist loadPlaylist(String playlistFilename,
                                  long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy can mark it cancelled from another
        // thread while open() is running.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.read(this, playlistFilename);
                // If the file reports cancellation or an error, no status is set here and null is
                // returned, so the status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long savedTime = loader.savedTimeMillis;
                    // Age is the current time minus the file timestamp. With maxAgeMillisecs =
                    // MAX_AGE (86,400,000), a file stamped 90,000,000 ms earlier is STALE. A
                    // timestamp in the future gives a negative duration and is also STALE.
                    long duration = now - savedTime;
                    if (maxAgeMillisecs > 0 && (duration < 0
                            || duration > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before this method returns and before
                        // PLAYLIST_LOADED is broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        return playlist;
        }

    /**
     * Read playlist status from shared preferences.
     * @param context Context from which to get preferences.
     * @return Current playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // An absent preference yields UNKNOWN. valueOf throws IllegalArgumentException if the
        // stored text names no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences
                (PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString
                    (PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        return status;
        }

    /** Get prefix prepended to all actions and broadcast actions. */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
        }

    /**
     * lastPlaylist is static, so it outlives any single service instance. ACTION_EXPAND and
     * ACTION_SAVE both operate on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
        }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, and
     * no file is touched.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist == null || playlistFilename == null
                || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
            }
        setStatus(PlaylistStatus.SAVING);
        // Stored in loader; onDestroy leaves it uncancelled while the status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        try {
            loader.write(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFilename);
            } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            }
        }

    /**
     * Updates the field and persists it. broadcastError reads the field, so callers set the status
     * before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
        }

    private void broadcastPlaylistSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
        }

    private void writeStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences
                (PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so a readStatus call that follows immediately sees
                // the new value.
                editor.commit();
                }
            }
        }

    /**
     * Always carries the current status name. The filename and id extras are added only when they
     * are non-null.
     */
    private void broadcastError(String playlistFilename,
                                String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
        broadcastManager.sendBroadcast(broadcastIntent);
        }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
        }

    /**
     * Read from shared preference whether playlist is in the process of being
     * expanded.
     * @return Whether playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
        }

    /**
     * Read from shared preference whether playlist is in the process of being
     * loaded or expanded.
     * @return Whether playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = readStatus(context);
        return state == PlaylistStatus.LOADING
                || state == PlaylistStatus.EXPANDING;
        }

    /**
     * Read from shared preference whether playlist is in the process of being
     * saved or expanded.
     * @param context Application context.
     * @return Whether playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = readStatus(context);
        return state == PlaylistStatus.SAVING
                || state == PlaylistStatus.EXPANDING;
        }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method dereferences this, so it must be set before any intent is
        // handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. Only active or pending loads and expansions are
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
            }
        super.onDestroy();
        }

    /**
     * Handles intent actions to process playlist loading and expanding using a
     * Playlist object.
     * @param intent The intent with action and any required parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
            }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // The status becomes LOADING before the filename is checked, so isLoadingOrExpanding
            // reports true for this whole branch.
            setStatus(PlaylistStatus.LOADING);
            final String playlistFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to MAX_AGE (one day). createLoadIntent always passes 0,
            // which accepts any age.
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
            } else {
                Playlist playlist = loadPlaylist
                        (playlistFilename, maxAgeMillisecs);
                // Cancellation is checked after loading, so a playlist read before the cancel
                // arrived is discarded. An expander cancelled earlier in this instance also
                // counts. cancelled is only ever set to true, so once it is set, every later load
                // in the instance is reported as cancelled.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent
                            .putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is replaced only on success; a failed load keeps the previous
                    // playlist.
                    lastPlaylist = playlist;
                    broadcastIntent
                            .putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastIntent
                            .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static last playlist. If there is none, ERROR_EXPANDING is
            // broadcast with no id.
            Playlist playlist = Audioplayer_1607211156_e7df96fc71_PlaylistManager.lastPlaylist;
            boolean save = false;
            Playlist expandedPlaylist = null;
            String origPlaylistId = null;
            if (playlist != null) {
                origPlaylistId = playlist.id;
                // Get resource ID of track files to expand with.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Get resource ID of titles describing tracks to expand with.
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                // Get resource ID of descriptions of tracks to expand with.
                final int descsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                // Get resource ID of track types for tracks to expand with.
                final int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Get filename of file where expanded playlist should be saved.
                final String saveFilename = intent.getStringExtra
                        (EXTRA_FILENAME);
                // A missing filename (null) still reads the save flag, and savePlaylist then
                // rejects it with ERROR_SAVING. Only an empty filename suppresses saving.
                if (!"".equals(saveFilename)) {
                    save = intent.getBooleanExtra
                            (EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                // This flag is read once, before building. A cancel that arrives during addTracks
                // is seen only through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                    } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistBuilder
                                (playlist.id, playlist.name);
                        if (this.expander != null) {
                            // A resource ID of 0, from a missing extra, makes getStringArray throw
                            // Resources.NotFoundException, and nothing here catches it.
                            String[] files =
                                    res.getStringArray(filesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descs =
                                    res.getStringArray(descsResId);
                            String[] trackTypes =
                                    res.getStringArray(typesResId);
                            // The id and title go to the builder constructor. These fields carry
                            // the rest of the original metadata over to the expanded playlist.
                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            this.expander.imageUri = playlist.imageUri;
                            expandedPlaylist = expander.addTracks(files, titles, descs,
                                    trackTypes).build();
                            }
                        }
                    }
                // Checked after build, so a cancel received during addTracks discards the result.
                // The error names the playlist that was being expanded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                    }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A later ACTION_SAVE or ACTION_EXPAND now works on the expanded playlist.
                        lastPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    // The save runs after the EXPANDED broadcast, so listeners see the expansion
                    // before any save result. The status then moves on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    }
                } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String saveFilename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever lastPlaylist holds; null results in ERROR_SAVING.
            savePlaylist(Audioplayer_1607211156_e7df96fc71_PlaylistManager.lastPlaylist, saveFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
            }
        }

    /**
     * Called for each start request; handles the cancel action immediately
     * rather than queueing it.
     * @param intent The intent with action and any required parameters.
     * @param flags Start flags.
     * @param startId Unique ID of this start request.
     * @return Start return codes.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // This runs for each start request before the intent is queued, so a cancel reaches the
        // loader or expander while a queued job is running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                    }
                if (expander != null) {
                    expander.cancel();
                    }
                stopSelf();
                }
            }
        // The cancel intent is still queued by super; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
        }

    /** Prefix of action and broadcast action names. */
    static final String ACTION_PREFIX =
            "com.ralrera.mohmad.Audioplayer_1607211156_e7df96fc71.PlaylistManager.";
    /** Prefix of intent extra names. */
    static final String EXTRA_PREFIX =
            "com.ralrera.mohmad.PlaylistManager.extra.";
    /** Name of preferences file used by Audioplayer_1607211156_e7df96fc71_PlaylistManager service. */
    static final String
            PREFS_NAME = "com.ralrera.mohmad.Audioplayer_1607211156_e7df96fc71.PlaylistManager";
    /** Action command to load a playlist. */
    static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    /** Action command to expand a playlist. */
    static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    /** Action command to save a playlist to a file. */
    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    /** Action command to cancel loading/expanding a playlist in progress. */
    static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    /** Full path to playlist file. */
    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    /** Status of the playlist action. */
    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    /** ID of the playlist. */
    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /** Resource ID of the array of track files to expand playlist with. */
    static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    /** Resource ID of the array of titles describing tracks to expand with. */
    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    /** Resource ID of the array of descriptions of tracks to expand with. */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** Resource ID of the array of track types for tracks to expand. */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** Maximum age of saved playlist file before it is rejected. */
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** Whether the playlist should be saved after expanding. */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /** Broadcast action: playlist from the given file has been loaded. */
    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action: playlist from the given file was not loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /** Broadcast action: playlist has been expanded. */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /** Broadcast action: playlist has been saved. */
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action: error occurred handling a playlist action (e.g.
     * loading, expanding, saving).
     */
    static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    /** Playlist status key name. */
    static final String PREF_STATUS = "STATUS";
    /** Number of milliseconds in a day. */
    static final long MAX_AGE = 1000L * 60L * 60L * 24L;
}
