/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers send intents whose action is actionPrefix
 * + "action." followed by LOAD, EXPAND, SAVE or CANCEL. Results go out as actionPrefix +
 * "broadcast." followed by PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED
 * or ERROR. Every status change goes through setStatus, which also writes the status to shared
 * preferences so the static helpers can read it from other components. The static currentPlaylist
 * links the steps: a successful load or expand stores its result there, and EXPAND and SAVE act on
 * it, so a LOAD has to succeed before either can work.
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

public class Audio300461_PlaylistManager extends IntentService {

	// Broadcast actions
	static final String PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_LOADED = "PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = "PLAYLIST_SAVED";
	static final String ERROR = "ERROR";
	
	// Intent actions
	static final String LOAD = "LOAD";
	static final String EXPAND = "EXPAND";
	static final String SAVE = "SAVE";
	static final String CANCEL = "CANCEL";
	
	// For broadcasts and intents
	static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
	/**
	 * Shared prefix of intent and broadcast actions; for example, the load request's action is
	 * this prefix followed by "action.LOAD".
	 */
	static final String actionPrefix = "com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.";
	
	// Shared preferences names
	private final static String SHAREDPREF_NAME = "com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager";
	/**
	 * Key under which setStatus stores status.name() and getStoredStatus reads it back.
	 */
	private final static String SHAREDPREF_STATUS_KEY = "STATUS";
	
	// Intent extras
	static final String EXTRA_FILENAME = "com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.weldalix.nadaderingmobillegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.weldalix.nadaderingmobillegends.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weldalix.nadaderingmobillegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.weldalix.nadaderingmobillegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weldalix.nadaderingmobillegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.weldalix.nadaderingmobillegends.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.weldalix.nadaderingmobillegends.PlaylistManager.extra.PLAYLIST_ID";
		
