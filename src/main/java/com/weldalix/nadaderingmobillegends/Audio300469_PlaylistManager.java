/*
 * Loads, expands and saves one app-wide playlist on the IntentService worker thread, and reports
 * each outcome as a local broadcast. Callers send intents carrying an action and extras;
 * onHandleIntent runs LOAD, EXPAND and SAVE one at a time, while CANCEL is acted on earlier in
 * onStartCommand, which sets a flag and cancels the active loader or expander. The resulting
 * playlist lives in the static currentPlaylist, which EXPAND and SAVE read as input and which LOAD
 * and EXPAND replace on success. Every status change goes through setStatus, which also writes it
 * to SharedPreferences, so the static readStatus helpers can report progress from any context
 * without a service instance.
 */
package com.weldalix.nadaderingmobillegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * App playlist manager. Uses IntentService for asynchronous loading, saving and
 * expanding of the playlists.
 */
public class Audio300469_PlaylistManager extends IntentService {
    /**
     * Base for the action and broadcast names and returned by getActionPrefix; the extra keys
     * below use their own separate prefix string instead.
     */
    private static final String PREFIX = "com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.";

    private static final String ACTION_PREFIX = PREFIX + "action.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    /**
     * Package-visible so receivers in the package can match the broadcast actions built from it.
     */
    static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    /**
     * The same preferences file is written by setStatus and read by readStatus, which is how
     * status crosses from the worker thread to other components.
     */
    static final String PREFERENCES_NAME = "com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager";

    /**
     * Holds PlaylistStatus.name(); readStatus turns it back into a constant with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_PREFIX = "com.weldalix.nadaderingmobillegends.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Honoured only when the filename extra is not the empty string; see the EXPAND branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Age limit in milliseconds. A value of 0 turns the staleness check off, and a missing extra
     * defaults to one day (1000*60*60*24 = 86,400,000).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides touch this field.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared with the static getters and
     * setters.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;

    /**
     * Return the {@link Intent} to load the playlist whose file name is given.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Names this class explicitly, so the intent can only start this service.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio300469_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the age check in loadPlaylist, so loads started through this
        // factory never end as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            String statusString = sharedPreferences.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return Audio300469_PlaylistManager.PREFIX;
    }

    public Audio300469_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio300469_PlaylistManager");
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Supplies the input that later EXPAND and SAVE intents will read.
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in the handlers goes through it, and onCreate runs
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not marked cancelled; a
        // load is flagged instead.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // ******************************************************************************************
            //
            // LOAD ACTION
            //
            // ******************************************************************************************
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Callers that omit the extra get the one-day default, while createLoadIntent
                // always sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // Make sure the filename is not null nor empty
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load playlist
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, so a cancellation wins even if a playlist
                    // was read, and currentPlaylist is left unchanged.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // This branch also covers a loader that failed without throwing, which
                        // loadPlaylist reports as ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, for example NOT_FOUND or STALE
                        // as set by loadPlaylist.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                // ******************************************************************************************
                //
                // EXPAND ACTION
                //
                // ******************************************************************************************
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so that a concurrent setCurrentPlaylist cannot swap the
                // input in the middle of the expansion.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    String inputPlaylistId = inputPlaylist.id;
                    // Each of the four ids goes straight to getStringArray, so a caller has to
                    // pass valid array resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; if saving is requested, savePlaylist then
                    // rejects it with ERROR_SAVING and an error broadcast.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // If the service is cancelled turn it off and broadcast
                    // cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else {

                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so that a CANCEL arriving on
                            // the main thread can call cancel() on it while expand runs.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                    inputPlaylist.name);
                            String[] files = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // Copy the remaining fields of the input
                            // playlist into the expander
                            expander.type = inputPlaylist.type;
                            expander.owner = inputPlaylist.owner;
                            expander.language = inputPlaylist.language;
                            expander.category = inputPlaylist.category;
                            playlist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                    // An expander cancelled during expand turns the result into
                    // CANCELLED_EXPANDING, even if build produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast goes out, so receivers
                            // reacting to it see a service that already knows the new playlist.
                            AudioService.notifyPlaylistExpanded(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            if (saveAfterExpanding) {
                                // Runs on the same worker thread after the expanded broadcast, so
                                // status moves from EXPANDED to SAVING and then to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, inputPlaylistId);
                        }
                    }
                } else {
                    // No current playlist was set, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                // ******************************************************************************************
                //
                // SAVE ACTION
                //
                // ******************************************************************************************
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist is handled inside savePlaylist as ERROR_SAVING.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
                // ******************************************************************************************
                //
                // CANCEL ACTION
                //
                // ******************************************************************************************
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, so CANCEL takes effect
        // at once instead of queueing behind the running work.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super afterwards and queued, and onHandleIntent
                // then ignores CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist file.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Captured before reading, so the time spent reading the file is not added to the age.
            final long currentTime = System.currentTimeMillis();
            loader.readFile(this, filename);
            if (!loader.isCancelled() && !loader.hasError()) {
                // Example: with maxAge 86,400,000 and a file saved two days earlier, age is
                // 172,800,000 and exceeds maxAge, so the result is STALE and null. A negative age,
                // meaning a save time in the future, is also STALE.
                long age = currentTime - loader.savedAtMillis;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(playlist);
                }
            } else if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e1) {
            // FileNotFoundException is caught before IOException because it is a subclass and
            // would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Save a playlist file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field so that onDestroy sees isSaving() and does not cancel
            // the write.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }
    }

    /**
     * Set the playlist {@link PlaylistStatus}.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first for broadcastError, then commit writes synchronously, which
        // is acceptable on the worker thread and makes the value visible to readStatus at once.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     */
    private void broadcastError(String filename, String inputPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status the caller set just before, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (inputPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, inputPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any context without a running service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True during SAVING or EXPANDING; an expand with saving requested passes through both states
     * in turn.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

}
