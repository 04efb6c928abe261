package com.evnevo.kumpulandoaharianlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evnevo.kumpulandoaharianlengkap.Playlist.PlaylistExpander;
import com.evnevo.kumpulandoaharianlengkap.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous loading of playlists on a background
 * thread.
 */
public class Audioplayer_1582019738_5c98a2cd1b_PlaylistManager extends IntentService {
    // The current status of the playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Boolean flag that indicates if the playlist load operation should be cancelled
    private volatile boolean cancelled;

    // The playlist file loader
    private volatile PlaylistFile fileLoader;

    // The playlist expander
    private volatile PlaylistExpander expander;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // The current playlist
    private static Playlist currentPlaylist;

    // Actions
    public static final String ACTION_LOAD = "com.evnevo.kumpulandoaharianlengkap.Audioplayer_1582019738_5c98a2cd1b.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.evnevo.kumpulandoaharianlengkap.Audioplayer_1582019738_5c98a2cd1b.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.evnevo.kumpulandoaharianlengkap.Audioplayer_1582019738_5c98a2cd1b.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.evnevo.kumpulandoaharianlengkap.Audioplayer_1582019738_5c98a2cd1b.PlaylistManager.action.CANCEL";

    // Broadcast intents
    public static final String BROADCAST_PLAYLIST_LOADED = "com.evnevo.kumpulandoaharianlengkap.Audioplayer_1582019738_5c98a2cd1b.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evnevo.kumpulandoaharianlengkap.Audioplayer_1582019738_5c98a2cd1b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.evnevo.kumpulandoaharianlengkap.Audioplayer_1582019738_5c98a2cd1b.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evnevo.kumpulandoaharianlengkap.Audioplayer_1582019738_5c98a2cd1b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_ERROR = "com.evnevo.kumpulandoaharianlengkap.Audioplayer_1582019738_5c98a2cd1b.PlaylistManager.broadcast.ERROR";

    // Parameters
    public static final String PARAM_FILENAME = "com.evnevo.kumpulandoaharianlengkap.PlaylistManager.extra.FILENAME";
    public static final String PARAM_MAX_AGE_MILLISECS = "com.evnevo.kumpulandoaharianlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PARAM_FILES_RES_ID = "com.evnevo.kumpulandoaharianlengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = "com.evnevo.kumpulandoaharianlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TITLES_RES_ID = "com.evnevo.kumpulandoaharianlengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = "com.evnevo.kumpulandoaharianlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PARAM_SAVE_AFTER_EXPANDING = "com.evnevo.kumpulandoaharianlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String PARAM_STATUS = "com.evnevo.kumpulandoaharianlengkap.PlaylistManager.extra.STATUS";
    public static final String PARAM_PLAYLIST_ID = "com.evnevo.kumpulandoaharianlengkap.PlaylistManager.extra.PLAYLIST_ID";

