/*
 * Runs the audio playlist screen: it lists the tracks in a RecyclerView, drives a bound
 * AudioService through action intents, and mirrors playback in the seek bar, time labels and
 * play/pause buttons. The playlist is either built directly from resource arrays or loaded and
 * expanded by Audio300469_PlaylistManager, which hands it back through its static current playlist
 * plus a local broadcast. onStart binds the service and registers three local receivers; onStop
 * unbinds and unregisters them. Shuffle and repeat modes persist in shared preferences, and
 * per-track context actions set sounds after permission checks, share text and show track info.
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
import android.content.res.AssetManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.app.AlertDialog;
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
 * The activity is the click listener for the six control buttons wired in onCreate, and the list
 * adapter reports row taps through onTrackClicked and context menus through onItemContextMenu.
 */
public class Audio300469
extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean active = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the parent
     * screen, passing the fixed string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name, -1 until onCreate fills it from AppNames; the share paths pass
     * it to AppNames.getAppName for the fallback text when a track yields no description.
     */
    int appNameId;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state, and several paths compare it with the no_track string so a
     * real title or error text and the placeholder do not overwrite each other by accident.
     */
    private String statusText;

    /**
     * Obtained in onServiceConnected and set to null in onDestroy; it is null until the first
     * binding completes, so every use is guarded by a null check or by isPlayingPlaylist.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated body of dialog 2, created in onCreateDialog and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, reset to 0 by showTrackInfo, captured on save
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are the track-info dialog's contents: showTrackInfo sets them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being loaded while progress dialog 3 is up; set by the context menu,
     * read by onPrepareDialog to choose a loader, cleared on success, cancel, failure or destroy,
     * and saved so a recreated activity reloads it.
     */
    AudioItem pendingTrackItem;
    /**
     * Loader currently fetching track info, kept so the progress dialog's cancel handler and
     * onDestroy can call cancel(true) on it.
     */
    TrackInfoLoader<?, ?> pendingMetadataTask;
    /**
     * URI compared by isNewHtml; when it equals a stream item's URI, onPrepareDialog skips the
     * online fetch. Being volatile, a write made on any thread is visible to the UI thread that
     * reads it. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need expanding by the playlist manager; it enables manager
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection starts track 0; onCreate clears it and both
     * places clear it after acting.
     */
    private boolean refreshPending;
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when no refresh action
     * is needed; showRefresh and hideRefresh check it before touching the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefresh ran before the refresh menu item existed, so onCreateOptionsMenu
     * can expand the item once it is created; it is saved across recreation.
     */
    private boolean progressVisible;
    /**
     * Keeps the refresh action in the options menu; without it onCreateOptionsMenu removes the
     * item and refreshMenuItem stays null.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be visible; cleared by its OK button or by
     * cancelling, and it also makes onCreate pass a zero max age to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It can be replaced by the service's own instance in
     * onServiceConnected or by the manager's loaded or expanded playlist, and most methods treat
     * null as no playlist yet.
     */
    private Playlist playlist;

    private PlayerType playerType;

    /**
     * Pending sound request: the code is the context-menu group (1 ringtone, 2 notification, 3
     * alarm) and the argument the track index. -1 in both means none, and every completion or
     * decline path resets them.
     */
    private int permissionRequestCode;
    private int permissionRequestArg;

    private boolean cacheServiceBound;
    /**
     * Set only by cacheServiceConnection; while it is null the download and delete actions fall
     * back to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingRequest;

    /**
     * Created on first use by showToast and reused, with its text replaced before each show, so a
     * new message replaces the previous one.
     */
    private Toast toast;

    /**
     * Views cached after a lazy findViewById; onStop clears trackTitleView and seekBar, and
     * playTrack clears trackTitleView, so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Set both to the same color; they should be changed by getting the theme's accent color.
    private int activeIconColor;
    /**
     * applyThemeColors overwrites both: the active color from the toolbar theme or the swatch, the
     * inactive one from the theme's secondary color derived from the active color.
     */
    private int inactiveIconColor;

    /**
     * serviceBound is set by the connection callback; serviceStarted is set when bindService is
     * called, and onStop unbinds only when serviceStarted is set, then clears both.
     */
    private boolean serviceBound;
    private boolean serviceStarted;

    /**
     * Feature switches that gate the context-menu entries and their handlers; all start true in
     * the constructor.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareActionVisible;

    /**
     * Visibility phase of the current-time label while blinking, flipped on each run of the
     * blinker's runnable.
     */
    private boolean blinkState;

    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the dialog-3 error paths post their dialog work through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; refreshList or
     * onServiceConnected, whichever acts first, plays it and resets it to -1.
     */
    private int autoPlayTrack;

    /**
     * Sets the -1 sentinels and defaults; values that need a Context, such as the app name id and
     * the colors, are filled later in onCreate and applyThemeColors.
     */
    public Audio300469()
    {
        appNameId = -1;
        playerType = PlayerType.STREAM;
        permissionRequestCode = -1;
        permissionRequestArg = -1;
        toast = null;
        activeIconColor = 0xDFFFFFFF;
        inactiveIconColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceStarted = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareActionVisible = true;
        blinkState = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Builds the share text for one track; the share context action uses it, and so does the share
     * menu when the service has no current track.
     */
    private String describeItem(AudioItem audioItem)
    {
        // Title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)"; with only the
        // album it gives "Intro (Live)". With no title the URI is used alone. Non-empty text goes
        // through the listening_to format.
        String info = "";
        if(audioItem != null)
        {
            String title = audioItem.title;
            if(title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if(hasArtist || hasAlbum || hasYear)
                {
                    // We have to build up the title
                    title += " (";
                    if(hasArtist)
                    {
                        title += artist;
                        if(hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if(hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        title += album;
                        if(hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        title += year;
                    }

                    // Close the parentheses
                    title += ")";
                }

                // The title is done; show it.
                info = title;

                // Also append the URI if it should be shown
                if(audioItem.isWebLink())
                {
                    if(info.length() > 0)
                    {
                        // If there's valid text so far, put a space between it and the URI
                        info += " ";
                    }
                    info += audioItem.uri;
                }
            }
            else
            {
                // We don't have a title, so display the URI if possible
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0)
                {
                    info = audioItem.uri;
                }
            }
        }
        // An empty result is returned as is rather than formatted, so callers can test its length
        // and substitute their own fallback text.
        return info.length() > 0 ? getString(R.string.listening_to, info) : info;
    }

    /**
     * Dispatches a set-as-sound request once external storage write access is confirmed. If access
     * is missing it asks for it, optionally after a rationale dialog, using the type (1, 2 or 3)
     * as the request code, so onRequestPermissionsResult maps the same numbers to ringtone,
     * notification and alarm. Example: type 2 and index 5 with access already granted calls
     * setAsSound(5, TYPE_NOTIFICATION) at once.
     */
    private void setSoundFromPermission(int type, int index)
    {
        // Remember the request; it is reset once it has been handled or declined.
        permissionRequestCode = type;
        permissionRequestArg = index;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before asking for it
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // OK clicked; request the permission
                                    ActivityCompat.requestPermissions
                                    (
                                        Audio300469.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode
                                    );
                                    break;

                                default:
                                    // Cancel clicked
                                    permissionRequestCode = -1;
                                    permissionRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Dialog was dismissed with Back
                            permissionRequestCode = -1;
                            permissionRequestArg = -1;
                        }
                    }
                );
            }
            else
            {
                // No UI necessary
                ActivityCompat.requestPermissions
                (
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type
                );
            }
            // The request finishes asynchronously in onRequestPermissionsResult, which reads
            // permissionRequestArg, so the fields stay set here.
            return;
        }

        // We have permission, so proceed directly.
        switch(permissionRequestCode)
        {
            // Codes 1, 2 and 3 map to the three RingtoneManager types; any other code does nothing
            // but is still reset below.
            case 1:
                setAsSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Reset after dispatch so onActivityResult cannot replay this request later.
        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, which adopts the list, or PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.action.LOAD", null, this, Audio300469_PlaylistManager.class);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILENAME", "Audio300469_playlist.json");
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata, then opens dialog 2.
     * The pending markers are cleared at once, while the dialog work is posted to the handler: it
     * removes progress dialog 3 first, then showDialog(2) makes onPrepareDialog copy the fields
     * into the view.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        pendingMetadataTask = null;
        pendingTrackItem = null;
        if(handler != null)
        {
            handler.post
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        String shoutcast;
                        // The empty() sentinel is compared by identity, so only real metadata adds
                        // the stream title and the listener and bitrate lines.
                        if(metadata != null && metadata != ShoutcastMetadata.empty())
                        {
                            String lineSeparator = System.getProperty("line.separator");
                            String name = metadata.getStreamTitle();
                            // getStreamTitle is used here as non-null.
                            if(name.length() > 0)
                            {
                                // Example: title "Song" and stream title "Live" give "Song", two
                                // line separators, then "Live".
                                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }
                            // A nonzero status selects the online text and zero the offline text;
                            // the listener and bitrate lines follow, each after a line separator.
                            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            shoutcast += lineSeparator;
                            shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                            shoutcast += lineSeparator;
                            shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                            shoutcast += lineSeparator;
                            shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                            shoutcast += lineSeparator;
                            shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            shoutcast = "";
                        }

                        trackInfoShoutcast = shoutcast;
                        // Artist, album and year are blanked, so onPrepareDialog hides those
                        // sections and shows only the title, stream data and description.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Tints the shuffle toggle: SHUFFLE keeps the current drawable and uses the active color,
     * while SEQUENTIAL and any other mode restore the plain shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, refreshes
     * the indicator, stores the mode name under PLAYLIST_MODE and optionally toasts. The stored
     * name is what getShuffleMode and the shuffle button read next, so the toggle flips correctly
     * only after this write.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if(audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if(audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist != null)
                {
                    // When matches reports true, the service's list is not shuffled a second time
                    // after the activity's list was shuffled above.
                    if(!audioServicePlaylist.matches(playlist))
                    {
                        audioServicePlaylist.shuffle();
                    }
                }
                else
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after reads the
                // new value.
                prefsEditor.commit();
            }
        }
        // The options-menu path passes null, so it changes the mode without a toast.
        if(toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * Sets the repeat indicator: OFF and any other mode show the plain icon in the inactive color,
     * ONE_TRACK the repeat-one icon in the active color, and ALL_TRACKS the plain icon in the
     * active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
        {
            switch(mode)
            {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(color);
                    repeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist, so both follow
     * the same rule; the indicator is updated and the mode name saved under REPEAT_MODE, which
     * getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if(prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if(toastString != null && toastString.length() > 0)
        {
            showToast(toastString);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; the separate
     * cancel listener covers a dismissal that presses neither button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(text)
        .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this playlist; for example, playing true while the service plays another list still
     * shows play. Buttons are looked up lazily and skipped when absent.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean isPlaying = (playing && isPlayingPlaylist());
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; with lastBadHtml null, any non-null
     * URL counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return(url != null && !url.equals(lastBadHtml));
    }

    /**
     * Asks, through a confirm dialog, for the system write-settings permission needed before a
     * sound can be set. OK opens the settings screen for this package with request code 50, and
     * onActivityResult resumes the stored request afterwards; Cancel or Back clears it.
     */
    private void requestWriteSettings(int type, int index)
    {
        permissionRequestCode = type;
        permissionRequestArg = index;
        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK clicked; show settings screen, then handle the result in onActivityResult()
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.weldalix.nadaderingmobillegends"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            // Cancel clicked
                            permissionRequestCode = -1;
                            permissionRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Dialog was dismissed with Back
                    permissionRequestCode = -1;
                    permissionRequestArg = -1;
                }
            }
        );
    }

    // Copies the service's current position into a newly loaded playlist and hands it to the service
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service and a new playlist.
        if(audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if(audioServicePlaylist != null)
            {
                Playlist.checkState();
                // When the service's list already matches the activity's playlist, the position
                // copy is skipped; otherwise the new list must be the same playlist as the
                // service's, or the method returns and the service keeps its list.
                if(!audioServicePlaylist.matches(playlist))
                {
                    if(!audioServicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is the service's current item;
                    // otherwise the current item is searched in the new list by item and then by
                    // URI. Example: service index -1 while the current item sits at 6 in the new
                    // list gives 6.
                    if(currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        if(ai != null)
                        {
                            currentIndex = newPlaylist.indexOf(ai);
                            if(currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(ai.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new list's own position
                    // unchanged.
                    if(newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state means savePosition stores what the service is actually doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then receives the new one; the
            // start offset goes back to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is created once and its text
     * replaced before showing.
     */
    private void showToast(String toastString)
    {
        if(toastString != null && toastString.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Picks the control colors and applies them. -1 means derive the active color from the toolbar
     * theme's primary color; any other value is used directly. The inactive color is the theme's
     * secondary color relative to the active one, or the active color itself when the theme
     * attribute is absent. Play, pause, prev, next and both time labels get the active color, the
     * two mode indicators the inactive one until their update methods retint them.
     */
    private void applyThemeColors(int primaryColor)
    {
        if(primaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme, activeIconColor keeps its previous value, the
            // constructor default on the first call.
            if(toolbarTheme != 0)
            {
                activeIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        }
        else
        {
            activeIconColor = primaryColor;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), activeIconColor);
        }

        // Set the ImageView colors to the activeIconColor
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the TextView colors to the activeIconColor
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(activeIconColor);
        }

        // Set the prev and next button colors to the activeIconColor
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the play mode indicators to inactiveIconColor; they may be changed later if needed
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live track and,
     * for ringtones, a phone radio; each failure shows its own long toast. On success it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type, and that
     * service reports back through broadcasts registered in onStart.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist != null)
            {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if(audioItem != null)
                {
                    if(audioItem.source.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only ringtones need hasPhone.
                        if(hasPhone() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.weldalix.nadaderingmobillegends.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.weldalix.nadaderingmobillegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.weldalix.nadaderingmobillegends.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts one track of this playlist: the playlist index moves, the service gets the whole
     * playlist with offset 0 and auto-resume off, and a play intent carries TRACK_INDEX.
     * playlistView must be non-null here. If the adapter has no item at that index or no service
     * is bound, only the index moves.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioAdapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if(audioAdapter != null)
        {
            item = (AudioItem)audioAdapter.getItem(index);
        }
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.weldalix.nadaderingmobillegends.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null; // Looked up again when needed
            // When not yet bound, the same play intent is used to bind and onServiceConnected
            // refreshes the controls; updateControls runs here only when already bound.
            if(!serviceBound)
            {
                serviceStarted = true;

                // Bind to the service so we can control it
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Builds the fixed label "audio_event" from its parts.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Maps a RingtoneManager type to its display string for messages; any other type throws
     * IllegalArgumentException, so callers must pass one of the three shown types.
     */
    private String getSoundTypeName(int soundType)
    {
        int soundTypeStringId;
        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeStringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeStringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeStringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundTypeStringId);
    }

    /**
     * Records the text in statusText before touching the view, so the value is saved and compared
     * even when the layout lacks the title view.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist with
     * this screen's name, stored modes and class-name id is placed in the manager's static slot
     * before the EXPAND intent starts, and the intent carries the four array ids, the JSON file
     * name and a request to save afterwards. The refresh spinner stays up until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio300469_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio300469/playlist_783603_245788_300469";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio300469_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio300469_track_files);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio300469_track_titles);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio300469_track_descriptions);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio300469_track_types);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILENAME", "Audio300469_playlist.json");
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefresh();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * later, then scrolls to the listIndex saved by savePosition, 0 if none. With a bound service
     * and a playlist it may then start a track: a pending autoplay index first, otherwise track 0
     * when refreshPending is set.
     */
    void refreshList()
    {
        if(playlistView == null)
        {
            return;
        }
        if(playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio300469));
        }
        else
        {
            AudioListAdapter audioAdapter = (AudioListAdapter)playlistView.getAdapter();
            if(audioAdapter != null)
            {
                audioAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // list. A service that is already playing keeps going, and the request is dropped
                // either way.
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(refreshPending)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    // Example: service stopped and refreshPending set starts track 0; a service
                    // already playing this same playlist is left alone.
                    playTrack(0);
                }
            }
            else
            {
                // There was no track specified, so there's no further action to be taken
                return;
            }
            // Reached only after an autoplay or refresh attempt; the early return above leaves
            // refreshPending untouched.
            refreshPending = false;
        }
    }

    /**
     * Returns the preference file that holds PLAYLIST_MODE and REPEAT_MODE, named by a fixed
     * string, unlike getPreferences, which savePosition and refreshList use for this activity's
     * list position.
     */
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences app = getSharedPreferences("com.weldalix.nadaderingmobillegends.AudioActivity", MODE_PRIVATE);
        return app;
    }

    /**
     * Reads the repeat mode from preferences, defaulting to OFF when unset. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist,
     * service and OFF fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and
     * findFirstCompletelyVisibleItemPosition returns -1, plus the playlist's playback state name
     * and current index. Nothing is written when the layout manager is null.
     */
    private void savePosition()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * The gate for most control paths: true only when a service is bound, a playlist exists and
     * the service's playlist is the same playlist as this one.
     */
    private boolean isPlayingPlaylist()
    {
        return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the result is true; from API
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet; a missing manager counts as a phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return(true);
        }
        return(false);
    }

    /**
     * Expands the refresh action view as a progress indicator. When the menu item does not exist
     * yet, progressVisible records the request so onCreateOptionsMenu repeats it; the flag is also
     * saved with the instance state.
     */
    private void showRefresh()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        }
        else
        {
            progressVisible = true;
        }
    }

    /**
     * Collapses the refresh action if present and always clears progressVisible, so a recreated
     * menu does not restart the spinner.
     */
    void hideRefresh()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Resynchronises the seek bar, times, title and buttons with the service. When the service
     * plays this playlist, the bar's maximum is the duration and its position the current
     * position, with -1 shown as 0:00, and position updates every 1000 ms start while playing.
     * Otherwise everything returns to an idle state, the blink stops and the list is redrawn. The
     * seek bar is looked up afresh on each call.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text is recorded, or the no_track placeholder is showing.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String formatted;
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        formatted = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    }
                    setCurrentTime(formatted);
                    int duration = audioService.getDuration();
                    if(duration != -1)
                    {
                        formatted = TimeFormatter.format(duration);
                    }
                    else
                    {
                        formatted = "0:00";
                    }
                    setTotalTime(formatted);
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener
                (
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // fromUser is false for the setProgress calls made by the updater and
                            // receivers, so those never seek; user drags seek only while this
                            // playlist is playing, but always update the time label.
                            if(fromUser && (audioService != null))
                            {
                                if(isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
                );
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // playlistView must be non-null here; the redraw lets the rows reflect that no
                // track of this playlist is active.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the playlist in the manager's static slot, then starts the SAVE action for the JSON
     * file; the PLAYLIST_SAVED broadcast changes nothing here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.action.SAVE", null, this, Audio300469_PlaylistManager.class);
        intent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILENAME", "Audio300469_playlist.json");
        Audio300469_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the current-time blink used while paused; stopBlink ends it.
     */
    private void startBlink()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Acts only once the time view is cached, and forces the label visible so a blink stopped
     * mid-phase never leaves it hidden.
     */
    void stopBlink()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called by the adapter on a row tap; negative indices are ignored and any other index goes to
     * playTrack.
     */
    @Override
    public final void onTrackClicked(int index)
    {
        if(index < 0)
        {
            return;
        }

        playTrack(index);
        String label = getEventName();
        String tag = getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the track
     * index, which onContextItemSelected reads back. Track info (group 6) is offered only for a
     * non-null item, the ringtone entry only with ringtoneEnabled and a phone radio, the others by
     * their flags; an invalid index adds nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index)
    {
        if((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhone())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio300469_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);
        return parents;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    /**
     * Asks the shared static checker, passing the fixed argument "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return(Audio300469.parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    /**
     * Code 50 is the one requestWriteSettings uses to open the system settings screen. If write
     * access is now granted and a request is pending, the flow re-enters setSoundFromPermission
     * for the storage check; if access is still missing, the pending request is dropped. Every
     * code, 50 included, is also passed to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50) // Write Settings
        {
            if(canWriteSettings())
            {
                if(permissionRequestCode != -1 && permissionRequestArg != -1)
                {
                    setSoundFromPermission(permissionRequestCode, permissionRequestArg);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the music controls by view id. Play hands the playlist to the service and starts
     * its current index; pause and stop send the service's action intents. Prev and next drive the
     * service when it plays this playlist, otherwise they only move the local cursor and redraw
     * the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if((view != null))
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    Intent intent;
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                    // A null playlist sends index 0; PLAYER_TYPE is sent as 0.
                    intent.putExtra("com.weldalix.nadaderingmobillegends.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String label = getEventName();
                    String tag = getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev)
            {
                // isPlayingPlaylist being true guarantees audioService is non-null here.
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    // No playback starts; only the playlist cursor moves, and notifyDataSetChanged
                    // makes the adapter rebind its rows.
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getActionNext(), null, this, audioService.getClass()));
                }
                else if(playlist != null)
                {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a context action: the item id is the track index and the group id the action. Groups
     * 1 to 3 pass through write-settings and then storage permission before setAsSound; 4 shares
     * text; 6 opens track info; 11 to 19 download, cancel, play, pause, stop, rewind or delete
     * cached copies. Each of these groups consumes the event even when its flag is off or its
     * checks fail; other groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        AudioItem audioItem = null;
        int index = item.getItemId();
        if(index != -1)
        {
            boolean result;
            int groupId = item.getGroupId();
            switch(groupId)
            {
                case 1:
                    if(!ringtoneEnabled)
                    {
                        result = true;
                    }
                    else
                    {
                        // Example: group 2 on row 4 with write access calls
                        // setSoundFromPermission(2, 4), which ends in setAsSound(4,
                        // TYPE_NOTIFICATION) once storage access is granted; without write access
                        // the same pair is stored and resumed from onActivityResult.
                        if(canWriteSettings())
                        {
                            setSoundFromPermission(1, index);
                            result = true;
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                            result = true;
                        }
                    }
                    break;

                case 2:
                    if(!notificationEnabled)
                    {
                        result = true;
                    }
                    else
                    {
                        if(canWriteSettings())
                        {
                            setSoundFromPermission(2, index);
                            result = true;
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                            result = true;
                        }
                    }
                    break;

                case 3:
                    if(!alarmEnabled)
                    {
                        result = true;
                    }
                    else
                    {
                        if(canWriteSettings())
                        {
                            setSoundFromPermission(3, index);
                            result = true;
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                            result = true;
                        }
                    }
                    break;

                case 4:
                    if(!shareEnabled)
                    {
                        result = true;
                    }
                    else
                    {
                        // msg stays 0 when a share intent was built, so no error toast appears.
                        int msg = 0;
                        if(playlist != null)
                        {
                            audioItem = playlist.getItem(index);
                            if(audioItem != null)
                            {
                                String description = describeItem(audioItem);
                                // describeItem gives an empty string when the item has neither
                                // title nor uri.
                                if(description.length() == 0)
                                {
                                    description = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                msg = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            msg = R.string.error_no_playlist;
                        }
                        if(intent != null)
                        {
                            startActivity(intent);
                            result = true;
                        }
                        else
                        {
                            if(msg != 0)
                            {
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                            result = true;
                        }
                    }
                    break;

                case 6:
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            boolean isStream = audioItem.source.isLiveStream();
                            // onPrepareDialog for dialog 3 reads this item and starts the matching
                            // loader; showTrackInfo later replaces the progress dialog with dialog
                            // 2.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    result = true;
                    break;

                case 11:
                    // Download the track, then play it
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        // Only remote, non-live tracks are downloaded; other items are consumed
                        // without action.
                        if(audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream())
                        {
                            // Each PendingIntent gets its own code from RequestCodes.next();
                            // getService with flags 0 returns an existing PendingIntent for an
                            // equal intent and code, so distinct codes keep this request from
                            // reusing an older one.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent names AudioService and its action directly, without
                            // audioService, which may be null here.
                            Intent playIntent = new Intent("com.weldalix.nadaderingmobillegends.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null)
                            {
                                playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYLIST_MANAGER_PREFIX", Audio300469_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio300469_PlaylistManager.createLoadIntent(this, "Audio300469_playlist.json");
                            // The play intent also carries a PendingIntent that runs the playlist
                            // manager's load of the JSON file, alongside the playlist id, manager
                            // prefix and optional title.
                            playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if(autoplayIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the same URI and autoplay intent.
                                if(audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.weldalix.nadaderingmobillegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;

                case 12:
                    // Download the track without playing it
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream())
                        {
                            // Same fallback as group 11, without an autoplay intent.
                            if(audioCacheService != null)
                            {
                                audioCacheService.requestDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.weldalix.nadaderingmobillegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 13:
                    // Cancelling needs the bound cache service; this group has no intent fallback.
                    if(playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;

                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                case 16:
                    // Pauses only when the row is the current track of the playlist the service is
                    // playing; group 17 applies the same rule to stop.
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getActionPause(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;

                case 17:
                    if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;

                case 18:
                    // Rewind the track to its start
                    if(audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // The current track is sought to 0 in the service and its cached progress
                        // reset; another track only has its cached progress reset, which needs the
                        // cache service.
                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startOffset = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        if(changed)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                case 19:
                    // Delete the cached copy of the track
                    if(playlist != null)
                    {
                        audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            // Falls back to a DELETE intent when the cache service is not bound.
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.weldalix.nadaderingmobillegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
            return result;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order: controls stub, button listeners, list, app name,
     * restored state, autoplay extra, then the playlist, volume stream, banner ad, rotation and
     * colors. The playlist comes from the manager when the track arrays need expanding, or is
     * built from resources and shown at once; while the manager is already loading or expanding,
     * no new request is made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio300469_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            // NO_ID keeps the ids from the music_controls layout, so findViewById finds play,
            // pause and the other controls after inflation.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; the view is used without a null check here.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if(appNameId == -1)
        {
            appNameId = AppNames.getAppNameResId(this);
        }
        boolean needTrackInfo = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // needTrackInfo records that a track-info load was in progress when the activity was
            // recreated.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
            {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                // The restored title is shown before the service reconnects.
                setTrackTitle(statusText);
            }

            // These three flags come back so the refresh action and its spinner reappear as they
            // were.
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 means no autoplay; refreshList or onServiceConnected consumes a real index.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // A running manager job is not restarted; the playlist then arrives through
        // PlaylistManagerReceiver.
        if(!Audio300469_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio300469_track_types, R.array.Audio300469_track_files);
            if(playlistExpandable)
            {
                // refreshNeeded keeps the refresh action; the max age passed below is 0 or
                // DAY_IN_MILLIS, which is 86,400,000 ms.
                refreshNeeded = true;
                // 0 is passed while track info is shown or being fetched.
                loadPlaylist((showingTrackInfo || needTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Non-expandable tracks need no manager: the playlist is built from the four
                // resource arrays with the stored modes and this class name as id, then shown
                // directly.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio300469/playlist_783603_245788_300469";
                builder = builder.fromResources(this, R.array.Audio300469_track_files, R.array.Audio300469_track_titles, R.array.Audio300469_track_descriptions, R.array.Audio300469_track_types);
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // After recreation the flags were restored above, so they are recomputed only on a
            // fresh start.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio300469_track_types, R.array.Audio300469_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner while an expansion is still running.
            if(Audio300469_PlaylistManager.isExpanding(this))
            {
                showRefresh();
            }
        }

        // Hardware volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // reapplies them with the swatch color.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track-info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog; OK and cancel both clear showingTrackInfo. Id 3 is an
     * indeterminate progress dialog; cancelling it cancels the running loader and removes the
     * dialog so the next showDialog(3) builds a fresh one. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener
                (
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if(pendingMetadataTask != null)
                            {
                                pendingMetadataTask.cancel(true);
                                pendingMetadataTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                            }
                        }
                    }
                );
                return progressDialog;
            }

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins share as an always-shown action with its icon or removes it,
     * and keeps the refresh item only when refreshNeeded; a spinner requested before the menu
     * existed is started now through showRefresh.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressVisible)
            {
                showRefresh();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the base class's delayed ad handling, the banner is requested again into
        // contentAdLayout.
        super.onDelayedAdLoad();
        AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info loader and drops the pending item and service reference; the
     * service binding is released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if(pendingMetadataTask != null)
        {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; the processed flag decides whether the base class also sees the
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean processed = false;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist, so
                // refreshList can scroll back to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.share:
                String description = "";
                // Share text prefers the service's current track: the listening_to text built from
                // its now-playing text, plus a space and the URI for a web link. Without a current
                // service track, the playlist's current item goes through describeItem.
                if(audioService != null && audioService.hasCurrentTrack())
                {
                    // Get the name of the current track from the service
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, title);
                    }

                    // Also add the URI if it should be shown
                    AudioItem ai = audioService.getCurrentItem();
                    if(ai != null && ai.isWebLink())
                    {
                        if(description.length() > 0)
                        {
                            // Put a space between the title and uri
                            description += " ";
                        }
                        description += ai.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem ai = playlist.getCurrentItem();
                    description = describeItem(ai);
                }
                // Empty text falls back to listening_to with the app name chosen by appNameId.
                if(description.length() == 0)
                {
                    description = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                processed = true;
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
                }
                processed = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat entries are consumed only when a playlist exists.
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode but leave processed false, so the base class
                // also receives the item.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            default:
                break;
        }
        if(!processed)
        {
            return super.onOptionsItemSelected(item);
        }
        return(true);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, and
     * clears retainingConfig.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    /**
     * Fills a managed dialog before each showing. For dialog 2, each of artist, album, year,
     * stream data and description shows its heading, divider and text only when its string is
     * non-empty. For dialog 3 it starts the loader for pendingTrackItem: an online loader for a
     * new live-stream URL, immediate info for a stream URL equal to lastBadHtml, an asset loader
     * for packaged files, or a file loader otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    // A null or empty title shows the track_has_no_title text.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so the scroll runs after the new text is laid out and the
                            // saved offset can be reached.
                            scrollView.post
                            (
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if(heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3)
        {
            final AudioItem audioItem = pendingTrackItem;
            if(audioItem != null)
            {
                boolean isStream = audioItem.source.isLiveStream();
                if(isStream)
                {
                    // A URL equal to lastBadHtml skips the online fetch and shows the info with
                    // empty metadata.
                    if(isNewHtml(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;
                        TrackResultCallback trackResultCallback = new TrackResultCallback(this, audioItem);
                        OnlineInfoLoader readTask = new OnlineInfoLoader(trackResultCallback);
                        // The loader is kept in pendingMetadataTask so the progress dialog's
                        // cancel and onDestroy can stop it.
                        pendingMetadataTask = readTask;
                        readTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        // Show the track info without stream metadata
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = audioItem;
                    TrackInfoCallback readerCallback = new TrackInfoCallback(this, audioItem);
                    boolean isAsset = audioItem.isAsset();
                    if(isAsset)
                    {
                        AssetInfoLoader readTask = new AssetInfoLoader(readerCallback);
                        pendingMetadataTask = readTask;
                        String filePath = audioItem.uri;
                        AssetManager assets = getAssets();
                        try
                        {
                            // playlist must be non-null here. Example: folder "sounds" and URI
                            // "a.mp3" open "sounds/a.mp3"; a null or empty folder uses the URI
                            // alone.
                            String dir = playlist.folder;
                            if(dir != null && !"".equals(dir))
                            {
                                filePath = dir + "/" + filePath;
                            }
                            AssetFileDescriptor assetFd = assets.openFd(filePath);
                            readTask.execute(new AssetFileDescriptor[] { assetFd });
                        }
                        catch(IOException e)
                        {
                            // On a failed open the pending markers are cleared and
                            // TrackInfoRunnable is posted with the item instead of running a
                            // loader.
                            e.printStackTrace();
                            pendingMetadataTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                            {
                                handler.post(new TrackInfoRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        FileInfoLoader readTask = new FileInfoLoader(readerCallback);
                        pendingMetadataTask = readTask;
                        readTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else if(handler != null)
            {
                // With no pending item, TrackInfoErrorRunnable is posted instead.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
     * shows; a repeat mode outside the three handled values selects the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if(shuffleMode != null)
        {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if(subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeItemId = ((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if(modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch(mode)
                {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeItemId);
                if(modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Finishes a storage permission request started by setSoundFromPermission; codes 1 to 3 match
     * the type codes used there. A grant calls setAsSound with the stored track index; a denial or
     * an empty result does nothing. Example: code 3 granted with index 7 calls setAsSound(7,
     * TYPE_ALARM). The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestArg = -1;
    }

    /**
     * Only expandable playlists are refreshed on return from stopped: the ad manager resumes, an
     * EXPANDED status from the manager re-expands, and a SAVED status reloads with a one-day max
     * age; any other status leaves the playlist as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio300469_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the track-info and refresh state under the keys onCreate reads back. The pending item
     * is stored only when present, and the scroll offset is taken from the live view only while
     * the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if(view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to the service and the broadcast sources each time the activity becomes visible.
     * Binding is asynchronous, so the final updateControls may run before a connection exists;
     * onServiceConnected repeats it. Each receiver is created and registered only when its field
     * is null, and onStop nulls the fields, so each start registers once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceStarted)
        {
            // Set before binding, so a second onStart before onStop does not bind again.
            serviceStarted = true;

            // Bind to the audio service so it can be controlled from here
            Intent intent = new Intent("com.weldalix.nadaderingmobillegends.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.weldalix.nadaderingmobillegends.broadcast.STATE_CHANGED");
            filter.addAction("com.weldalix.nadaderingmobillegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.weldalix.nadaderingmobillegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.weldalix.nadaderingmobillegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.weldalix.nadaderingmobillegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.weldalix.nadaderingmobillegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.weldalix.nadaderingmobillegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateControls();
    }

    /**
     * Releases what onStart acquired: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache task, unbinds if a bind was made, unregisters the
     * three receivers, drops cached views and collapses the spinner. Broadcasts sent while stopped
     * are missed; the next onStart calls updateControls to catch up.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Audio300469_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceStarted)
        {
            // unbindService is called only after a matching bindService, tracked by
            // serviceStarted.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references so they can be looked up again if necessary
        trackTitleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * Receives the toolbar swatch colors; -1 for background leaves the controls panel as it is,
     * and the primary color, or -1 for the theme default, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int primary)
    {
        if(background != -1)
        {
            // Get the color to use as the background of the controls panel
            toolbarColor = background;
            LinearLayout controlsPanel = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsPanel != null)
            {
                controlsPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primary);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each run flips the current-time label between visible and invisible, so the time flashes
     * while paused; stopBlink stops it and makes the label visible again.
     */
    private Blinker blinker = new Blinker
    (
        new Runnable()
        {
            @Override
            public void run()
            {
                if(currentTimeView != null)
                {
                    currentTimeView.setVisibility((blinkState ? View.VISIBLE : View.INVISIBLE));
                    blinkState = !blinkState;
                }
            }
        }
    );

    /**
     * Receives the bound AudioService. It refreshes the controls, starts the blink when this
     * playlist is paused, and reconciles playlists: an empty service gets this playlist without
     * playing, and when both hold the same playlist the activity adopts the service's instance. A
     * pending autoplay index or refreshPending then starts playback, and the mode indicators are
     * redrawn from preferences.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Update the state now that we have a reference to the service
            updateControls();

            if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }
            if(playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if(audioServicePlaylist == null || audioServicePlaylist.getCount() == 0)
                {
                    // AudioService has no playlist; set it to the current playlist but don't play anything yet
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                    if(samePlaylist)
                    {
                        // After this assignment the activity and the service share one Playlist
                        // object, so index, shuffle and repeat changes on either side are seen by
                        // both.
                        playlist = audioServicePlaylist;
                        audioService.startOffset = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // Unlike refreshList, this plays the autoplay track without checking the service's
                // state.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if(refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Update the mode indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared and audioService keeps its reference. onStop still
            // unbinds, since serviceStarted stays set.
            serviceBound = false;
        }
    };

    /**
     * On connect it sets audio_cache.dat as the current file and then calls loadAndMerge with this
     * screen's own cache file; on disconnect the flag and pending request are cleared while
     * audioCacheService keeps its reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio300469_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Updates the seek bar and time label once a second. It reposts itself only while the service
     * is playing, so the chain ends on pause or stop, when onStop nulls seekBar, or without a
     * service.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles the cache entries of every playlist item with the files on
     * disk and with playback. The activity field must be set before execute. With a bound service
     * it also resumes queued downloads, marks stale playing or streaming entries as stopped, and
     * marks the current track as streaming, playing or paused. The result says whether anything
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask
    extends AsyncTask
    {
        Audio300469 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // With cache keeping disabled, exists stays false, so every entry with the
                // downloaded flag loses it; a downloaded entry whose file is present keeps its
                // flag only when caching is enabled.
                boolean isKeepCache = CacheSettings.isCacheEnabled();
                boolean isResumeQueued = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if(playingPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When another playlist is playing, the current item is the empty item,
                        // and playingPlaylist being false keeps the current-track marking below
                        // from running.
                        currentItem = AudioItem.empty();
                    }
                    int length = activity.playlist.getCount();
                    for(int i = 0; i < length && !(isCancelled()); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                        {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isSameAudio = audioItem.isSame(currentItem);
                        if(activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if(item.downloaded)
                            {
                                boolean exists = false;
                                if(isKeepCache && activity.audioCacheService != null)
                                {
                                    String path = item.fileName;
                                    if(path != null && path.length() > 0)
                                    {
                                        exists = (new File(activity.audioCacheService.getPath(path)).exists());
                                    }
                                }
                                if(!exists)
                                {
                                    // The cached file is gone or not kept, so clear the downloaded flag
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if(item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An entry in the DOWNLOADED state without the downloaded flag
                                // gets the flag back when its file exists, otherwise its state
                                // becomes NONE; either way the list is redrawn.
                                boolean exists = false;
                                if(isKeepCache && activity.audioCacheService != null)
                                {
                                    String path = item.fileName;
                                    if(path != null && path.length() > 0)
                                    {
                                        exists = (new File(activity.audioCacheService.getPath(path)).exists());
                                    }
                                }
                                if(exists)
                                {
                                    // The cached file exists, so mark it as downloaded again
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    // The file doesn't exist anymore, so clear its state
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = item.state;
                            // Queued entries resume only when auto-download is enabled and the
                            // track is remote and not live.
                            if(isResumeQueued && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                // Resume the queued download
                                if(audioItem.isRemote() && !audioItem.source.isLiveStream())
                                {
                                    activity.audioCacheService.requestDownload(audioItem.uri);
                                }
                            }
                            else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // A playing or streaming entry that is not the service's current
                                // track of this playlist becomes STOPPED.
                                if(!playingPlaylist || !isSameAudio)
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other state leaves it unchanged.
                        if((playingPlaylist && isSameAudio))
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run: downloaded entries whose file
                    // exists are skipped, others lose the flag, DOWNLOADED entries are restored or
                    // reset, and entries in other states are skipped.
                    int length = activity.playlist.getCount();
                    for(int i = 0; i < length && !(isCancelled()); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null)
                        {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if(activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem item = activity.audioCacheService.getItem(uri);
                            if(item.downloaded)
                            {
                                boolean exists = false;
                                if(isKeepCache && activity.audioCacheService != null)
                                {
                                    String path = item.fileName;
                                    if(path != null && path.length() > 0)
                                    {
                                        exists = (new File(activity.audioCacheService.getPath(path)).exists());
                                    }
                                }
                                if(exists)
                                {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else if(item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = false;
                                if(isKeepCache && activity.audioCacheService != null)
                                {
                                    String path = item.fileName;
                                    if(path != null && path.length() > 0)
                                    {
                                        exists = (new File(activity.audioCacheService.getPath(path)).exists());
                                    }
                                }
                                if(exists)
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }

            return(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws only when the pass changed something and was not cancelled.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed)
            {
                if(activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's static
     * current playlist, apply the stored modes, reconcile it with the service, redraw the list and
     * indicators, and hand it to the service when the service held this playlist or none. LOADED
     * also saves it back and refreshes the controls; EXPANDED hides the spinner. NOT_LOADED starts
     * an expansion, and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String status;
            if("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean wasPlaying = false;
                if(audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if(currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist))
                    {
                        // Also true when the service holds no playlist, so a fresh service
                        // receives the new list.
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio300469_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through savePlaylist right after it is
                    // shown.
                    savePlaylist();

                    if(wasPlaying)
                    {
                        // Hand the loaded playlist to the AudioService only if it was playing the app's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updateControls();
                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = false;
                if(audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if(currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist))
                    {
                        wasPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio300469_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(wasPlaying)
                    {
                        // Hand the expanded playlist to the AudioService only if it was playing the app's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // Hidden even when the manager had no playlist to hand back.
                hideRefresh();
            }
            else if("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.weldalix.nadaderingmobillegends.Audio300469.PlaylistManager.broadcast.ERROR".equals(action))
            {
                status = intent.getStringExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the service's local broadcasts while it plays this playlist. STATE_CHANGED updates
     * buttons, blink, bar and title per state and redraws the list; POSITION_CHANGED moves the bar
     * and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String extra;

            // Ignore these events unless this activity's playlist is the one being played
            if(!isPlayingPlaylist())
            {
                return;
            }

            if("com.weldalix.nadaderingmobillegends.broadcast.STATE_CHANGED".equals(action))
            {
                extra = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.STATE");
                // The state name must match a PlaybackState constant; a missing extra makes
                // valueOf throw NullPointerException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(extra);
                switch(playbackState)
                {
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Paused shows the play button and blinks the current time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    case Stopped:
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // Example: a title "Song" becomes empty on stop, while the no_track
                        // placeholder is kept.
                        if(statusText != null &&
                        !statusText.equals(getString(R.string.no_track))
                        )
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateControls restarts the once-a-second position updates for the new
                        // playing state.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows; playlistView must be non-null.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.weldalix.nadaderingmobillegends.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int progress = intent.getIntExtra("com.weldalix.nadaderingmobillegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if("com.weldalix.nadaderingmobillegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track; when the service is stopped and a real title is
                // showing, the new text is replaced by an empty string instead.
                extra = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.NOW_PLAYING_TEXT");
                // Listen for this to get the name of the currently-playing item
                if(extra == null || extra.length() == 0)
                {
                    extra = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        extra = "";
                    }
                }
                setTrackTitle(extra);
            }
            else if("com.weldalix.nadaderingmobillegends.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.weldalix.nadaderingmobillegends.broadcast.ERROR".equals(action))
            {
                // Show the error message in place of the track title
                String msg = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.ERROR_MESSAGE");
                if(msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.weldalix.nadaderingmobillegends.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.weldalix.nadaderingmobillegends.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
