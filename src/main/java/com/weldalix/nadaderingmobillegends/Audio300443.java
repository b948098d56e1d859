/*
 * Runs a screen that lists one fixed playlist's tracks under music controls, and drives playback
 * through a bound AudioService whose local broadcasts update the title, the seek bar and the play
 * and pause buttons. The playlist is built straight from resource arrays, or, when it is
 * expandable, it is loaded, expanded and saved by Audio300443_PlaylistManager. That manager passes
 * Playlist objects through its static setCurrentPlaylist and getCurrentPlaylist and reports each
 * result by broadcast. Shuffle and repeat modes live in shared preferences and are copied onto
 * both the local and the service playlists. Context menu items set sounds through permission
 * steps, share a track, manage cached downloads or open a track info dialog filled by background
 * loaders.
 */
package com.weldalix.nadaderingmobillegends;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 *
 *  Audio list activity with music controls.
 *
 */
public class Audio300443 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

    ///////////////////////////////////////////////////////////////////////////
    //  Constants
    ///////////////////////////////////////////////////////////////////////////

    // Constants - requests
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Constants - permissions
    private static final int PERMISSION_SET_RINGTONE_FOR_RINGTONE = 1;
    /**
     * Together with the constant above, these values do two jobs. They name the sound kind, and
     * they are also used as the request code for requestPermissions, so onRequestPermissionsResult
     * can tell from requestCode alone whether to set a ringtone, a notification sound or an alarm.
     * The context menu uses the same numbers, 1 to 3, as group ids.
     */
    private static final int PERMISSION_SET_RINGTONE_FOR_NOTIFICATIONS = 2;
    private static final int PERMISSION_SET_RINGTONE_FOR_ALARMS = 3;

    // Constants - saved instance bundle
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * These are Bundle keys written in onSaveInstanceState and read back in onCreate. The Bundle
     * stores the string values, not the constant names, so changing a value drops that piece of
     * state on the next restore after an update.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_REFRESH_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_ADD_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_EXPANDABLE = "PlaylistIsExpandable";

    // Constants - dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids are passed to showDialog and removeDialog. onCreateDialog builds each dialog once
     * per id, and onPrepareDialog refills it every time it is shown.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Constants - other
    private static final String PLAYLIST_FILENAME = "Audio300443_playlist.json";
    /**
     * PLAYLIST_FILENAME is sent with every load, save and expand request to the playlist manager.
     * CACHE_FILENAME is merged into the cache service when that connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio300443_cache.dat";


    ///////////////////////////////////////////////////////////////////////////
    //  Variables
    ///////////////////////////////////////////////////////////////////////////

    // Variables - Preferences
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sharedFlag = true;

    // Variables - control settings
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which sound and share items onItemContextMenu adds and whether
     * onContextItemSelected acts on them. All four start true and nothing in this class assigns
     * them again.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;

    // Variables - playlist
    private Playlist playlist;
    private AudioCacheApi playlistHolder;

    // Variables - settings
    private int displayRotation = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors. That runs at the end of onCreate with -1
     * and again from onToolbarSwatchReady. secondaryColor is reassigned on every call;
     * primaryColor changes only when a color is passed or when the toolbar theme attribute
     * resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Variables - binders and receivers
    private boolean serviceBound = false;
    /**
     * serviceBinding is true from the moment a bind is requested until onStop unbinds.
     * serviceBound becomes true only in onServiceConnected and goes false on disconnect or unbind.
     * onStart tests both flags so it never issues a second bind.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    /**
     * This manager is obtained in onCreate before onStart registers the three receivers with it.
     * Broadcasts sent through it stay inside the app and are delivered on the main thread.
     */
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // Variables - autoplay
    private int autoPlayTrack = -1;
    /**
     * These two fields carry one sound request across the permission dialogs, the system settings
     * screen and onRequestPermissionsResult. A value of -1 in either field means no request is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrack = -1;
    /**
     * onCreate sets this false, and it is consumed by onServiceConnected or
     * refreshPlaylistAdapter, whichever runs with both a playlist and a service. When set, it
     * starts the first track if autoPlayTrack is not set.
     */
    private boolean pendingAutoPlay;

    // Variables - recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Variables - current track title
    private TextView titleView;
    /**
     * The blink toggles the visibility of currentTimeView. This flag holds the visibility that the
     * next blink step will apply.
     */
    private boolean titleBlinkVisible = false;
    /**
     * The Handler is bound to the thread that constructs the activity, which is the main thread.
     * showTrackInfo and the asset and missing-item error paths post to it so that dialog work from
     * loader callbacks runs on the UI thread.
     */
    private final Handler handler = new Handler();

    // Variables - current time and seek bar
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Variables - music controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Variables - track info and metadata
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * gettingTrackItem is the track whose info is being fetched. It is non-null from the context
     * menu click until showTrackInfo or a cancel clears it, and while non-null it is saved in the
     * Bundle so a restore knows a fetch was in progress.
     */
    AudioItem gettingTrackItem;
    /**
     * This holds the running info loader so that the progress dialog's cancel and onDestroy can
     * stop it. showTrackInfo clears it once a result arrives.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * This holds the stream address whose metadata fetch last failed, set in
     * OnlineInfoCallback.networkError and compared by hasNewHtml. It is volatile so a write on one
     * thread is seen by reads on another, and it is kept across restores.
     */
    volatile String lastBadHtml;
    /**
     * This is the vertical scroll of the track info description. It is read from the live view in
     * onSaveInstanceState, set to 0 for each new result, and applied when the dialog is prepared.
     */
    int trackInfoScrollY;

    // Variables - other
    int appNameId = -1;
    private boolean retainedInstance;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records that refresh progress was asked for before the options menu
     * existed; onCreateOptionsMenu applies it. needRefreshAction decides whether the refresh item
     * stays in the menu. playlistExpandable selects the manager-driven load path. All three are
     * saved in the Bundle.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * This is cancelled and dropped in onStop. The task reads activity fields from its background
     * thread.
     */
    private CacheSyncTask trackInfoTask;
    /**
     * This mirrors the text last put in the title view, even when the view is missing. Receivers
     * compare it against the no_track string to decide whether a real title is showing, and it is
     * saved so the title survives a restore.
     */
    private String statusText;
    private int swatchColor;
    private View trackInfoView;
    boolean showingTrackInfo;


    ///////////////////////////////////////////////////////////////////////////
    //  Helper methods
    ///////////////////////////////////////////////////////////////////////////

    // Set the track at the given position as ringtone, notification or alarm sound.
    private void setRingtone(int position, int type)
    {
        // The checks run in this order: external storage mounted, playlist present, valid index,
        // not a live stream, and telephony present when the type is a ringtone. Each failure shows
        // a long toast and returns. type must be one of the three RingtoneManager constants,
        // because getRingtoneTypeName throws for any other value. The actual work happens in
        // SetRingtoneService, whose result comes back as a broadcast.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An index that isValidIndex rejects leaves item null, so the code falls through
                // to the could-not-get-item toast rather than reading the playlist.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                // If item found, create intent to set ringtone to that file.
                if (item != null)
                {
                    // Don't allow live streams to be set as ringtones or notifications.
                    if (item.source.isLiveStream())
                    {
                        // A stream has no finite file to copy, so the refusal names the sound kind
                        // the user picked, for example the notification sound string for
                        // TYPE_NOTIFICATION.
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Don't allow ringtones to be set on devices without telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // hasTelephony returns true when no TelephonyManager is available. Only
                        // devices that report PHONE_TYPE_NONE reach this refusal, and they can
                        // still set notification and alarm sounds.
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the IntentService
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // This putExtra overload needs AudioItem to be Parcelable or Serializable. The
                    // playlist folder is sent as well, because asset tracks are stored under it,
                    // as the asset path built in onPrepareDialog shows.
                    intent.putExtra("com.weldalix.nadaderingmobillegends.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.weldalix.nadaderingmobillegends.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.weldalix.nadaderingmobillegends.SetRingtoneService.RINGTONE_TYPE", type);
                    // The service runs after this method returns. The outcome arrives as a
                    // RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver, so no success toast
                    // is shown here.
                    startService(intent);
                    return;
                }

                String msg = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }

            String msg = getString(R.string.error_no_playlist);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }


    // Check permission to write external storage, then set the ringtone.
    private void saveRingtoneWithPermission(int ringtoneType, int position)
    {
        // Save the requested ringtone type and track, so we can use this information
        // when checking permissions
        pendingRingtoneType = ringtoneType;
        // The request is stored before any dialog appears, because the dialog listener and
        // onRequestPermissionsResult run later and read these fields instead of the parameters.
        pendingTrack = position;

        // See if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // We don't have permission. See if we should show a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Message explaining what we are doing
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog appears only when the platform says a rationale is due,
                // typically after an earlier denial. OK goes on to the system request; every other
                // way out clears the pending request.
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // The request code is the ringtone kind, 1 to 3, so
                            // onRequestPermissionsResult can pick the matching RingtoneManager
                            // type for pendingTrack.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Request permission
                                ActivityCompat.requestPermissions(Audio300443.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRingtoneType = -1;
                                pendingTrack = -1;
                                break;
                            }
                            // showConfirmDialog wires only the positive and negative buttons. This
                            // branch guards any other button id and still clears the pending
                            // request.
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    // Dismissing with back or by touching outside does not call onClick, so this
                    // listener must clear the pending values as well.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrack = -1;
                    }
                });
            }
            else
            {
                // No explanation needed; request permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Permission already granted. Set the ringtone and zero out pending values
            switch (ringtoneType)
            {
                // This maps each request constant to its RingtoneManager type. For example,
                // PERMISSION_SET_RINGTONE_FOR_NOTIFICATIONS (2) becomes TYPE_NOTIFICATION. Any
                // other value sets nothing but still clears the pending fields below.
                case PERMISSION_SET_RINGTONE_FOR_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_RINGTONE_FOR_NOTIFICATIONS:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_RINGTONE_FOR_ALARMS:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending fields are cleared after the synchronous start so that a later
            // permission result cannot repeat this request.
            pendingRingtoneType = -1;
            pendingTrack = -1;
        }
    }


    // Ask the user to allow writing system settings, then open the settings screen.
    private void requestWriteSettingsPermission(int ringtoneType, int position)
    {
        // The request is kept for onActivityResult. When the user returns from the settings screen
        // and writing is allowed, it goes on to saveRingtoneWithPermission with these same two
        // values.
        pendingRingtoneType = ringtoneType;
        pendingTrack = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // ACTION_MANAGE_WRITE_SETTINGS opens the per-app toggle for the package
                        // named in the data URI. The screen's result code carries no decision, so
                        // onActivityResult checks canWriteSettings again instead.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.weldalix.nadaderingmobillegends"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRingtoneType = -1;
                        pendingTrack = -1;
                        break;
                    }
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrack = -1;
            }
        });
    }


    // Load the playlist file using the playlist manager service.
    private void loadPlaylist(long millisecondsValid)
    {
        // This asks the playlist manager service to load PLAYLIST_FILENAME, accepting a saved copy
        // no older than millisecondsValid. The answer arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and the not-loaded case falls back to expandPlaylist.
        Intent intent = new Intent("com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.action.LOAD",
            null, this, Audio300443_PlaylistManager.class);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
            millisecondsValid);
        startService(intent);
    }


    /**
     * Returns true for a non-null address that differs from lastBadHtml, the last address whose
     * metadata fetch failed. onPrepareDialog uses it to skip refetching that address. For example,
     * after networkError records a stream address, the same address returns false and the dialog
     * opens with no stream metadata.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }


    // Return whether the cache file with the given name exists.
    private boolean cacheFileExists(String fileName)
    {
        // Returns false while no cache service is connected or for a null or empty name. Otherwise
        // it checks the disk at the path the service builds for that name. CacheSyncTask calls
        // this from its background thread.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
            new File(cacheService.getCacheFilePath(fileName)).exists();
    }


    // Show track info returned from an async task and set up the dialog.
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // Free memory and references that we no longer need
        trackInfoLoader = null;
        // Loader callbacks call this method. The references are cleared first so that a later
        // cancel in the progress dialog or in onDestroy finds no finished loader to stop.
        gettingTrackItem = null;

        // Show the info
        if (handler != null)
        {
            // The callback may arrive off the main thread, so all field and dialog updates are
            // posted to the main-thread handler.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog both dismisses the progress dialog and drops the cached
                    // instance, so the next request for this id builds a fresh one through
                    // onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Build track title
                    if (metadata != null && metadata != ShoutcastMetadata.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // This branch runs for real stream metadata. The file callbacks pass null
                        // and land in the else branch below.
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            // The title gets the stream title on its own block after a blank line,
                            // using the platform line separator. For example, item "Radio One"
                            // with stream title "Song X" becomes "Radio One", an empty line, then
                            // "Song X".
                            trackTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        }
                        else
                        {
                            // No stream title, just show item title
                            trackTitle = item.title;
                        }

                        // Build shoutcast info string
                        StringBuilder sb = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online. The lines
                        // for listeners, peak, max and bitrate follow, each after one separator,
                        // and each is built from its own format string.
                        sb.append((metadata.status == 0) ?
                            getString(R.string.metadata_status_offline) :
                            getString(R.string.metadata_status_online));
                        sb.append(newLine)
                            .append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners))
                            .append(newLine).append(getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners))
                            .append(newLine).append(getString(R.string.metadata_max_listeners,
                                metadata.maxListeners))
                            .append(newLine).append(getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                        trackShoutcast = sb.toString();
                    }
                    else
                    {
                        // Not shoutcast. Show the title, and clear shoutcast info
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Track info - clear info we don't get from this call
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // Set scroll position to top
                    trackInfoScrollY = 0;

                    // This must be set before showDialog, because onPrepareDialog fills the views
                    // only when the flag is true. The dialog's OK and cancel listeners set it
                    // false again.
                    showingTrackInfo = true;

                    // The first call builds the dialog in onCreateDialog. Every call then runs
                    // onPrepareDialog, which copies the fields set above into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }


    // Set playlist mode
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastOnChange)
    {
        // Set local playlist mode
        if (playlist != null)
        {
            // The local playlist takes the mode first and is reshuffled whenever SHUFFLE is
            // chosen, even if it was already shuffled.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set service playlist mode
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's list is reshuffled only when hasSameTracks says it differs from the local
        // one, or when there is no local list. After onServiceConnected adopts the service copy,
        // both fields can point at one object, and a second shuffle there would reorder it twice.
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ?
                    !svcPlaylist.hasSameTracks(playlist) :
                    true))
            {
                svcPlaylist.shuffle();
            }
        }

        // Update shuffle mode indicator
        updateShuffleIndicator(shuffleMode);

        // Save preference. Fails silently if null values.
        SharedPreferences prefs = getPrefs();
        // The mode is stored by enum name under PLAYLIST_MODE. getShuffleMode reads it back with
        // valueOf, which throws for any name that no longer matches a ShuffleMode constant.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes to disk before returning. Its boolean result is not checked.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Optional toast
        if (toastOnChange != null && toastOnChange.length() > 0)
        {
            // The toast is optional: menu selections pass null and change the mode silently, while
            // the on-screen indicator passes a message.
            showToast(toastOnChange);
        }
    }


    // Update shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // The indicator is looked up on each call. A layout without it makes this method do
        // nothing.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int colorID;
            // SHUFFLE keeps whatever icon is set and tints it with primaryColor. SEQUENTIAL resets
            // the shuffle icon and tints it with secondaryColor. So on and off differ only by
            // tint, and the tint for the two named modes is applied once after the switch.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorID = secondaryColor;
                    break;

                case SHUFFLE:
                    colorID = primaryColor;
                    break;

                // This branch applies its own icon and tint, then returns, so the shared
                // setColorFilter after the switch does not run.
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorID, PorterDuff.Mode.SRC_IN);
        }
    }


    // Set repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastOnChange)
    {
        // Set service repeat mode
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // Set playlist repeat mode
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update repeat mode indicator
        updateRepeatIndicator(repeatMode);

        // Save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Optional toast
        if (toastOnChange != null && toastOnChange.length() > 0)
        {
            showToast(toastOnChange);
        }
    }


    // Update repeat mode indicator button
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // The repeat indicator is looked up on each call, like the shuffle one, and a missing view
        // is skipped.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int colorID;
            // OFF shows the repeat icon in secondaryColor. ONE_TRACK shows the repeat-one icon in
            // primaryColor. ALL_TRACKS shows the repeat icon in primaryColor, because the
            // setColorFilter after the switch runs last. OFF and ALL_TRACKS therefore differ only
            // by tint.
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorID = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorID = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorID = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorID, PorterDuff.Mode.SRC_IN);
        }
    }


    // Show confirmation dialog with OK and Cancel buttons. The onClick() listener
    // should switch on keys BUTTON_POSITIVE and BUTTON_NEGATIVE
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        // One listener serves both buttons, so callers switch on the button id. Cancelling by back
        // or an outside touch triggers neither button, which is why a separate cancel listener is
        // required.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }


    // Update play/pause buttons
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show the pause button only if this playlist is playing.
        boolean buttonsShowPlaying = false;
        // Pause shows only when the service reports playing and its playlist is this screen's.
        // Playback of another screen's list shows Play here, and the two buttons are always
        // opposite in visibility.
        if (isPlaying && isPlayingThisPlaylist())
        {
            buttonsShowPlaying = true;
        }

        // Hide or show play button
        if (playButton == null)
        {
            // The buttons are looked up lazily and cached. If the controls layout lacks one, it
            // stays null and is skipped on every call.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (buttonsShowPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Hide or show pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (buttonsShowPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // Set the current track title text.
    private void setTrackTitle(String newTitle)
    {
        // statusText is updated even when no title view exists, so the text is saved on restore
        // and compared by the receivers either way.
        statusText = newTitle;

        // onStop and playTrack clear titleView, which forces a fresh lookup here after the views
        // may have changed.
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(newTitle);
        }
    }


    // Reuse a single toast to avoid toast stacking when user is tapping repeatedly.
    private void showToast(String msg)
    {
        // Null and empty messages are ignored.
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                // The toast is created once with empty text and then has its text replaced on each
                // call. Rapid taps on the shuffle or repeat indicator therefore update one visible
                // toast instead of queueing many.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    // Set button and seek bar controls.
    private void refreshControls()
    {
        // Find seek bar. Fail silently if not found.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up on every call because onStop drops the reference. Without a
        // seek bar nothing below runs, including the play and pause update.
        if (seekBar != null)
        {
            // Disable seek bar if no service or this playlist is not the one being played
            if (audioService == null || !isPlayingThisPlaylist())
            {
                // When no service is bound or the service plays another playlist, the controls
                // show an idle state: a disabled bar at zero, Play visible, 0:00 times and the
                // no-track title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // Update visible list item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // recyclerView is set in onCreate. Notifying the adapter redraws every visible row
                // against the idle state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The bar's maximum is the service duration, so progress values and positions share
            // one unit, and TimeFormatter turns them into labels.
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the current one only when nothing meaningful is
                // shown: no view, no text, or the no-track placeholder. A stream title or error
                // message set by a broadcast is kept.
                if (this.titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Load current position and progress indicator.
                String timeCurrent;
                int currentPos = audioService.getCurrentPosition();
                // A position of -1 means the service has no position yet, so the bar and label
                // show the start.
                if (currentPos != -1)
                {
                    seekBar.setProgress(currentPos);
                    timeCurrent = TimeFormatter.format(currentPos);
                }
                else
                {
                    seekBar.setProgress(0);
                    timeCurrent = "0:00";
                }
                setCurrentTimeText(timeCurrent);

                // Set total time.
                String timeTotal;
                int totalTime = audioService.getDuration();
                // The total time uses the same rule: -1 shows 0:00.
                if (totalTime != -1)
                {
                    timeTotal = TimeFormatter.format(totalTime);
                }
                else
                {
                    timeTotal = "0:00";
                }
                setTotalTimeText(timeTotal);

                // If we're playing, start updating the progress indicator
                if (audioService.isPlaying())
                {
                    // This starts a chain in progressUpdater that reposts itself each second while
                    // the service reports playing, and stops once it does not.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                // No selected track
                seekBar.setProgress(0);
            }

            // Set up seek bar change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int pos, boolean fromUser)
                {
                    // Only drags by the user seek. When the service is on another playlist, the
                    // drag moves only the label and playback stays where it is.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(pos);
                        }
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
            });

            // Update play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    // Save playlist to a file using an IntentService.
    private void savePlaylist()
    {
        // Sends SAVE for PLAYLIST_FILENAME. The manager replies with PLAYLIST_SAVED, which the
        // receiver accepts without action, or with ERROR carrying ERROR_SAVING.
        Intent intent = new Intent("com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.action.SAVE",
            null, this, Audio300443_PlaylistManager.class);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist is handed to the manager statically, not through the intent.
        Audio300443_PlaylistManager.setCurrentPlaylist(playlist);

        // The static hand-off just above has to happen before the service starts, because the
        // manager reads the playlist from there and not from the intent.
        startService(intent);
    }


    // Stop title blink and show the current time.
    void stopTitleBlink()
    {
        // Both references are needed. The time view is forced visible because the blink may have
        // stopped while it was hidden.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    // Update current time text view
    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily. Unlike titleView and seekBar, this reference is not
        // cleared in onStop.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }


    // Update total time text view
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }


    // Apply theme colors. A color of -1 means derive the color from the toolbar theme.
    private void applyThemeColors(int color)
    {
        // Set the main color, attempting to derive a color if still unset.
        if (color == -1)
        {
            // With -1, the color comes from the toolbar theme's primary color. If the theme
            // attribute does not resolve, primaryColor keeps its earlier value, which is the
            // initial field value or a previous result.
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, theme));
            }
        }
        else
        {
            primaryColor = color;
        }
        // The secondary color starts equal to the primary one, so it has a value even without a
        // toolbar theme, and is then derived from the theme when one resolves.
        secondaryColor = primaryColor;

        // Derive the secondary color from the toolbar theme
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // getSecondaryColor receives the primary color, so any change to primaryColor above also
        // shifts the shuffle and repeat tints.
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, theme), primaryColor);
        }

        // Text view, play and pause buttons use primary color
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // The local variables here shadow the playButton field and do not assign it. Each tint is
        // skipped when its view is absent from the layout.
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.pause);
        if (stopButton != null)
        {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        // Previous and next track buttons use primary color
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }


        // Shuffle and repeat indicator buttons use secondary color
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time TextView
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }


    // Hand the loaded playlist to the service, keeping the current track if it is the same playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Nothing happens without both a service and a list. When the service has no playlist, the
        // loaded list is handed over directly. Otherwise the loaded list is taken only if it is
        // the same playlist, and it first inherits the service's current track and playback state
        // so playback does not jump.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                // checkState is a static call on Playlist made before the comparisons that follow.
                Playlist.checkState();
                // Callers assign the loaded list to playlist first, so this compares the service's
                // list with the loaded one. A match skips the index search and keeps the loaded
                // list's own index.
                if (!svcPlaylist.matches(playlist))
                {
                    // When the service plays a different playlist, the method returns here,
                    // leaving that playlist in the service untouched.
                    if (!svcPlaylist.isSamePlaylist(loadedPlaylist))
                    {
                        return;
                    }

                    // Find the track the service is on within the loaded playlist
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service
                    // reports as current. Otherwise the item is searched in the loaded list, first
                    // as an item and then by URI. For example, with index -1 and the current item
                    // at loaded position 5, indexOf yields 5.
                    if (index == -1 ||
                        !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // When no match is found, index stays -1 and the loaded list keeps its own
                    // current index.
                    if (loadedPlaylist.isValidIndex(index))
                    {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state so list rows and the controls
                // reflect the real state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // startOffset is reset on every hand-off, so the next play starts from the beginning.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startOffset = 0;
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //  Service connection
    ///////////////////////////////////////////////////////////////////////////

    // Handle audio service connections using ServiceBinder
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // This runs on the main thread once bindService connects. It refreshes the controls,
        // restarts the blink if playback is paused, reconciles the local and service playlists,
        // then starts any requested autoplay and redraws both mode indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Update service reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // The code below tests audioService for null rather than assuming the reference from
            // the binder resolved.
            serviceBound = true;

            // Refresh controls.
            refreshControls();

            // If we're paused, restart title blink
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() ==
                    AudioService.PlaybackState.Paused)
            {
                // A new activity gets no Paused broadcast for a state set earlier, so the blink is
                // started from the service state here.
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            // Synchronize local and service playlists.
            if (playlist != null && audioService != null)
            {
                // If the service has no playlist, give it ours. If it has the same playlist,
                // use the service's copy.
                Playlist svcPlaylist = audioService.getPlaylist();
                // The three cases are: a service with no tracks gets this list; a service holding
                // the same playlist becomes the source, so the local field and the adapter adopt
                // its copy with the live index and state; a service on another playlist is left
                // alone.
                if (svcPlaylist == null || svcPlaylist.getCount() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    boolean samePlaylist = playlist.isSamePlaylist(svcPlaylist);
                    if (samePlaylist)
                    {
                        playlist = svcPlaylist;

                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // If we have an autoplay track, start with that. Otherwise, if autoplay is
                // pending, start playing the first track.
                if (autoPlayTrack >= 0)
                {
                    // An explicit track from the launch intent wins over pendingAutoPlay. Both are
                    // cleared, so refreshPlaylistAdapter, if it runs later, does not play again.
                    // Here the track plays whatever the service was doing.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Update shuffle and repeat indicators.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioService and serviceBinding are kept, so onStart does not bind again and onStop
            // still unbinds.
            serviceBound = false;
        }
    };


    // Audio cache service connection; not bound by this activity.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // This merges CACHE_FILENAME into the service's current cache file. setCurrentFile is
            // called first, so the merge lands in the file named there.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // playlistHolder is dropped with the connection, because it depends on the cache
            // service.
            playlistHolder = null;
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    //  Blinker objects and Runnable
    ///////////////////////////////////////////////////////////////////////////

    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        // Each run flips currentTimeView between visible and invisible; the Blinker controls the
        // timing. It is started while playback is paused, and stopTitleBlink stops it and leaves
        // the view visible.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });


    /**
     * This polls the service once per second while playing and moves the bar and the time label.
     * The chain ends when the service stops playing, when no service is bound, or when onStop
     * clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 is passed to setProgress, which ProgressBar clamps to its
                    // minimum of 0, and the label shows 0:00.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // Update the progress indicator once per second while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////
    //  Broadcast receivers
    ///////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Registered with the local broadcast manager from onStart to onStop, so it runs on the main
     * thread only while the screen is started. Every broadcast is dropped while the service plays
     * another screen's playlist, so that playback never touches these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If our playlist isn't the one being serviced, don't pay attention.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.weldalix.nadaderingmobillegends.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant. valueOf throws for null or
                // for any other text.
                String stateString = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.STATE");
                intent.getIntExtra("com.weldalix.nadaderingmobillegends.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the new title, shows Pause, stops any blink and resets
                    // progress, because the new track has not started yet.
                    case Preparing:
                    {
                        // Load current track title
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Hide Play button, show Pause button
                        updatePlayPauseButtons(true);

                        // Stop title blinker
                        stopTitleBlink();

                        // Set progress bar to zero
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Show 0:00 time progress
                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Stopped resets the bar and time and shows Play. The seek bar is looked up
                    // again here because onStop may have cleared it.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // Set progress bar to zero
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Show 0:00 time progress.
                        setCurrentTimeText("0:00");

                        // Show Play button, hide Pause button
                        updatePlayPauseButtons(false);

                        // Stop title blinker
                        stopTitleBlink();

                        // Clear the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // A real title is blanked, but the no-track placeholder stays. For
                            // example, "Song A" becomes empty, while the placeholder text is
                            // unchanged.
                            String text = "";
                            setTrackTitle(text);
                        }

                        break;
                    }

                    // refreshControls reads the duration and position and starts the progress
                    // chain. The button and blink calls that follow repeat its effect explicitly.
                    case Playing:
                    {
                        // Refresh controls
                        refreshControls();

                        // Hide Play button, show Pause button
                        updatePlayPauseButtons(true);

                        // Stop title blinker
                        stopTitleBlink();

                        break;
                    }

                    // Paused shows Play and blinks the time label until playback resumes or stops.
                    case Paused:
                    {
                        // Show Play button, hide Pause button
                        updatePlayPauseButtons(false);

                        // Start title blinker
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }

                        break;
                    }
                }

                // Update visible list item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the visible rows so their playing marks follow the
                // service.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.weldalix.nadaderingmobillegends.broadcast.POSITION_CHANGED".equals(action))
            {
                // SEEK_POSITION defaults to 0 when absent, and the label is formatted from the
                // same value.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.weldalix.nadaderingmobillegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.weldalix.nadaderingmobillegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track placeholder. Non-empty text is
                // blanked while the service is stopped and a real title is shown. For example,
                // stopped with "Song A" showing and "Song B" arriving gives an empty title, but
                // with the placeholder showing, "Song B" appears.
                if (text != null && text.length() != 0)
                {
                    // If stopped and a specific title is shown, clear the title text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.weldalix.nadaderingmobillegends.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.weldalix.nadaderingmobillegends.broadcast.ERROR".equals(action))
            {
                // Show error message
                String errorMsg = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.ERROR_MESSAGE");
                // The error text replaces the title and is not shown as a toast. A missing message
                // is ignored.
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }


    // Set ringtone results
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String type = intent.getAction();

            if (!"com.weldalix.nadaderingmobillegends.SetRingtoneService.RINGTONE_SET".equals(type))
            {
                "com.weldalix.nadaderingmobillegends.SetRingtoneService.ERROR".equals(type);
            }
        }
    }


    /**
     * Reacts to the playlist manager's five broadcasts: loaded, not loaded, expanded, saved and
     * error. The loaded and expanded cases take the manager's static current playlist, apply the
     * preference modes, sync the service and refresh the list.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String type = intent.getAction();

            // Load completed. Refresh list.
            if ("com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(type))
            {
                // Give the service the new playlist only if it has none or the same playlist.
                boolean syncPlaylist = true;
                // Because && binds tighter than ||, sync is refused when there is no service, or
                // when the service holds a playlist that is not the same as the current local one.
                // The check runs before playlist is replaced by the loaded copy.
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    syncPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over statically, so this reads the list it last
                // set.
                Playlist loadedPlaylist = Audio300443_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Preference modes overwrite whatever modes the loaded file carried, so the
                    // user's last choice wins.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the list to the service when it is the
                    // same playlist. The syncPlaylist step further down covers the case of a
                    // service that had no playlist.
                    syncServicePlaylist(playlist);

                    // Refresh list
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list, now carrying the preference modes, is written back
                    // through the manager. That also sets the manager's static list to this object
                    // again.
                    savePlaylist();

                    // audioService is non-null here, because syncPlaylist is false whenever the
                    // service was missing.
                    if (syncPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    // Controls are refreshed after the list is replaced, so isPlayingThisPlaylist
                    // compares against the new object.
                    refreshControls();

                    // Start blinker
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // If no playlist, try to expand one.
            else if ("com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(type))
            {
                // With no saved file, or one too old for the max age, the list is rebuilt from the
                // resource arrays. That path reports back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            // Expanded playlist.
            else if ("com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(type))
            {
                // This mirrors the loaded case, but it does not save, because the EXPAND request
                // already asked for a save after expanding, and it does not refresh the controls
                // or the blink.
                boolean syncPlaylist = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    syncPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio300443_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh list
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // Expansion is over, so the refresh progress shown by expandPlaylist is collapsed
                // whether or not a list arrived.
                hideRefreshItem();
                return;
            }

            // Output file saved, nothing to do.
            else if ("com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(type))
            {
            }

            // Error loading, saving or expanding
            else if ("com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.broadcast.ERROR".equals(type))
            {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only an
                // expanding error ends the refresh progress; load and save errors are ignored.
                String statusString =
                    intent.getStringExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * A background pass over the playlist that reconciles each track's cache record with the files
     * on disk and with the player's state, returning whether any record changed. The activity
     * field must be assigned before execute, because doInBackground reads it at once.
     * onPostExecute runs on the main thread and redraws the list only when something changed.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Audio300443 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // With no playlist or no connected cache service, the task does nothing and reports no
            // change.
            boolean modified = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist == null || activity.cacheService == null)
            {
                return modified;
            }

            // cleanupEnabled holds the auto-download setting. Below, it decides whether queued
            // remote tracks get a download request.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean cleanupEnabled = CacheSettings.isAutoDownloadEnabled();

            // With a service, the pass also corrects playing states. Without one, the else branch
            // only reconciles the downloaded flags.
            if (activity.audioService != null)
            {
                // Get selected item if this is the current playlist.
                boolean currentPlaylistFlag = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // The selected item comes from the service only when it plays this playlist.
                // Otherwise the empty item is the comparison target for positionFlag.
                AudioItem selectedItem = (currentPlaylistFlag) ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();

                currentPlaylist = activity.playlist;
                int totalItems = currentPlaylist.getCount();
                // The loop checks isCancelled on each step, so the cancel in onStop ends it
                // between tracks.
                for (int i = 0; i < totalItems && !isCancelled(); i++)
                {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }

                    String uriString = item.uri;
                    // positionFlag marks the track the service currently plays. It is used both to
                    // keep that track's PLAYING or STREAMING state and to set its live state
                    // below.
                    boolean positionFlag = item.isSame(selectedItem);

                    if (activity.cacheService.hasItem(uriString))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(uriString);
                        // A record flagged downloaded keeps the flag only if caching is on and its
                        // file still exists. Otherwise the flag is cleared and the pass counts as
                        // modified.
                        if (cacheItem.downloaded)
                        {
                            // Clear downloaded flag if the cache file is gone or caching is off
                            if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                            {
                                // Track is downloaded and cache is enabled
                            }
                            else
                            {
                                activity.cacheService.setDownloaded(uriString, false);
                                modified = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // A record in DOWNLOADED state without the flag gets the flag when the
                            // file is there, or falls back to NONE. Either way the pass counts as
                            // modified.
                            if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                            {
                                activity.cacheService.setDownloaded(uriString, true);
                            }
                            else
                            {
                                activity.cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }

                        // The state is taken from the record fetched above.
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued remote tracks are requested for download only with auto-download
                        // on. Live streams are skipped because they have no file to fetch.
                        if (cleanupEnabled && state == CacheItem.CacheState.QUEUED)
                        {
                            // Start the download of queued remote tracks
                            if (item.isRemote() && !item.source.isLiveStream())
                            {
                                activity.cacheService.requestDownload(item.uri);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING ||
                            state == CacheItem.CacheState.STREAMING)
                        {
                            // If we're not currently playing it, it's not playing.
                            if (!currentPlaylistFlag || !positionFlag)
                            {
                                // A PLAYING or STREAMING mark on any track other than the
                                // service's current one on this playlist is stale, so it is set to
                                // STOPPED.
                                activity.cacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }

                    // The current track gets its live state from the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused. In any other service state its record is
                    // left as is.
                    if (currentPlaylistFlag && positionFlag)
                    {
                        CacheItem.CacheState state;
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                state = CacheItem.CacheState.STREAMING;
                                activity.cacheService.setItemState(uriString, state);
                            }
                            else
                            {
                                state = CacheItem.CacheState.PLAYING;
                                activity.cacheService.setItemState(uriString, state);
                            }
                            modified = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            state = CacheItem.CacheState.PAUSED;
                            activity.cacheService.setItemState(uriString, state);
                            modified = true;
                        }
                    }
                }
            }
            else
            {
                // No player. Restore downloaded state from the cache files.
                currentPlaylist = activity.playlist;
                // Without a player, only the downloaded flags are repaired. The continue
                // statements skip the modified flag for records that needed no change.
                int totalItems = currentPlaylist.getCount();
                for (int i = 0; i < totalItems && !isCancelled(); i++)
                {
                    AudioItem item = currentPlaylist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }
                    String uriString = item.uri;
                    if (activity.cacheService.hasItem(uriString))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(uriString);
                        // The rules match the branch above. A kept download is skipped, a vanished
                        // file clears the flag, and a DOWNLOADED state is turned into the flag or
                        // reset to NONE.
                        if (cacheItem.downloaded)
                        {
                            if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                            {
                                continue;
                            }
                            activity.cacheService.setDownloaded(uriString, false);
                        }
                        else
                        {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                {
                                    activity.cacheService.setDownloaded(uriString, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(uriString, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }
                        }
                        modified = true;
                    }
                }
            }
            // The boolean is boxed into the Object result that onPostExecute casts back.
            return modified;
        }


        @Override
        protected void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread. A cancelled task skips the redraw even if
            // records changed before the cancel.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    // Receives shoutcast metadata for a live stream.
    final class OnlineInfoCallback
        implements NetworkClientCallback
    {
        /**
         * This is the stream whose metadata was requested. It is captured here because
         * showTrackInfo clears gettingTrackItem before the dialog opens.
         */
        private AudioItem item;


        OnlineInfoCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void networkComplete(String uri, Object result)
        {
            // The result must be the metadata type; any other object throws ClassCastException at
            // this cast.
            showTrackInfo(item, (ShoutcastMetadata) result);
        }

        @Override
        public void networkError(String uri, String html)
        {
            // Remember the failed address so it isn't fetched again.
            lastBadHtml = uri;
            // The dialog still opens, with the item title and description but no stream section.
            showTrackInfo(item, ShoutcastMetadata.empty());
        }

        /**
         * Cancelling comes from the progress dialog, whose cancel listener has already cleared the
         * loader and removed the dialog.
         */
        @Override
        public void networkCancelled()
        {
        }
    }


    // Receives file info for a local or asset track.
    final class FileInfoCallback
        implements NetworkClientCallback
    {
        /**
         * Both outcomes open the dialog with the item's own title and description. The loader's
         * result object is not read.
         */
        private AudioItem item;


        FileInfoCallback(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void networkComplete(String uri, Object result)
        {
            showTrackInfo(item, null);
        }

        @Override
        public void networkError(String uri, String html)
        {
            showTrackInfo(item, null);
        }

        @Override
        public void networkCancelled()
        {
        }
    }


    /**
     * This is posted when the asset cannot be opened, so the info dialog still appears in place of
     * the progress dialog.
     */
    final class AssetErrorCallback
        implements Runnable
    {
        private AudioItem item;


        AssetErrorCallback(AudioItem item)
        {
            this.item = item;
        }


        @Override
        public void run()
        {
            showTrackInfo(item, null);
        }
    }


    /**
     * This is posted when the progress dialog is prepared with no item to fetch. It removes that
     * dialog and shows an error toast.
     */
    final class MissingItemCallback
        implements Runnable
    {
        @Override
        public void run()
        {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio300443.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //  AudioListAdapter callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onTrackClicked(int position)
    {
        // Don't respond to non-track clicks.
        if (position < 0)
        {
            // Negative positions come from list rows that are not tracks.
            return;
        }

        // Play mp3 file
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    @Override
    public final void onItemContextMenu(ContextMenu menu, int index)
    {
        // The group id selects the action in onContextItemSelected and the item id carries the row
        // index. For example, a long press on row 4 with every flag on and telephony present adds
        // (6,4), (1,4), (2,4), (3,4) and (4,4).
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled)
            {
                // Don't show ringtone option without telephony.
                if (hasTelephony())
                {
                    // The ringtone entry needs both the flag and telephony, which matches the
                    // check setRingtone makes later.
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    //  View callbacks
    ///////////////////////////////////////////////////////////////////////////

    // OnClickListener callbacks for main buttons.
    @Override
    public void onClick(View view)
    {
        // All main control buttons route here. Each branch matches one view id and sends an action
        // intent to the service class that is actually bound.
        if (view == null)
        {
            return;
        }

        // Play button
        if (view.getId() == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the local playlist to the service before asking it to play, so the
                // service plays this screen's list even if it held another.
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                String action = audioService.getActionPlay();
                Class<?> playerService = audioService.getClass();
                Intent intent = new Intent(action, null, this, playerService);

                // If no playlist, assume first track.
                int autoPlayTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                // The local autoPlayTrack shadows the field and leaves it unchanged. The index is
                // the playlist's current index, or 0 without a playlist.
                intent.putExtra("com.weldalix.nadaderingmobillegends.extra.TRACK_INDEX", autoPlayTrack);
                intent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        // Pause button
        else if (view.getId() == R.id.pause)
        {
            // Pause and stop act on whatever the service is playing, even a list from another
            // screen.
            if (audioService != null)
            {
                String action = audioService.getActionPause();
                Class<?> playerService = audioService.getClass();
                Intent intent = new Intent(action, null, this, playerService);
                startService(intent);
            }
        }

        // Stop button
        else if (view.getId() == R.id.stop)
        {
            if (audioService != null)
            {
                // Stop service
                String action = audioService.getActionStop();
                Class<?> playerService = audioService.getClass();
                Intent intent = new Intent(action, null, this, playerService);
                startService(intent);
            }
        }

        // Previous button
        else if (view.getId() == R.id.prev)
        {
            // Previous goes to the service only while it plays this list. Otherwise it just moves
            // the local cursor and redraws the rows, without starting playback.
            if (isPlayingThisPlaylist())
            {
                String action = audioService.getActionPrevious();
                Class<?> playerService = audioService.getClass();
                Intent intent = new Intent(action, null, this, playerService);
                startService(intent);
            }
            else
            {
                // Not currently playing. Go back to previous track.
                if (playlist != null)
                {
                    playlist.movePrevious();

                    // Update visible list item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Next button
        else if (view.getId() == R.id.next)
        {
            // Next follows the same split. The local move passes AdvanceReason.MANUAL.
            if (isPlayingThisPlaylist())
            {
                String action = audioService.getActionNext();
                Class<?> playerService = audioService.getClass();
                Intent intent = new Intent(action, null, this, playerService);
                startService(intent);
            }
            else
            {
                // Not currently playing. Go to next track.
                if (playlist != null)
                {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);

                    // Update visible list item
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Shuffle indicator
        else if (view.getId() == R.id.indicator_shuffle)
        {
            // If currently off, turn on and vice versa
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }

        // Repeat indicator
        else if (view.getId() == R.id.indicator_repeat)
        {
            // Get current repeat mode, advance to next, report new setting.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the
            // new mode each time.
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }


    // Handle context menu selections for a track
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the row index set in onItemContextMenu. An id of -1 is not a row, so
        // super handles it.
        int index = menuItem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        // Take different action based on which context menu group has been selected.
        Intent intent = null;
        // Groups 1 to 3 set sounds, 4 shares, 6 opens track info, 11 to 13 manage downloads, 14 to
        // 18 control playback and 19 deletes the cached file. Any other group goes to super.
        switch (menuItem.getGroupId())
        {
            // Ringtone, notification and alarm.
            case 1:
            {
                // Writing system settings is checked first and storage second. For example, group
                // 2 without write access goes to the settings screen, then onActivityResult, then
                // saveRingtoneWithPermission, possibly a permission request with code 2, and
                // finally setRingtone with TYPE_NOTIFICATION.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveRingtoneWithPermission(PERMISSION_SET_RINGTONE_FOR_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE_FOR_RINGTONE, index);
                    }
                    return true;
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveRingtoneWithPermission(PERMISSION_SET_RINGTONE_FOR_NOTIFICATIONS, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE_FOR_NOTIFICATIONS, index);
                    }
                    return true;
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveRingtoneWithPermission(PERMISSION_SET_RINGTONE_FOR_ALARMS, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_SET_RINGTONE_FOR_ALARMS, index);
                    }
                    return true;
                }
                break;
            }

            // Share
            case 4:
            {
                // Share sends the describeTrack text. When that is empty, it falls back to a
                // listening line built from the app name.
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String text = describeTrack(item);
                            if (text.length() == 0)
                            {
                                String appName = AppNames.getAppName(this, appNameId);
                                text = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            String msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Couldn't get playlist
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Track info
            case 6:
            {
                // Track info stores the item and shows the progress dialog. onPrepareDialog then
                // picks and starts the right loader.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        item.source.isLiveStream();
                        // The item is kept in a field because onPrepareDialog runs later and has
                        // no other way to reach it.
                        gettingTrackItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            // Download and play
            case 11:
            {
                // Download and play applies only to remote, non-live tracks. Other items reach the
                // final return true without acting.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.source.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(). Pending
                        // intents with the same code and an equal intent would be merged into one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        // The play intent carries what the service needs to play this track once
                        // the download ends: the track index, the playlist id, the manager prefix,
                        // the title if any, and a pending load built by createLoadIntent for
                        // PLAYLIST_FILENAME.
                        Intent playIntent = new Intent("com.weldalix.nadaderingmobillegends.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio300443_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio300443_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With a connected cache service, the download is requested directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true starts the cache
                            // service, carrying the same pending play intent.
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                    "com.weldalix.nadaderingmobillegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI",
                                    item.uri);
                                downloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // This toast appears when the system returns no PendingIntent for the play
                        // intent.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            // Download
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isRemote() && !item.source.isLiveStream())
                    {
                        // Download only uses the same rules but carries no autoplay intent, and
                        // AUTOPLAY is false when starting the service.
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                            "com.weldalix.nadaderingmobillegends.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }

            // Cancel download
            case 13:
            {
                // Cancelling needs a connected cache service. Without one, or without an item, it
                // falls through to report the event handled.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }

            // Play
            case 14:
            // Both play groups start the selected row through playTrack, which also binds the
            // service if needed.
            case 15:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause
            case 16:
            {
                // Pause acts only when the row is the current track of the playlist the service
                // holds. Any other row falls through to the final return.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            // Stop
            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            // Rewind to start
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;
                    // For the service's current track, rewinding seeks to 0 and clears the stored
                    // progress.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        // For any other row, only the stored cache progress goes back to 0, so
                        // that row starts from the beginning next time.
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        handled = true;
                    }
                    // Rows redraw after a rewind so the progress they show goes back to the start.
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Delete cached file
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                            "com.weldalix.nadaderingmobillegends.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Groups that break out of the switch, such as a disabled feature, an unusable item or no
        // adapter, still report the event as handled.
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////
    //  Action bar callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // success false means this screen did not fully handle the item, and super gets it at the
        // end.
        boolean success = true;
        Intent intent = null;
        switch (item.getItemId())
        {
            // This item only reports that there is no current track to jump to.
            case R.id.goto_current_track:
            {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share:
            {
                // Share the now playing text, or the selected track, or else the app name.
                String text = "";
                // The share text comes from the service's now-playing text wrapped in the
                // listening string, then a web link's URI after a space. For example, "Song A"
                // with a link gives the listening line for "Song A", a space and the URI. With no
                // service track, the current playlist item is described instead.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem link = audioService.getCurrentItem();
                    if (link != null && link.isWebLink())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += link.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }

                // Both branches can leave the text empty, and the app name fills that case.
                if (text.length() == 0)
                {
                    String appName = AppNames.getAppName(this, appNameId);
                    text = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            // Stop service
            case R.id.stop:
            {
                if (audioService != null)
                {
                    String action = audioService.getActionStop();
                    Class<?> playerService = audioService.getClass();
                    intent = new Intent(action, null, this, playerService);
                    startService(intent);
                }
                break;
            }

            // Repeat options
            case R.id.repeat_mode_off:
            {
                // Repeat items need a playlist. Without one, the item goes to super instead.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    success = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    success = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    success = false;
                }
                break;
            }

            // Shuffle options
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                // The shuffle items change the mode, then still pass the item to super, whose
                // answer becomes this method's result.
                success = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                success = false;
                break;
            }

            // Reload playlist
            case R.id.refresh:
            {
                // The scroll position and state are saved before a rebuild replaces the list.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
            {
                success = false;
            }
        }

        // If no action and super can handle, report.
        if (!success)
        {
            // The item is reported handled only when super handles it.
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set shuffle menu item
        MenuItem shuffleIndicator = menu.findItem(R.id.shuffle_mode);
        // This runs before each menu display, so the checked submenu entries follow the preference
        // modes even after the indicator buttons changed them.
        if (shuffleIndicator != null)
        {
            SubMenu subMenu = shuffleIndicator.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int menuID = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuID);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Set repeat submenu
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                // OFF is the starting choice, so any mode other than the two named cases checks
                // the Off entry.
                int menuResId = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case ONE_TRACK:
                    {
                        menuResId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        menuResId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                MenuItem item = subMenu.findItem(menuResId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item either always shows on the action bar with its icon or is removed,
        // depending on shareOnActionBar.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share on the action bar, or remove it.
        if (shareOnActionBar)
        {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Get the refresh action menu item
        if (needRefreshAction)
        {
            // The refresh item is kept only for expandable playlists. Progress requested before
            // the menu existed is applied now through updateRefreshItem.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                updateRefreshItem();
            }
        }
        else
        {
            // Clearing the field makes updateRefreshItem and hideRefreshItem treat the item as
            // absent.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    ///////////////////////////////////////////////////////////////////////////
    //  Other Activity callbacks
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout comes from the setContentView override, and every findViewById below expects
        // it to be in place by now.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio300443_activity_title);

        // The music controls live in a ViewStub. With NO_ID, the inflated root keeps whatever id
        // its own layout gives it instead of taking the stub's id.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);
            View view = controls.inflate();
            if (view == null)
            {
                // If inflation yields no view, the stub is hidden so no blank area remains.
                controls.setVisibility(View.GONE);
            }
        }

        // Set play button listener
        if (playButton == null)
        {
            // Every control button is wired to this activity's onClick, which tells them apart by
            // view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // Set pause button listener
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Set previous track button listener
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        // Set next track button listener
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        // Set shuffle indicator click listener
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        // Set repeat indicator click listener
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because later code calls into recyclerView
        // without a null check. The list is created with a fixed size and a vertical linear
        // layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            // The app name resource is resolved once and then used by the share fallbacks.
            appNameId = AppNames.getAppNameResId(this);
        }
        boolean isLoading = false;
        if (savedInstanceState != null)
        {
            // Track info
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            // The failed stream address survives a restore, so the next fetch still skips it.
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            // A saved item means a fetch was running when the state was saved. isLoading then
            // forces a fresh playlist load below.
            gettingTrackItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (gettingTrackItem != null)
            {
                isLoading = true;
            }

            trackTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            // Title bar
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // The saved title is shown at once, before any service broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // ActionBar
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_REFRESH_WHEN_READY);
            // These flags steer onCreateOptionsMenu, which runs after onCreate, so they have to be
            // restored here.
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_ADD_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE);
        }

        // Track to auto-play, if any.
        Intent intent = getIntent();
        if (intent != null)
        {
            // AutoPlayTrack names a row to start once the service and the list are ready. The
            // default of -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If playlist load or expansion is not in progress, load the playlist.
        pendingAutoPlay = false;
        // While the manager is still loading or expanding, its broadcast will deliver the list, so
        // no new request is made.
        if (!Audio300443_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is always loaded through the manager and always gets the
            // refresh action. A saved copy up to a day old is accepted.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio300443_track_types,
                R.array.Audio300443_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload right away if track info is showing or being fetched.
                long maxAge =
                    (showingTrackInfo || isLoading) ?
                        0L :
                        DateUtils.DAY_IN_MILLIS;
                // 0 asks for a fresh load.
                loadPlaylist(maxAge);
            }
            else
            {
                // Build playlist from resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The resource-built list uses the same path and id as expandPlaylist, so both
                // ways of building it describe the same playlist.
                builder.path = "Audio300443/playlist_783603_245788_300443";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio300443_track_files, R.array.Audio300443_track_titles,
                    R.array.Audio300443_track_descriptions, R.array.Audio300443_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name is the playlist id. That makes the id stable across launches, and
                // it is the id the download-and-play intent sends as PLAYLIST_ID.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // A list built from resources is ready now, so the adapter is set straight away
                // without waiting for a broadcast.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh launch while the manager is busy, expandability is worked out here. A
                // restored instance already has it from the Bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio300443_track_types,
                    R.array.Audio300443_track_files);
                needRefreshAction = playlistExpandable;
            }

            // In process of expanding. Show refresh progress.
            if (Audio300443_PlaylistManager.isExpanding(this))
            {
                // The menu may not exist yet, so updateRefreshItem can only record the request for
                // onCreateOptionsMenu.
                updateRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the ad
        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Find display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // The colors come from the toolbar theme until onToolbarSwatchReady supplies an accent
        // color.
        applyThemeColors(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is built once per id and cached until removeDialog. Content that changes
        // between showings is filled in onPrepareDialog.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so a restore does not reopen the
                            // dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                AlertDialog dialog = dialogBuilder.create();

                return dialog;
            }


            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate progress dialog stays up until showTrackInfo or one of the
                // error callbacks removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the loader and clears the pending item, so no late
                        // result opens the info dialog.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }


    // Set values that may have changed before dialog is shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // This runs before each display of a cached dialog, so every show gets the latest field
        // values.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The track info views are filled only while showingTrackInfo is set and the view
                // was inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Track title
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty title falls back to the no-title text instead of a blank line.
                        String text =
                            (trackTitle != null && trackTitle.length() > 0) ?
                                trackTitle : getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }

                    // Artist, album and year
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section is a heading, a divider line and a text view, shown together
                    // when the text is non-empty and all set to GONE otherwise. showTrackInfo sets
                    // artist, album and year to empty, so those sections are hidden after a fetch.
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide all three
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    // The album section follows the same rule as the artist section.
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide all three
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    // The year section follows the same rule.
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide all three
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream section is non-empty only after a successful metadata fetch.
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        // Hide all three
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    v = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description comes from the playlist item and is the only section with a
                    // scroll position to restore.
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout; scrolling before
                                // the text is measured would have no content height to move
                                // within.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // If no description, hide all three.
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }


            case DIALOG_GETTING_TRACK_INFO:
            {
                // A saved item can reach this point after a restore, which restarts the fetch for
                // it.
                final AudioItem item = gettingTrackItem;
                if (item != null)
                {
                    // A stream's metadata is fetched from its address unless that same address
                    // failed last time.
                    if (item.source.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            gettingTrackItem = item;
                            OnlineInfoCallback callback =
                                new OnlineInfoCallback(item);
                            OnlineInfoLoader loader = new OnlineInfoLoader(callback);
                            // The loader is stored before it starts so that a cancel or onDestroy
                            // can reach it at once.
                            trackInfoLoader = loader;
                            loader.execute(item.uri);
                        }
                        else
                        {
                            // Address failed before; show info without metadata.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else
                    {
                        // Start local file loader. Bundle assets need a file descriptor first.
                        gettingTrackItem = item;
                        // File and asset tracks share one callback, which is given this activity
                        // and the item.
                        TrackInfoListener callback = new Audio300443_FileInfoCallback(this, item);
                        // Assets have to be opened through AssetManager, so a file descriptor is
                        // created here and handed to the loader.
                        if (item.isAsset())
                        {
                            AssetInfoLoader loader = new AssetInfoLoader(callback);
                            trackInfoLoader = loader;
                            try
                            {
                                // The asset path is prefixed with the playlist folder when there
                                // is one. For example, folder "tracks" and URI "a.mp3" give
                                // "tracks/a.mp3".
                                String assetString = item.uri;
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    assetString = assetFolder + "/" + assetString;
                                }
                                // openFd works only for assets stored uncompressed. For others it
                                // throws an IOException, handled below.
                                AssetFileDescriptor afd = getAssets().openFd(assetString);
                                loader.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // On failure the loader and the item are cleared, then the info
                                // dialog is opened without tags through the posted callback.
                                e.printStackTrace();
                                trackInfoLoader = null;

                                // Fire error callback to display track info.
                                gettingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new AssetErrorCallback(item));
                                }
                            }
                        }
                        else
                        {
                            FileInfoLoader loader = new FileInfoLoader(callback);
                            trackInfoLoader = loader;
                            loader.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // No item to get info for
                    if (handler != null)
                    {
                        // With no item, the progress dialog is removed through a posted callback
                        // and an error toast is shown.
                        handler.post(new MissingItemCallback());
                    }
                }
                break;
            }
        }
    }


    // Handle permission results for set ringtone. If permission is granted, set the ringtone.
    // In all cases, reset the pending values.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the ringtone kind set in saveRingtoneWithPermission. An interrupted
        // request delivers empty result arrays, which the length checks treat as denied.
        switch (requestCode)
        {
            // If permission granted, save the ringtone
            case PERMISSION_SET_RINGTONE_FOR_RINGTONE:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The track comes from pendingTrack, because the system callback carries only
                    // the request code and the results.
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_SET_RINGTONE_FOR_NOTIFICATIONS:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_SET_RINGTONE_FOR_ALARMS:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                // Other request codes belong to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset the pending values
        pendingRingtoneType = -1;
        pendingTrack = -1;
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    // Get activity title for analytics
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio300443_activity_title);
    }


    // Get activity type for analytics
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        // The names of possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        // One static checker is shared by every instance of this screen.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The settings screen reports no decision, so access is checked again instead of reading
        // resultCode.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // If we got permission to write settings, save pending ringtone file
            if (canWriteSettings())
            {
                // Both pending values must still be set. A cancel in the dialog or an earlier
                // result clears them.
                if (pendingRingtoneType != -1 && pendingTrack != -1)
                {
                    // Write access is only the first step. Storage permission is checked next, and
                    // it can raise its own request.
                    saveRingtoneWithPermission(pendingRingtoneType, pendingTrack);
                }
            }

            // Permission denied, forget about it
            else
            {
                // A refusal drops the request, so a later result cannot act on it.
                pendingRingtoneType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onDestroy()
    {
        // Stop any loaders.
        if (trackInfoLoader != null)
        {
            // A running info loader is cancelled so its callback does not post to a destroyed
            // screen.
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackItem = null;

        // The reference is dropped here. The binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Every pause stores the scroll position and playback state in this activity's private
        // preferences, so refreshPlaylistAdapter can scroll back to the saved row.
        savePlaybackState();

        // This is set true in onRetainCustomNonConfigurationInstance and false here.
        retainedInstance = false;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only the manager-driven playlists react on restart.
        if (playlistExpandable)
        {
            AdManager.refresh();
            // The manager's last recorded status decides what happens: EXPANDED expands again,
            // SAVED loads the saved file with a one-day max age, and any other status leaves the
            // current list in place.
            PlaylistStatus status = Audio300443_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the current pass as a configuration-change retain, then lets the base class supply
        // the retained object.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Track info
        if (gettingTrackItem != null)
        {
            // The item is stored only while a fetch runs, so its absence reads back as null in
            // onCreate and marks no fetch in progress.
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, gettingTrackItem);
        }
        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows, because otherwise the
        // view may not exist.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The info fields are saved even when the dialog is closed, so a reopened dialog after
        // restore shows the same text.
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackDescription);

        // ActionBar
        outState.putBoolean(BUNDLE_REFRESH_WHEN_READY, progressWhenReady);
        // These menu flags are restored in onCreate, before onCreateOptionsMenu needs them.
        outState.putBoolean(BUNDLE_ADD_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_EXPANDABLE, playlistExpandable);

        // Status text
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere
        // applies when the user returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so a second onStart does not bind again while the first bind
            // is pending. It is reset in onStop.
            serviceBinding = true;
            Intent intent = new Intent("com.weldalix.nadaderingmobillegends.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection then arrives on the
            // main thread in onServiceConnected.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Subscribe to audio service announcements
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and clears the field, so each start registers it exactly once.
            IntentFilter filter = new IntentFilter("com.weldalix.nadaderingmobillegends.broadcast.STATE_CHANGED");
            filter.addAction("com.weldalix.nadaderingmobillegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.weldalix.nadaderingmobillegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.weldalix.nadaderingmobillegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.weldalix.nadaderingmobillegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Subscribe to ringtone setter announcements
        if (ringtoneReceiver == null)
        {
            // Ringtone results arrive as RINGTONE_SET or ERROR from SetRingtoneService.
            IntentFilter filter = new IntentFilter(
                "com.weldalix.nadaderingmobillegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.weldalix.nadaderingmobillegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Subscribe to playlist manager announcements
        if (playlistReceiver == null)
        {
            // The playlist manager's five outcomes all arrive through one receiver.
            IntentFilter filter = new IntentFilter(
                "com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Enable controls on new and returning service
        refreshControls();
    }


    @Override
    protected void onStop()
    {
        // The playlist is saved only for manager-driven lists, and only when the manager is not
        // already saving or expanding, so the requests do not overlap.
        super.onStop();

        // Save playlist to a file using an IntentService.
        if (playlistExpandable && !Audio300443_PlaylistManager.isSavingOrExpanding(this))
        {
            // savePlaylist sends the playlist as it stands now.
            savePlaylist();
        }

        // Stop cache sync task
        if (trackInfoTask != null)
        {
            // Cancelling stops the task between tracks, and it will not redraw the list
            // afterwards.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbind service and unregister receivers
        if (serviceBinding)
        {
            // Unbinds whenever a bind was requested, also one still pending or disconnected.
            unbindService(playbackConnection);
            // This unbinds whenever a bind was requested, then resets both flags so the next
            // onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drop references to views that may become invalid.
        titleView = null;
        // Dropping seekBar also ends progressUpdater's chain at its next run. Both views are
        // looked up again when next needed.
        seekBar = null;
        // A pending refresh progress is dropped while stopped. A running expansion reports back
        // through PLAYLIST_EXPANDED only if the receiver is registered again.
        hideRefreshItem();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Called when the toolbar swatch colors are ready.
     *
     * @param swatchColor  The background color for the music controls, or -1 if none.
     * @param accentColor  The color for the controls, or -1 to derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        // Hook up the swatch if we have one
        if (swatchColor != -1)
        {
            // The swatch is stored and applied to the controls container. A missing container just
            // skips the background.
            this.swatchColor = swatchColor;
            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null)
            {
                controlView.setBackgroundColor(this.swatchColor);
            }
        }

        // Runs even without a swatch, so an accentColor of -1 falls back to the toolbar theme
        // color.
        applyThemeColors(accentColor);
    }


    // Set the layout with audio controls
    @Override
    protected void setContentView()
    {
        // This sets the layout that onCreate searches for the recycler, the controls stub and the
        // ad container.
        setContentView(R.layout.audio_main);
    }


    ///////////////////////////////////////////////////////////////////////////
    //  Utilities
    ///////////////////////////////////////////////////////////////////////////

    // Return true if and only if the player service is currently playing this playlist.
    private boolean isPlayingThisPlaylist()
    {
        // This is the gate for most control updates. It is false without a service or without a
        // local list, and otherwise depends on isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    // Return the repeat mode from preferences, the playlist or the service.
    private Playlist.RepeatMode getRepeatMode()
    {
        // When preferences exist, the stored or default name is always used, so the playlist and
        // service fallbacks below are reached only if getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatName =
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws for a stored name that matches no RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    // Return the shuffle mode from preferences, the playlist or the service.
    private Playlist.ShuffleMode getShuffleMode()
    {
        // The shuffle mode follows the same order as the repeat mode: preferences with a
        // SEQUENTIAL default, then the playlist, then the service.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleName =
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that matches no ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    // Save list position and playback state to the activity preferences.
    private void savePlaybackState()
    {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null)
        {
            // The first fully visible row is stored. NO_POSITION, returned when no row is fully
            // visible, becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // listIndex is read by refreshPlaylistAdapter to scroll back. The player state
                    // and current track are stored alongside it.
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    // Return shared preferences
    private SharedPreferences getPrefs()
    {
        // The mode preferences live in a named file, so they persist across launches and are
        // shared with any code that opens the same name.
        return getSharedPreferences("com.weldalix.nadaderingmobillegends.AudioActivity", MODE_PRIVATE);
    }


    // Return whether the device has telephony
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports no
        // telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    // Return whether this app may write system settings
    private boolean canWriteSettings()
    {
        // From API 23 the user has to grant write access to system settings per app, so it is
        // checked at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        // Before API 23 the permission is granted at install time, so no check is needed.
        return true;
    }


    // Show refresh progress on the refresh item, or remember to do so once the menu exists.
    void updateRefreshItem()
    {
        // With the menu built, the item's action view is expanded to show progress. Without it,
        // the request is held in progressWhenReady.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }


    private void hideRefreshItem()
    {
        // The item is collapsed if it exists. The deferred flag is cleared in both cases, so a
        // menu built later shows no progress.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }


    // Set the playlist on the list adapter, restore scroll position and handle autoplay.
    void refreshPlaylistAdapter()
    {
        // Nothing is done before onCreate has found the list.
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once, with this activity as its click and context menu listener.
        // Later calls only swap the playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio300443));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The row saved by savePlaybackState is restored, or row 0 when none was saved.
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play if requested and the service is not busy with this playlist.
        if (playlist != null && audioService != null)
        {
            // Autoplay runs only when both a list and a service exist, so whichever of this method
            // and onServiceConnected runs second performs it.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The track plays only if the service is stopped, or paused on another playlist.
                // For example, with the service paused on this same list, autoPlayTrack is cleared
                // without playing, so the paused position is not lost.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Without an autoplay request there is nothing to clear, and pendingAutoPlay is
                // already false.
                return;
            }

            pendingAutoPlay = false;
        }
    }


    // Expand the automatic playlist using the playlist manager service.
    private void expandPlaylist()
    {
        // The manager rebuilds the list from the resource arrays named in the extras. The
        // application context is used so the request does not hold this activity.
        Intent intent = new Intent("com.weldalix.nadaderingmobillegends.Audio300443.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio300443_PlaylistManager.class);

        // Set current playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The builder produces an empty shell with the path, type, modes and id. The manager fills
        // it and returns the result through the same static slot.
        builder.path = "Audio300443/playlist_783603_245788_300443";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio300443_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource IDs of the track arrays
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio300443_track_files);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio300443_track_titles);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio300443_track_descriptions);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio300443_track_types);

        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not save again.
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The reply arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING. Both end the
        // refresh progress started just below.
        startService(intent);

        // Show refresh progress while expanding.
        updateRefreshItem();
    }


    // Play file at specified position.
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The local cursor moves first, so the list shows the selection even when no service
            // is bound to play it.
            playlist.setCurrentIndex(position);
        }
        // The track is read through the adapter at the same position.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
        {
            track = (AudioItem) adapter.getItem(position);
        }

        // Without a row at that position or a bound service, nothing plays. The cursor move above
        // still stands.
        if (track != null && audioService != null)
        {
            // Playlist must be set in service before we ask it to play a track.
            audioService.setPlaylist(playlist);
            // A new track always starts at offset 0, with auto-resume off.
            audioService.startOffset = 0;
            audioService.setAutoResume(false);

            // Play Service intent
            String action = audioService.getActionPlay();
            Class<?> playerService = audioService.getClass();
            Intent intent = new Intent(action, null, this, playerService);
            intent.putExtra("com.weldalix.nadaderingmobillegends.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the title view makes the next title update look it up again.
            titleView = null;

            // If service not bound yet, bind it.
            if (!serviceBound)
            {
                // If the service is not bound, the play intent itself is used to bind.
                // onServiceConnected then refreshes the controls.
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }

            // If already bound, refresh controls directly.
            else
            {
                // When already bound, the controls are refreshed now. State broadcasts correct
                // them as playback starts.
                refreshControls();
            }
        }
    }


    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    private String getRingtoneTypeName(int type)
    {
        // This maps a RingtoneManager type to its display string. Any other value throws, so
        // callers must pass one of the three types.
        int resourceID;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resourceID = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resourceID = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resourceID = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resourceID);
    }


    // "Listening to" text for a track: title with optional artist, album and year,
    // followed by the link if the item has one. Uses the URI if there is no title.
    private String describeTrack(AudioItem item)
    {
        // Builds the text with the shown parts in order. For example, title "Song", artist "Band"
        // and year "1999" give "Song (Band, 1999)". Album "Live" alone gives "Song (Live)". A web
        // link adds a space and the URI. With no title, the URI alone is used.
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // The bracket is added only when at least one part exists, and the parts are
                // joined with commas in the order artist, album, year.
                if (showArtist || showAlbum || showYear)
                {
                    String titleWithArtist = title + " (";
                    if (showArtist)
                    {
                        titleWithArtist += artist;
                        if (showAlbum)
                        {
                            titleWithArtist += ", " + album;
                        }
                        if (showYear)
                        {
                            titleWithArtist += ", " + year;
                        }
                    }
                    else if (showAlbum)
                    {
                        titleWithArtist += album;
                        if (showYear)
                        {
                            titleWithArtist += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        titleWithArtist += year;
                    }
                    title = titleWithArtist + ")";
                }

                // Add link if the item has one
                if (item.isWebLink())
                {
                    // For web links the item URI follows the title after a space, so the shared
                    // text carries the link.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // A missing or empty URI leaves the text empty. The return below then yields an
                // empty string, so callers use their app-name fallback.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // Empty text stays empty, so callers fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

}
