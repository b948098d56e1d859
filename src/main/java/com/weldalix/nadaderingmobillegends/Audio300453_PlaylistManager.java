/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * started by intents such as the one createLoadIntent builds. Each job moves a PlaylistStatus
 * through setStatus, which keeps it both in a field and in private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read it without an instance. Results go
 * out as local broadcasts carrying the playlist name, id or status. A loaded or expanded playlist
 * also becomes the static current playlist that later expand and save jobs read. A cancel intent
 * is caught in onStartCommand on the main thread, outside the job queue, and marks the running
 * loader and expander cancelled.
 */
package com.weldalix.nadaderingmobillegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling loading of Playlist
 * files.
 *
 * @see IntentService
 */
public class Audio300453_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * jobs change them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a service instance: a load or expand stores its result here, and a
     * later expand or save intent still finds it, possibly in a new instance.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX=
		"com.weldalix.nadaderingmobillegends.Audio300453.PlaylistManager.";
    private static final String EXTRA_PREFIX=
		"com.weldalix.nadaderingmobillegends.PlaylistManager.extra.";
    private static final String PREFS_NAME=
		"com.weldalix.nadaderingmobillegends.Audio300453.PlaylistManager";
    private static final String PREF_STATUS="STATUS";
    private static final String ACTION_LOAD=ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND=ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE=ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL=ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ACTION_ERROR=
		ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED=
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED=
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED=
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED=
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID=
		EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_NAME=
		EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS=
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING=
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_ARRAY_RESID=
		EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_ARRAY_RESID=
		EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCS_ARRAY_RESID=
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ARRAY_RESID=
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS=EXTRA_PREFIX + "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Creates an IntentService.
     */
    public Audio300453_PlaylistManager()
	{
	super("Audio300453_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String playlistName)
	{
	Intent createLoadIntent=
		new Intent(ACTION_LOAD, null, context,
			Audio300453_PlaylistManager.class);
	createLoadIntent.putExtra(EXTRA_PLAYLIST_NAME, playlistName);
	// Zero passes loadPlaylist's maxAgeMillis <= 0 check; leaving the extra out would instead give
	// the one-day default read in onHandleIntent.
	createLoadIntent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L); // no age limit

	return createLoadIntent;
	}

    /**
     * Returns null when the load fails, is stale, is cancelled or is not found. A cancelled
     * loader leaves the status at whatever it was before, normally LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
	Playlist newPlaylist=null;
	loader=new Playlist.PlaylistLoader();
	try
	    {
	    // Taken before the file is read, so the age is measured from the moment the job started.
	    long now=System.currentTimeMillis();
	    loader.readFile(this, filename);
	    if (!loader.isCancelled() && !loader.hasError())
		{
		// Example: saved at 1,000 and now 5,000 gives an age of 4,000 ms, fresh under a one-day
		// limit; a negative age, from a save time later than now, counts as stale.
		long fileAge=now - loader.savedAtMillis;
		if (maxAgeMillis <= 0L
			|| fileAge >= 0
				&& fileAge <= maxAgeMillis)
		    {
		    // Status turns FRESH only after readPlaylist returns, and AudioService hears of the
		    // new playlist here, before onHandleIntent sends its broadcast.
		    newPlaylist=loader.readPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
		    AudioService.notifyPlaylistLoaded(newPlaylist);
		    }
		else
		    {
		    setStatus(PlaylistStatus.STALE);
		    return null;
		    }
		}
	    else if (loader.hasError())
		{
		setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    }
	catch (FileNotFoundException e)
	    {
	    // Caught before IOException because FileNotFoundException is a subclass of it, which gives
	    // a missing file its own NOT_FOUND status.
	    setStatus(PlaylistStatus.NOT_FOUND);
	    }
	catch (IOException e)
	    {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	return newPlaylist;
	}

    static PlaylistStatus readStatus(ContextWrapper cw)
	{
	PlaylistStatus status=PlaylistStatus.UNKNOWN;
	SharedPreferences prefs=
		cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	// A missing key leaves UNKNOWN; the stored string is an enum name written by setStatus and
	// mapped back with valueOf.
	if (prefs != null && prefs.contains(PREF_STATUS))
	    status=
		    PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
							   PlaylistStatus.UNKNOWN.name()));
	return status;
	}

    public static String getActionPrefix()
	{
	return ACTION_PREFIX;
	}

    static void setCurrentPlaylist(Playlist newCurrent)
	{
	Audio300453_PlaylistManager.currentPlaylist=newCurrent;
	}

    private void savePlaylist(Playlist playlist, String playlistName)
	{
	// A null playlist and a null or empty name fail the same way, with ERROR_SAVING and an error
	// broadcast that may carry no name.
	if (playlist == null || playlistName == null
		|| "".equals(playlistName))
	    {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(playlistName, null);
	    return;
	    }
	setStatus(PlaylistStatus.SAVING);
	// The saving loader is stored in the shared field, so onDestroy and a cancel intent can see
	// it.
	loader=new Playlist.PlaylistLoader(playlist);
	try
	    {
	    loader.save(this, playlistName);
	    setStatus(PlaylistStatus.SAVED);

	    // Notify UI that playlist was saved
	    Intent broadcastIntent=new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_NAME, playlistName);
	    localBroadcastManager.sendBroadcast(broadcastIntent);
	    }
	catch (IOException e)
	    {
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(playlistName, null);
	    }
	}

    private void setStatus(PlaylistStatus newStatus)
	{
	status=newStatus;
	final SharedPreferences prefs=
		getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	if (prefs != null)
	    {
	    SharedPreferences.Editor editor=prefs.edit();
	    if (editor != null)
		{
		editor.putString(PREF_STATUS, newStatus.name());
		// commit writes synchronously, so a readStatus call made right after sees the new value;
		// the field copy serves broadcastError and onDestroy.
		editor.commit();
		}
	    }
	}

    private void broadcastError(String playlistName, String playlistId)
	{
	Intent broadcastIntent=new Intent();
	broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	// Sends the status the caller has already set, so setStatus must run before this call, as it
	// does at every call site here.
	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	if (playlistName != null)
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_NAME, playlistName);
	if (playlistId != null)
	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	localBroadcastManager.sendBroadcast(broadcastIntent);
	}

    static Playlist getCurrentPlaylist()
	{
	return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper contextWrapper)
	{
	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

    static boolean isLoading(ContextWrapper contextWrapper)
	{
	final PlaylistStatus status=readStatus(contextWrapper);
	// EXPANDING counts as loading here and as saving in isSaving, so both report true while an
	// expand job runs.
	return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(ContextWrapper contextWrapper)
	{
	final PlaylistStatus status=readStatus(contextWrapper);
	return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate()
	{
	super.onCreate();
	localBroadcastManager=LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
	{
	// The cancel flag is written straight into the loader's state, and is not set while the status
	// is SAVING.
	if (status != PlaylistStatus.SAVING && loader != null
		&& (loader.isLoading() || loader.isSaving()))
	    {
	    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	if (expander != null && (expander.isStarted() || expander.isRunning()))
	    {
	    expander.cancel();
	    }
	super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
	{
	if (intent != null)
	    {
	    // Any action other than the four handled below is ignored.
	    final String action=intent.getAction();
	    if (ACTION_LOAD.equals(action))
		{
		// LOADING is stored first, so isLoading reports true while the file is read; a missing or
		// empty name then ends the job with ERROR_LOADING.
		setStatus(PlaylistStatus.LOADING);
		final String playlistFilename=
			intent.getStringExtra(EXTRA_PLAYLIST_NAME);
		final long maxAgeMillis=
			intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
					DateUtils.DAY_IN_MILLIS);
		if (playlistFilename == null || "".equals(playlistFilename))
		    {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(playlistFilename, null);
		    return;
		    }
		final Playlist playlist=
			loadPlaylist(playlistFilename, maxAgeMillis);
		// The job counts as cancelled if the flag, the loader, or an expander left over from an
		// earlier expand job says so; it then reports CANCELLED_LOADING instead of a result.
		if (!cancelled
			&& (loader == null || !loader.isCancelled())
			&& (expander == null || !expander.isCancelled()))
		    {
		    if (playlist != null)
			{
			// Notify UI that playlist was loaded
			Intent broadcastIntent=new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before the broadcast goes out, so receivers that
			// call getCurrentPlaylist get the new one.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_NAME,
						 playlistFilename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						 playlist.id);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		    else
			{
			Intent broadcastIntent=new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_PLAYLIST_NAME,
						 playlistFilename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		    }
		else
		    {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(playlistFilename, null);
		    }
		}
	    else if (ACTION_EXPAND.equals(action))
		{
		// Expansion needs a current playlist from an earlier load or expand; without one the job
		// ends with ERROR_EXPANDING and an error that carries no id.
		setStatus(PlaylistStatus.EXPANDING);
		final Playlist currentPl=getCurrentPlaylist();
		String currentPlaylistId=null;
		if (currentPl != null)
		    currentPlaylistId=currentPl.id;
		else
		    {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		    return;
		    }

		Playlist playlist=null;
		boolean save=false;
		// Each extra names a string array resource holding one entry per track; a missing extra
		// gives 0.
		final int filenamesResId=
			intent.getIntExtra(EXTRA_FILES_ARRAY_RESID, 0);
		int titlesResId=
			intent.getIntExtra(EXTRA_TITLES_ARRAY_RESID, 0);
		final int descriptionsResId=
			intent.getIntExtra(EXTRA_DESCS_ARRAY_RESID, 0);
		final int trackTypesResId=
			intent.getIntExtra(EXTRA_TRACK_TYPES_ARRAY_RESID, 0);
		String filename=
			intent.getStringExtra(EXTRA_PLAYLIST_NAME);
		// The save-after-expanding flag is read only when the name is not the empty string;
		// otherwise save stays false.
		if (!"".equals(filename))
		    {
		    save=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false);
		    }

		// A cancel that arrived before this point stops the job here, before any expander is
		// built.
		if (cancelled)
		    {
		    playlist=null;
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, currentPl.id);
		    return;
		    }
		else
		    {
		    final Resources resources=this.getResources();
		    if (resources != null)
			{
			expander=
				new Playlist.PlaylistExpander(
					currentPl.id,
					currentPl.name);
			String[] trackFilenames,
				trackTitles,
				trackDescriptions,
				trackTypes;

			trackFilenames=
				resources
					.getStringArray(filenamesResId);

			trackTitles=
				resources
					.getStringArray(titlesResId);

			trackDescriptions=
				resources
					.getStringArray(
						descriptionsResId);

			trackTypes=
				resources
					.getStringArray(trackTypesResId);

			// Copy root of playlist to expanded playlist
			expander.folder=
				currentPl.folder;
			expander.type=
				currentPl.type;
			expander.owner=currentPl.owner;
			expander.language=currentPl.language;
			playlist=expander.expand(trackFilenames,
					trackTitles,
					trackDescriptions,
					trackTypes).build();
			}
		    }

		// Checked after build, so a cancel during expansion discards the result even when a
		// playlist was built.
		if (expander != null && expander.isCancelled()) //cancelled
		    {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, currentPlaylistId);
		    return;
		    }

		if (playlist != null)
		    {
		    // EXPANDED is set and broadcast before any save, so the status then moves on to SAVING
		    // and then SAVED or ERROR_SAVING inside savePlaylist.
		    setStatus(PlaylistStatus.EXPANDED);
		    AudioService.notifyPlaylistExpanded(playlist);
		    // Notify UI that playlist expanded
		    Intent broadcastIntent=new Intent();
		    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    setCurrentPlaylist(playlist);
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					     playlist.id);
		    localBroadcastManager.sendBroadcast(broadcastIntent);
		    if (save)
			{
			savePlaylist(playlist, filename);
			}
		    }
		else
		    {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, currentPlaylistId);
		    }
		}
	    else if (ACTION_SAVE.equals(action))
		{
		setStatus(PlaylistStatus.SAVING);
		// Saves whatever playlist is current; a null one yields ERROR_SAVING.
		final Playlist playlist=getCurrentPlaylist();
		final String playlistName=
			intent.getStringExtra(EXTRA_PLAYLIST_NAME);
		savePlaylist(playlist, playlistName);
		}
	    else if (ACTION_CANCEL.equals(action)) // handled directly
		{
		}
	    }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
	// Runs on the main thread before the intent is queued, so a cancel reaches the job running now
	// instead of waiting behind it in the serial queue; the intent is still passed on, and
	// onHandleIntent ignores it.
	if (intent != null
		&& ACTION_CANCEL.equals(intent.getAction()))
	    {
	    cancelled=true;
	    if (loader != null)
		loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    if (expander != null)
		expander.cancel();
	    stopSelf();
	    }
	return super.onStartCommand(intent, flags, startId);
	}

    }