	/**
	 * Written only through setStatus. It is volatile because onDestroy reads it on the main thread
	 * while onHandleIntent changes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields, and volatile, so onStartCommand and onDestroy on the main thread can cancel
	 * work that onHandleIntent is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only to true, by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check
	 * it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Obtained in onCreate, so it exists before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// The last playlist that has successfully been loaded or expanded
	private static Playlist currentPlaylist;
	
	public Audio300461_PlaylistManager() {
		super("Audio300461_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public void onDestroy() {
		// Only cancel the loader if the playlist isn't being saved.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
		    ((playlistLoader.isLoading()) || (playlistLoader.isSaving()))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && ((playlistExpander.isStarted()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a CANCEL takes effect
		// while an earlier intent is still being handled. The CANCEL intent is still passed to
		// super, is queued, and later reaches onHandleIntent, which does nothing with it.
		if ((intent != null) && ((actionPrefix + "action." + CANCEL).equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		
		// LOAD
		if ((actionPrefix + "action." + LOAD).equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 1000 * 3600 * 24 = 86,400,000 ms, which is one day. A value of 0 or
			// less turns off the staleness check in loadPlaylist.
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 3600 * 24);
			// A missing or empty filename is reported as ERROR_LOADING before any file is read.
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// This is checked after loadPlaylist returns, so a cancel that arrived during the read
			// is reported as CANCELLED_LOADING even if a playlist was read.
			if ((cancelled) ||
			    ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
		 	    ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(actionPrefix + "broadcast." + PLAYLIST_LOADED);
				broadcast.addCategory(BROADCAST_CATEGORY);
				// The status is already FRESH from loadPlaylist; this playlist becomes the one
				// that later EXPAND and SAVE intents act on.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			} else {
				// Carries the status set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcast = new Intent();
				broadcast.setAction(actionPrefix + "broadcast." + PLAYLIST_NOT_LOADED);
				broadcast.addCategory(BROADCAST_CATEGORY);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		    
		// EXPAND
		// Fails with an error if no playlist has been loaded yet
		} else if ((actionPrefix + "action." + EXPAND).equals(action)) {
		    setStatus(PlaylistStatus.EXPANDING);
		    // Regardless of what's coming with the intent, need to act on the currently
		    // available playlist that was already loaded or expanded
		    
		    Playlist playlistToBeExpanded = currentPlaylist;
		    String currentPlaylistID = null;
		    Playlist newPlaylist = null;
		    if (playlistToBeExpanded != null) {
		    	currentPlaylistID = playlistToBeExpanded.id;	// Used to broadcast ID on cancellation or error
		    	// A resource ID extra that was not supplied reads as 0.
		    	int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // Saving is requested only when the extra is true and the filename is not the
			    // empty string. A null filename still reads the extra, and savePlaylist then
			    // refuses it with ERROR_SAVING.
			    boolean saveResultingPlaylist = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
		    
			    if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToBeExpanded.id);
					return;
			    } else {
			    	Resources resources = getResources();
			    	if (resources != null) {
				    	// Expand the loaded playlist with the tracks from the resource arrays
				    	playlistExpander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);
						// The expander takes the current playlist's id and name, and here its
						// owner, language, category and cover image, so that build returns the
						// same playlist with the tracks added.
						playlistExpander.owner = playlistToBeExpanded.owner;
						playlistExpander.language = playlistToBeExpanded.language;
						playlistExpander.category = playlistToBeExpanded.category;
						playlistExpander.coverImage = playlistToBeExpanded.coverImage;
						newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			    	}
			    }
			    // expand can be cancelled from the main thread while it runs, so this check comes
			    // before the result is used.
			    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistID);
					return;
			    }
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the broadcast goes out
					// and before currentPlaylist is replaced.
					AudioService.notifyPlaylistExpanded(newPlaylist);
					Intent broadcast = new Intent();
					broadcast.setAction(actionPrefix + "broadcast." + PLAYLIST_EXPANDED);
					broadcast.addCategory(BROADCAST_CATEGORY);
					currentPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
					// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see
					// EXPANDED before PLAYLIST_SAVED or a save error.
					if (saveResultingPlaylist) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistID);
				}
		    } else {
		    	// No playlist has been loaded yet, so the error carries neither a filename nor an
		    	// ID.
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
		    }

		// SAVE
		} else if ((actionPrefix + "action." + SAVE).equals(action)) {
			setStatus(PlaylistStatus.SAVING);		    
		    // Saves whatever currentPlaylist holds. If nothing has been loaded, savePlaylist
		    // reports ERROR_SAVING.
		    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if ((actionPrefix + "action." + CANCEL).equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Returns null with status STALE, NOT_FOUND or ERROR_LOADING; when the loader is cancelled it
	 * returns null and leaves the status as it was. The loader is kept in a field so
	 * onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before the read, so the age below is measured from when the load
			// began.
			long loadTime = System.currentTimeMillis();
			playlistLoader.readFile(this, filename);
			if ((playlistLoader.isCancelled()) || (playlistLoader.hasError())) {
				// A failed read is ERROR_LOADING; onHandleIntent reports a cancelled one.
				if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// With the one-day default, a file saved 30 hours before loadTime has an age of
			// 108,000,000 > 86,400,000 and is STALE. A savedAtMillis later than loadTime gives a
			// negative age and is also STALE.
			long age = loadTime - playlistLoader.savedAtMillis;
			if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist itself is read only after the age check passes. Then the status becomes
			// FRESH and AudioService is notified before the playlist is returned.
			playlist = playlistLoader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.notifyPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before the IOException it extends, so a missing file
			// gets NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader replaces playlistLoader. While the status is SAVING, onDestroy
			// leaves this loader running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(actionPrefix + "broadcast." + PLAYLIST_SAVED);
				broadcast.addCategory(BROADCAST_CATEGORY);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);				
				// This return keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and then uses commit, which writes synchronously, so getStoredStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHAREDPREF_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the status at the time of the call, so callers set the status first.
	 * The filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(actionPrefix + "broadcast." + ERROR);
		broadcast.addCategory(BROADCAST_CATEGORY);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (currentPlaylistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	// Static utility methods follow
	
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been stored yet. A stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(SHAREDPREF_STATUS_KEY))) {
			String statusStr = prefs.getString(SHAREDPREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	/**
	 * These checks read the stored status, not the live field, so they reflect the last setStatus
	 * call even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}
	
	static Intent createLoadIntent(Context packageInstance, String filename) {
		Intent intent = new Intent(actionPrefix + "action." + LOAD, null, packageInstance, Audio300461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so the file is used however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The field is static, so the playlist outlives a single service instance. setCurrentPlaylist
	 * replaces the playlist that EXPAND and SAVE act on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
