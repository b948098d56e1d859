/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by local broadcast. Every status change goes through setStatus, which also persists it
 * to SharedPreferences, so the static helpers can read progress without binding. The loaded or
 * expanded playlist lives in a static field; expand and save both work on that field, so a load or
 * setCurrentPlaylist must come before them. Cancel intents are caught in onStartCommand, which
 * flags the active loader and expander and stops the service.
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

public class Audio300443_PlaylistManager extends IntentService {

    public    static final String ACTION_PREFIX = "com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.";
    private   static final String EXTRA_PREFIX  = "com.weldalix.nadaderingmobillegends.PlaylistManager.";

    /**
     * SharedPreferences file and key under which setStatus stores the status enum's name.
     */
    private   static final String SP_NAME       = "com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager";
    private   static final String SP_STATUS     = "STATUS";

    private   static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private   static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private   static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private   static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private   static final String BCAST_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private   static final String BCAST_PLAYLIST_SAVED   = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private   static final String BCAST_PLAYLIST_EXPANDED= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private   static final String BCAST_PLAYLIST_NOT_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private   static final String BCAST_ERROR            = ACTION_PREFIX + "broadcast.ERROR";

    protected static final String EXTRA_FILENAME            = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private   static final String EXTRA_STATUS              = EXTRA_PREFIX + "extra.STATUS";
    private   static final String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private   static final String EXTRA_MAX_AGE             = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private   static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private   static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private   static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private   static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Used only when a load intent has no EXTRA_MAX_AGE extra.
     */
    private   static final long DEFAULT_PLAYLIST_MAXAGE = 86400000; // 24 hours

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus       status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader   store;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean              cancelled;

    private          LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives this service instance within the process.
     */
    private          static Playlist      currentPlaylist = null;

    public Audio300443_PlaylistManager() {
        super( Audio300443_PlaylistManager.class.getSimpleName() );
    }