    // Preference file and preference name constants
    private static final String PREFS_FILE = "com.evnevo.kumpulandoaharianlengkap.Audioplayer_1582019738_5c98a2cd1b.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Default expiry age in milliseconds (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
    /**
     * Creates an IntentService.
     */
    public Audioplayer_1582019738_5c98a2cd1b_PlaylistManager() {
        super("Audioplayer_1582019738_5c98a2cd1b_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load the given playlist file, without checking
     * the age of the file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The LOAD action string ties this intent to the branch in onHandleIntent; the explicit
        // class keeps it addressed to this service only.
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1582019738_5c98a2cd1b_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A max age of zero disables the expiry check in loadPlaylist, so any saved file is
        // accepted whatever its age.
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist. Creates a {@link PlaylistFile} loader for the specified file and returns an
     * instance of {@link Playlist} ready to be used.
     * @param filename The name of the file to load
     * @param maxAgeMillis The maximum age in milliseconds that the specified file can be, to
     *                     prevent the file from being older than a specific age. Use zero or a
     *                     negative number to disable checking.
     * @return An instance of the {@link Playlist} class that can be used right away; null, if the
     * file cannot be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Create a file loader
        fileLoader = new PlaylistFile();
        try {
            // The time is taken before loading, so the age is measured against the moment the
            // load began, not when it finished.
            long now = System.currentTimeMillis();

            // Load file
            fileLoader.load(this, filename);

            // Check for possible errors
            if (!fileLoader.isCancelled()) {
                // An interrupted load leaves the status at LOADING and returns null, so the
                // caller sends PLAYLIST_NOT_LOADED with that status.
                boolean isInterrupted = fileLoader.state == PlaylistFile.FileState.INTERRUPTED;
                if(!isInterrupted) {
                    // Check file expiration
                    long diffMillis = now - fileLoader.timestamp;
                    // With a one-day limit, a file written 25 hours ago gives a difference of
                    // 90,000,000 ms, above 86,400,000, so it is STALE.
                    if (maxAgeMillis <= 0L ||
                            (diffMillis >= 0 && diffMillis <= maxAgeMillis)) {
                        // Create playlist
                        playlist = new Playlist(fileLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the PLAYLIST_LOADED
                        // broadcast is sent from handleLoad.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file is reported as NOT_FOUND, kept apart from other read errors so
            // callers can tell the two cases apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the last playlist operation status from the shared preferences file, which can be
     * accessed from any activity.
     * @param context An activity context
     * @return A PlaylistStatus value indicating the current status of the playlist
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws if the stored text no longer matches a PlaylistStatus constant, so
            // renaming a constant breaks reading old preferences.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the common name prefix of this service, followed by a dot.
     * @return The name prefix
     */
    public static String getPrefsName() {
        return PREFS_FILE + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean isOk = true;
        // A null or empty name, or no playlist, skips saving and goes straight to ERROR_SAVING
        // with an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            isOk = false;
        }

        if (isOk) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new PlaylistFile(playlist);
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // SAVED is written before the broadcast, so a receiver that reads getStatus
                // sees the finished state.
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                isOk = false;
            }
        }

        if(!isOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Stores the playlist operation status in the shared preferences file for future use.
     * @param status The new playlist operation status value to be saved
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is kept in the field for this service and also in preferences, so activities
        // can read it through getStatus.
        writeStatusPref(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * A convenience method for writing a playlist operation status value to the preferences file
     * @param key The key under which the status value is stored
     * @param status The playlist operation status
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name, which tells receivers which
        // operation failed and how.
        resultIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Returns the current loaded and expanded playlist or null, if a playlist has not been loaded
     * @return The current playlist or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Whether the service is in the middle of expanding a playlist
     * @return true if the service is expanding a playlist; false, otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status != null) {
            isExpanding = status == PlaylistStatus.EXPANDING;
        }
        return isExpanding;
    }

    /**
     * Whether the service is currently loading or expanding a playlist
     * @return true if the service is currently loading or expanding a playlist; false, otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        boolean isLoading = false;
        PlaylistStatus status = getStatus(context);
        if (status != null) {
            isLoading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }
        return isLoading;
    }

    /**
     * Whether the service is currently saving or expanding a playlist
     * @return true if the service is currently saving or expanding a playlist; false, otherwise
     */
    static boolean isSaving(ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus status = getStatus(context);
        if (status != null) {
            isSaving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }
        return isSaving;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get an instance of the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Cancel the file loader, if we are in the middle of loading a file
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.state == PlaylistFile.FileState.PENDING ||
                        fileLoader.state == PlaylistFile.FileState.RUNNING)) {
            fileLoader.state = PlaylistFile.FileState.CANCELLED;
        }

        // Cancel the expander, if we are in the middle of expanding files
        if (expander != null && (expander.state == PlaylistExpander.ExpandState.PENDING ||
                expander.state == PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on a worker thread to handle the intents sent to this service.
     *
     * @param intent Intent describing the action that should be handled
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                handleLoad(filename, maxAgeMillis);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A missing resource id defaults to zero, which getStringArray in handleExpand
                // cannot resolve.
                final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                boolean saveAfterExpanding = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING,
                        false);
                // A null filename still passes this test, and savePlaylist then rejects it and
                // reports ERROR_SAVING.
                saveAfterExpanding &= !"".equals(filename);
                handleExpand(filesResId, titlesResId, descriptionsResId, trackTypesResId, filename,
                        saveAfterExpanding);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Use the loaded playlist
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                handleSave(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // These flags are set on the main thread while the worker may be running; the
                // fields are volatile so the worker sees the change.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand( intent, flags, startId );
    }
    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void handleLoad(String filename, long maxAgeMillis) {
        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Any cancel flag wins over a loaded playlist, so a playlist finished after a cancel
        // request is thrown away.
        boolean error = cancelled ||
                (fileLoader != null && fileLoader.isCancelled()) ||
                (expander != null && expander.isCancelled());
        if (error) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        } else if (playlist != null) {
            setPlaylist(playlist, filename);
        } else {
            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(PARAM_STATUS, status.name());
            resultIntent.putExtra(PARAM_FILENAME, filename);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    /**
     * Sets the specified playlist as the current playlist and notifies registered
     * broadcast receivers.
     * @param playlist The playlist to be set as the current playlist
     * @param filename The name of the file that was loaded into the playlist
     */
    private void setPlaylist(Playlist playlist, String filename) {
        if(playlist != null) {
            // Notify the broadcast receivers
            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced only once loading succeeded; failed or cancelled
            // loads keep the previous one.
            currentPlaylist = playlist;
            resultIntent.putExtra(PARAM_FILENAME, filename);
            resultIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    /**
     * Handle action Expand in the provided background thread with the provided
     * parameters.
     */
    private void handleExpand(int filesResId, int titlesResId, int descriptionsResId,
                              int trackTypesResId,
                              String filename, boolean saveAfterExpanding) {
        // Expanding works on whichever playlist was loaded last; with none loaded it fails with
        // ERROR_EXPANDING.
        final Playlist playlist = currentPlaylist;
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = playlist.id;
        Playlist expandedPlaylist = null;
        // The cancel flag stays set for the life of this service instance, so later intents in the
        // same queue are cancelled too.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        } else {
            Resources resources = getResources();
            if (resources != null) {
                // Create expander
                expander = new PlaylistExpander(playlist.id,
                        playlist.title);
                // Get the files data
                String[] playlistFiles = resources.getStringArray(filesResId);
                String[] playlistTitles = resources.getStringArray(titlesResId);
                String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.description = playlist.description;
                expander.artist = playlist.artist;
                expander.album = playlist.album;
                expander.genre = playlist.genre;
                expandedPlaylist = expander.addTracks(
                        playlistFiles, playlistTitles, playlistDescriptions, trackTypes).build();
            }
        }
        // An expander left from an earlier expand can still report cancelled here, even when this
        // request made no expander.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        // If there is no error, notify AudioService and subscribed broadcast receivers
        if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            resultIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(resultIntent);
            if (saveAfterExpanding) {
                // Saving happens only after the EXPANDED broadcast, so a failed save sends a
                // separate error after success was reported.
                savePlaylist(expandedPlaylist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     * @param playlist The playlist to save
     * @param filename The name of the destination file
     */
    private void handleSave(Playlist playlist, String filename) {
        savePlaylist(playlist, filename);
    }
}