    static Intent createLoadIntent(
        Context  context,
        String   fileName
    ) {
        Intent intent = new Intent( ACTION_LOAD,
                                    null,
                                    context,
                                    Audio300443_PlaylistManager.class
                                  );
        intent.putExtra( EXTRA_FILENAME, fileName );
        // A max age of 0 disables the staleness check in loadPlaylist, so loads started through
        // this intent accept a file of any age.
        intent.putExtra( EXTRA_MAX_AGE, 0L );
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds the file stale or finds no file; the
     * stored status records which of these happened. Only a fresh read returns a playlist, and it
     * is also sent to AudioService.
     */
    private Playlist loadPlaylist(
        String fileName,
        long   maxAgeMillis
    ) {
        Playlist playlist = null;

        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        store = new Playlist.PlaylistLoader();

        try {
            long nowMillis = System.currentTimeMillis();
            store.readFile( this, fileName );
            // A failed read is ERROR_LOADING; a cancelled one returns null for the caller to
            // report.
            if ( store.hasError() ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
            if ( ( store.isCancelled() ) || ( store.hasError() ) ) {
                return playlist;
            }

            // The age is measured against a time taken before the read, so a slow read does not
            // make the file look older.
            long ageMillis = nowMillis - store.savedAtMillis;

            // Example: with a 24 h limit (86400000 ms), a file saved 25 h ago has an age of
            // 90000000 ms and becomes STALE. A negative age, from a save time in the future, is
            // also stale unless the limit is 0 or less.
            if ( ( maxAgeMillis <= 0 ) ||
                 ( ( ageMillis >= 0 ) && ( ageMillis <= maxAgeMillis ) ) ) {
                playlist = store.readPlaylist( this );
                s = PlaylistStatus.FRESH;
                setStatus( s );
                AudioService.notifyPlaylistLoaded( playlist );
            } else {
                setStatus( PlaylistStatus.STALE );
            }
        } catch ( FileNotFoundException e ) {
            s = PlaylistStatus.NOT_FOUND;
            setStatus( s );
        } catch ( IOException e ) {
            e.printStackTrace();
            s = PlaylistStatus.ERROR_LOADING;
            setStatus( s );
        }

        return playlist;
    }

    static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences( SP_NAME, 0 );

        if ( ( sp != null ) &&
             sp.contains( SP_STATUS ) ) {
            // Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if
            // the stored text is not one of the enum's constant names.
            s = PlaylistStatus.valueOf( sp.getString( SP_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }

        return s;
    }

    static public String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist( Playlist p ) { currentPlaylist = p; }

    /**
     * A null or empty playlist or file name reports ERROR_SAVING without writing anything.
     */
    private void savePlaylist( Playlist playlist, String fileName ) {
        if ( ( playlist == null )                                    ||
             ( fileName == null )                                    ||
             ( "".equals( fileName ) ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( fileName, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );

        // Replaces store with a loader wrapping this playlist, so cancel and onDestroy act on the
        // save rather than an earlier load.
        store = new Playlist.PlaylistLoader( playlist );

        try {
            store.save( this, fileName );
            setStatus( PlaylistStatus.SAVED );

            // Notify interested party that save is complete.
            Intent intent = new Intent();
            intent.setAction( BCAST_PLAYLIST_SAVED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( EXTRA_FILENAME, fileName );
            broadcaster.sendBroadcast( intent );
            return;
        } catch ( IOException e ) {
            e.printStackTrace();
            // Fall through. An error has occured while saving.
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( fileName, null );

        return;
    }

    /**
     * commit writes synchronously, so another component calling readStatus sees the new value as
     * soon as this returns.
     */
    private void setStatus( PlaylistStatus s ) {
        status = s;

        SharedPreferences sp = getSharedPreferences( SP_NAME, 0 );

        if ( sp != null ) {
            SharedPreferences.Editor spe = sp.edit();

            if ( spe != null ) {
                spe.putString( SP_STATUS, status.name() );
                spe.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which failure or cancellation happened; the
     * file name and id are added only when not null.
     */
    private void broadcastError( String fileName, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( BCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( fileName != null ) {
            intent.putExtra( EXTRA_FILENAME, fileName );
        }
        if ( playlistId != null ) {
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcaster.sendBroadcast( intent );
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status, not the field, so they work from any component with
     * a Context.
     */
    static boolean isExpanding( ContextWrapper contextWrapper ) {
        boolean result = false;
        PlaylistStatus s;

        s = readStatus( contextWrapper );

        result = ( s == PlaylistStatus.EXPANDING );

        return result;
    }

    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ) {
        boolean result = false;
        PlaylistStatus s;

        s = readStatus( contextWrapper );

        result = ( s == PlaylistStatus.LOADING ) ||
                 ( s == PlaylistStatus.EXPANDING );

        return result;
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper ) {
        boolean result = false;
        PlaylistStatus s;

        s = readStatus( contextWrapper );

        result = ( s == PlaylistStatus.SAVING ) ||
                 ( s == PlaylistStatus.EXPANDING );

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled when the service is destroyed, but not while the status
        // is SAVING. Any running expander is cancelled in either case.
        if ( ( status != PlaylistStatus.SAVING ) &&
             ( store  != null ) ) {
            if ( store.isLoading() ||
                 store.isSaving() ) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ( expander != null ) {
            if ( expander.isStarted() ||
                 expander.isRunning() ) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService runs this on one worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );

                final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                final long   maxAgeMillis   = intent.getLongExtra( EXTRA_MAX_AGE, DEFAULT_PLAYLIST_MAXAGE );

                // A missing or empty file name fails at once with ERROR_LOADING.
                if ( ( fileName == null )  ||
                     ( "".equals( fileName ) ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                    return;
                }

                Playlist playlist = loadPlaylist(
                                        fileName,
                                        maxAgeMillis
                                    );

                // Cancellation is checked even when the load succeeded, and a cancelled load is
                // reported as an error broadcast, not as a loaded playlist.
                if ( ( cancelled ) ||
                     ( ( store != null ) && ( store.isCancelled() ) ) ||
                     ( ( expander != null ) && ( expander.isCancelled() ) ) ) {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( fileName, null );
                    return;
                }

                if ( playlist != null ) {
                    // Notify interested party that load is complete.
                    Intent i = new Intent();
                    i.setAction( BCAST_PLAYLIST_LOADED );
                    i.addCategory( Intent.CATEGORY_DEFAULT );
                    // The static playlist is replaced before the broadcast is sent, so receivers
                    // can fetch it through getCurrentPlaylist.
                    currentPlaylist =  playlist;
                    i.putExtra( EXTRA_FILENAME, fileName );
                    i.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                    broadcaster.sendBroadcast( i );
                } else {
                    // Notify interested party that load is complete.
                    Intent i = new Intent();
                    i.setAction( BCAST_PLAYLIST_NOT_LOADED );
                    i.addCategory( Intent.CATEGORY_DEFAULT );
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    i.putExtra( EXTRA_STATUS, status.name() );
                    i.putExtra( EXTRA_FILENAME, fileName );
                    broadcaster.sendBroadcast( i );
                }
            } else if ( ACTION_EXPAND.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );

                // Obtain processing parameters from intent.
                final Playlist   inPlaylist           = currentPlaylist;
                Playlist         outPlaylist          = null;

                if ( inPlaylist == null ) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }

                int              filesResId           = intent.getIntExtra(    EXTRA_FILES_RES_ID, 0 );
                int              titlesResId          = intent.getIntExtra(    EXTRA_TITLES_RES_ID, 0 );
                int              descriptionsResId    = intent.getIntExtra(    EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int              trackTypesResId      = intent.getIntExtra(    EXTRA_TRACK_TYPES_RES_ID, 0 );
                String           fileName             = intent.getStringExtra( EXTRA_FILENAME );
                // An empty file name turns off saving; a null name still takes the extra, and
                // savePlaylist then reports ERROR_SAVING.
                boolean          saveAfterExpanding   = ( "".equals( fileName ) ? false
                                                                     : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

                if ( cancelled ) {
                    outPlaylist = null;
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, inPlaylist.id );
                    return;
                } else {
                    Resources resources = getResources();

                    if ( resources != null ) {
                        // Kept in a field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander( inPlaylist.id, inPlaylist.name );

                        String[] files        = resources.getStringArray( filesResId );
                        String[] titles       = resources.getStringArray( titlesResId );
                        String[] descriptions = resources.getStringArray( descriptionsResId );
                        String[] trackTypes   = resources.getStringArray( trackTypesResId );

                        // Inherit some high level attributes of the input playlist:
                        // The expanded playlist keeps the input's owner, language, category
                        // and cover image.
                        expander.owner      = inPlaylist.owner;
                        expander.language   = inPlaylist.language;
                        expander.category   = inPlaylist.category;
                        expander.coverImage = inPlaylist.coverImage;

                        outPlaylist = expander.expand(
                            files,
                            titles,
                            descriptions,
                            trackTypes
                        ).build();
                    }
                }

                // A cancellation during expansion takes priority over any result it produced.
                if ( ( expander != null ) && ( expander.isCancelled() ) ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, inPlaylist.id );
                } else {
                    if ( outPlaylist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        AudioService.notifyPlaylistExpanded( outPlaylist );
                        // Notify interested party that expanding is complete.
                        Intent i = new Intent();
                        i.setAction( BCAST_PLAYLIST_EXPANDED );
                        i.addCategory( Intent.CATEGORY_DEFAULT );
                        // The expanded playlist replaces the input as the current one before the
                        // broadcast, and the save that may follow writes this expanded version.
                        currentPlaylist = outPlaylist;
                        i.putExtra( EXTRA_PLAYLIST_ID, outPlaylist.id );
                        broadcaster.sendBroadcast( i );
                        if ( saveAfterExpanding ) {
                            savePlaylist( outPlaylist, fileName );
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, inPlaylist.id );
                    }
                }
            } else if ( ACTION_SAVE.equals( action ) ) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when its arguments are invalid.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            } else if ( ACTION_CANCEL.equals( action ) ) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind queued work. The intent is still passed to super, so it later
        // reaches onHandleIntent, which ignores it.
        if ( ( intent != null )                          &&
             ( ACTION_CANCEL.equals( intent.getAction() ) ) ) {
            cancelled = true;

            if ( store != null ) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if ( expander != null ) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand( intent, flags, startId );
    }
}
