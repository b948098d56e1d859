/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek, next and previous commands to a bound AudioService. A second
 * bound AudioCacheService handles downloads, deletes and stored progress, and a background task
 * lines up each row's cache flags with the files on disk and with what is playing. Three local
 * broadcast receivers, registered in onStart and removed in onStop, update the controls when
 * playback changes and take in playlists loaded or expanded by Audio300461_PlaylistManager.
 * Shuffle and repeat modes are stored in a named preferences file, so they survive reloads. The
 * context menu also sets a track as ringtone, notification or alarm sound, after a chain of
 * write-settings and storage permission steps that share two pending-request fields.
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

public class Audio300461 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf does not return null (it
	 * throws for an unknown name), so the fallback chain below runs only when getPrefs returns
	 * null. It then uses the activity playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}//if
		return repeatMode;
	}//getRepeatMode

	/**
	 * Same lookup as getRepeatMode but for shuffle, stored under "PLAYLIST_MODE" and defaulting to
	 * SEQUENTIAL. The playlist and service fallbacks are reached only when no preferences object
	 * is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}//if
		return shuffleMode;
	}//getShuffleMode

	/**
	 * Shuffle and repeat modes live in this named file, which is separate from the
	 * activity-private getPreferences(0) file that savePosition and refreshList use for scroll
	 * position.
	 */
	private SharedPreferences getPrefs() 
	{
		return getSharedPreferences("com.weldalix.nadaderingmobillegends.AudioActivity", MODE_PRIVATE);
	}//getPrefs

	/**
	 * Stores the first fully visible row so refreshList can scroll back to it, plus the playlist's
	 * playback state and current track when a playlist exists. NO_POSITION (-1, for example while
	 * the list is empty) is stored as row 0, so the later scrollToPosition gets a valid index.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}//if
			}//if
		}//if
	}//savePosition

	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist. Most controls use this to decide whether to command the service or change only the
	 * local list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}//isPlayingCurrentPlaylist

	/**
	 * Applies the mode to the activity playlist and to the service's copy, updates the indicator,
	 * stores the mode and shows an optional toast. The service copy is shuffled here only when
	 * there is no activity playlist or its tracks differ from the activity's, so the same tracks
	 * are not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !audioServicePlaylist.hasSameTracks(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}//setShuffleMode

	/**
	 * Pushes the repeat mode to the service and the local playlist, then updates the indicator,
	 * stores it under "REPEAT_MODE", and shows the toast when the text is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}//setRepeatMode

	/**
	 * Checks reachability of the parent screen through the shared static ParentChecker, passing
	 * the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}//isParentReachable

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}//getParentClassNamesArray

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}//setContentView

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so this returns true.
	 * From M on, it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() 
	{
		boolean writeAllowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeAllowed = Settings.System.canWrite(this);
		}
		return writeAllowed;
	}//canWriteSettings

	/**
	 * Remembers the pending ringtone request, then asks the user to open the system write-settings
	 * screen. Request code 50 marks the return in onActivityResult, which resumes the request.
	 * Declining or cancelling resets both pending fields to -1.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int itemNumber)
	{
		permissionRequestCode = requestCode;
		permissionTrackType = itemNumber;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.weldalix.nadaderingmobillegends"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackType = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				permissionRequestCode = -1;
				permissionTrackType = -1;
			}
		});
	}//requestWriteSettingsAndSet

	/**
	 * Pending request for the ringtone flow: the code (1 ringtone, 2 notification, 3 alarm) and
	 * the playlist row. Both are -1 when nothing is pending, and every end of the flow resets
	 * them.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackType = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// 50 is the code passed to startActivityForResult for the write-settings screen. Settings
		// are checked again here rather than by resultCode, because permission is read from the
		// system state.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Settings may now be written, so retry the pending request.
				if (permissionRequestCode != -1 && permissionTrackType != -1) {
					checkPermissionAndSetRingtone(permissionRequestCode, permissionTrackType);
				}
			} else {
				// If permission request was denied, reset it.
				permissionRequestCode = -1;
				permissionTrackType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}//onActivityResult

	/**
	 * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. The request code doubles as
	 * the permission request code, so onRequestPermissionsResult can map 1, 2 or 3 back to a
	 * ringtone type. The pending fields are set first because the grant may arrive asynchronously.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, final int itemIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackType = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown (the user denied before), an
			// explanation dialog comes first. Only OK goes on to the system permission prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio300461.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrackType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						permissionRequestCode = -1;
						permissionTrackType = -1;
					}
				});
			} else {				
				ActivityCompat.requestPermissions(Audio300461.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission is already held, so the sound is set at once. For example, code 2 with
			// row 5 calls setRingtone(5, TYPE_NOTIFICATION). Unknown codes set nothing, but the
			// pending state is cleared either way.
			switch (requestCode) {
			case 1:
				setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}//switch
			permissionRequestCode = -1;
			permissionTrackType = -1;
		}//if
	}//checkPermissionAndSetRingtone

	/**
	 * Finishes the storage-permission step using the row saved in permissionTrackType. An empty
	 * grantResults (the prompt was interrupted) or a denial sets nothing. Other request codes go
	 * to the superclass, and the pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) 
	{
		switch (requestCode) 
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == 
					PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 
					PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 
					PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}//switch
		permissionRequestCode = -1;
		permissionTrackType = -1;
	}//onRequestPermissionsResult

	/**
	 * On coming back to the screen, an expandable playlist is refreshed from what the manager last
	 * recorded. It is expanded again if it was expanded, or reloaded from the saved file if that
	 * file is under a day old.
	 */
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Audio300461_PlaylistManager.getStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day.
				final long MAX_AGE_1_DAY = 24 * 60 * 60 * 1000;
				loadPlaylist(MAX_AGE_1_DAY);
			}
		}
	}//onRestart

	/**
	 * Set when the framework asks for a non-configuration instance (during a configuration change)
	 * and cleared at the next onPause.
	 */
	private boolean configRetained = false;

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}//onRetainCustomNonConfigurationInstance

	@Override
	protected void onPause() 
	{
		super.onPause();
		savePosition();
		configRetained = false;
	}//onPause

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}//getHandleCustomWindowColor

	/**
	 * State for the track-info dialog (id 2) and its progress dialog (id 3). It is saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after rotation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoLoader<?, ?> trackInfoLoader;
	/**
	 * Compared against a live stream's uri by isNewHtml to decide whether online metadata must be
	 * fetched. It is volatile because loaders may run on other threads.
	 */
	volatile String lastHtml;

	/**
	 * Reuses one cached Toast, so quick repeated toggles replace the text instead of queuing
	 * several toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}//if
	}//showToast

	/**
	 * The same listener handles OK and Cancel, so callers branch on the `which` argument. Back or
	 * outside-tap dismissal goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(message)
			 .setPositiveButton(android.R.string.ok, listener)
			 .setNegativeButton(android.R.string.cancel, listener)
			 .setOnCancelListener(cancelListener);
		alert.create().show();
	}//showConfirmDialog

	/**
	 * Dispatches context-menu picks by group id. The item id is the playlist row that
	 * onItemContextMenu stored, so menuItemIndex is a track index. Group ids 1 to 3 start the
	 * ringtone flow with request codes 1 to 3, and the other groups act on the track directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean result = true;
		int menuItemIndex = item.getItemId();
		// An item id of -1 carries no row, so it is left to the superclass.
		if (menuItemIndex == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		Intent intent;
		
		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				// With settings writable the flow skips straight to the storage-permission step.
				// Otherwise it first detours through the system settings screen.
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(1, menuItemIndex);
				} else {
					requestWriteSettingsAndSet(1, menuItemIndex);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(2, menuItemIndex);
				} else {
					requestWriteSettingsAndSet(2, menuItemIndex);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(3, menuItemIndex);
				} else {
					requestWriteSettingsAndSet(3, menuItemIndex);
				}
			}
			break;
		case 4:
			if (shareEnabled) {
				intent = null;
				if (playlist != null) {
					AudioItem shareItem = playlist.getItem(menuItemIndex);
					if (shareItem != null) {
						// listeningText returns "" when the item has neither title nor uri. The
						// share then falls back to a "listening to" line built from the app name.
						String shareText = listeningText(shareItem);
						if (shareText.length() == 0) shareText = getString(
								R.string.listening_to, AppNames.getAppName(this, appNameId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, 
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}//if
				if (intent != null) {
					startActivity(intent);
				}//if
			}
			break;
		// Group 11 downloads a remote, non-live track and plays it when done. The play-after
		// intent carries the row, playlist id, manager prefix, optional title, and a PendingIntent
		// that reloads the saved playlist, so the service can rebuild the playlist before playing.
		case 11:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(menuItemIndex);
				if (downloadItem != null && downloadItem.isRemote() && 
						!downloadItem.source.isLiveStream()) {
					int startId = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String downloadTitle = downloadItem.title;
					{
						Intent playAfterDownloadIntent = new Intent(
								"com.weldalix.nadaderingmobillegends.audio.action.PLAY", null,
								this, AudioService.class);
						playAfterDownloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.TRACK_INDEX", 
								menuItemIndex);
						playAfterDownloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playAfterDownloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYLIST_ID", 
									currentPlaylist.id);
						}
						playAfterDownloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYLIST_MANAGER_PREFIX",
								Audio300461_PlaylistManager.getActionPrefix());
						if (downloadTitle != null && !downloadTitle.isEmpty()) {
							playAfterDownloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.TITLE", downloadTitle);
						}
						Intent loadPlaylistIntent = Audio300461_PlaylistManager.createLoadIntent(this, 
								"Audio300461_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// With flags 0, an existing PendingIntent that matches on action,
						// component and request code, ignoring extras, would be reused with its
						// old extras. Distinct codes stop one download's play-after intent from
						// picking up another track's index or title.
						playAfterDownloadIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, RequestCodes.next(), 
								loadPlaylistIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, startId,
								playAfterDownloadIntent, 0);
						if (pi != null) {
							// If the cache service is bound it is called directly. Otherwise the
							// same download is requested by starting the service with a DOWNLOAD
							// intent carrying the autoplay PendingIntent.
							if (cacheService != null) {
								cacheService.download(downloadItem.uri, false, true, pi);
							} else {
								intent = new Intent("com.weldalix.nadaderingmobillegends.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY", true);
								intent.putExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}//if
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}//if
					}//block
				}//if
			}//if
			break;
		// Group 12 queues a download with no autoplay, either through the bound cache service or
		// by starting it with AUTOPLAY false.
		case 12:
			if (playlist != null) {
				AudioItem downloadItem = playlist.getItem(menuItemIndex);
				if (downloadItem != null && downloadItem.isRemote() && 
						!downloadItem.source.isLiveStream()) {
					if (cacheService != null) {
						cacheService.requestDownload(downloadItem.uri);
					} else {
						intent = new Intent("com.weldalix.nadaderingmobillegends.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", downloadItem.uri);
						intent.putExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY", false);
						startService(intent);
					}//if
				}//if
			}//if
			break;
		// Group 13 cancels a download only when the cache service is bound; with no binding there
		// is nothing to cancel through.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem downloadItem = playlist.getItem(menuItemIndex);
				if (downloadItem != null) {
					cacheService.cancelDownload(downloadItem.uri);
				}//if
			}//if
			break;
		// Groups 14 and 15 both start playback of the chosen row.
		case 14:
		case 15:
			playTrack(menuItemIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause and stop (group 17 below) act only when the service is playing this playlist and
		// the row is valid. startOffset is cleared and auto-resume turned off, so the service does
		// not resume from an old offset.
		case 16:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (playlist.isValidIndex(menuItemIndex)) {
					audioService.startOffset = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getActionPause(), 
							null, this, audioService.getClass());
					startService(pauseIntent);
				}//if
			}//if
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				if (playlist.isValidIndex(menuItemIndex)) {
					audioService.startOffset = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getActionStop(), 
							null, this, audioService.getClass());
					startService(stopIntent);
				}//if
			}//if
			break;
		// Group 18 rewinds the row to the start. If this playlist is in the service, it seeks to 0
		// and clears the stored progress. Otherwise it only clears the stored progress, which
		// needs the cache service. Rows are redrawn only if something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(menuItemIndex)) {
					audioService.startOffset = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
					changed = true;
				}//if
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}//if
			}//if
			break;
		// Group 19 deletes the track's cached file, directly when bound or through a DELETE intent
		// to the cache service.
		case 19:
			if (playlist != null) {
				AudioItem deleteItem = playlist.getItem(menuItemIndex);
				if (deleteItem != null) {
					if (cacheService != null) {
						cacheService.deleteItem(deleteItem.uri);
					} else {
						intent = new Intent("com.weldalix.nadaderingmobillegends.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", deleteItem.uri);
						startService(intent);
					}
				}//if
			}//if
			break;
		// Track info: remembers the item and shows progress dialog 3. Its onPrepareDialog starts
		// the loader that fills the info dialog.
		case 6:
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(menuItemIndex);
				if (infoItem != null) {
					infoItem.source.isLiveStream();
					trackInfoItem = infoItem;
					showDialog(3);
				}
			}
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}//switch
		
		return result;
	}//onContextItemSelected

	/**
	 * Swaps the progress dialog for the info dialog (id 2) filled from the item and optional
	 * stream metadata. Loader state is cleared first so dialog 3's cancel handler no longer
	 * cancels anything. The UI work is posted to the handler built in the constructor, so it runs
	 * on that thread even when called from a loader.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		trackInfoLoader = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					removeDialog(3);
					// The shared empty() instance means no stream metadata, so the shoutcast
					// section is left blank and onPrepareDialog hides it.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						String title = item.title;
						if (metadata.getStreamTitle().length() > 0) {
							title = title + newLine + newLine + metadata.getStreamTitle();
						}
						// A non-zero status counts as online. The listener, peak, max and bitrate
						// lines are formatted from resources and joined by the platform line
						// separator.
						int onlineStatus = metadata.status != 0 ? R.string.metadata_status_online : 
							R.string.metadata_status_offline;
						String statusString = getString(onlineStatus);
						String currentListenerFormat = getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						String peakListenerFormat = getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						String maxListenerFormat = getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						String bitrateFormat = getString(R.string.metadata_bitrate,
								metadata.bitrate);
						String meta = statusString + newLine + currentListenerFormat + newLine +
								peakListenerFormat + newLine + maxListenerFormat + newLine +
								bitrateFormat;
						trackInfoTitle = title;
						trackInfoShoutcast = meta;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}//if
	}//showTrackInfo

	/**
	 * Dialog 2 is the track-info view and dialog 3 an indeterminate progress dialog shown while
	 * metadata loads. Both are managed dialogs, so onPrepareDialog refills them each time they are
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// showingTrackInfo records whether dialog 2 is open, so
						// onSaveInstanceState can save its scroll offset and onCreate can restore
						// it.
						@Override
						public void onClick(DialogInterface dialog,
								int which) 
						{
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
			final AlertDialog alertDialog = builder.create();
			dialog = alertDialog;
			break;
		case 3:
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				// Cancelling the progress dialog stops a running loader and drops the request, so
				// no info dialog appears later.
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						trackInfoItem = null;
						removeDialog(3);
					}//if
				}
			});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}//switch
		return dialog;
	}//onCreateDialog

	/**
	 * True only for a non-null string that differs from lastHtml. For example, with lastHtml null,
	 * any non-null uri counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}//isNewHtml

	/**
	 * Background pass that reconciles each playlist row's cache record with the files on disk and
	 * with the service's playback. It returns true if any record changed, and then the rows are
	 * redrawn on the UI thread. The activity field must be set before execute(), because
	 * doInBackground dereferences it without a check.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio300461 activity;

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			boolean itemsChanged = false;

			// Nothing is done without both a playlist and a bound cache service. The loop stops
			// early once the task is cancelled, as onStop does.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				AudioItem playingTrackItem = AudioItem.empty();
				boolean isSamePlaylist = false;
				if (activity.audioService != null) {
					isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isSamePlaylist) {
						playingTrackItem = activity.audioService.getCurrentItem();
					}
					int playlistSize = activity.playlist.getCount();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String path = item.uri;
							// AudioItem.empty() stands in when the service plays another playlist,
							// so no row matches as the current track.
							boolean currentTrack = item.isSame(playingTrackItem);
							if (activity.cacheService.hasItem(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								// A row marked downloaded loses the mark when caching is off or
								// its file is gone. A row in the DOWNLOADED state without the mark
								// gets the mark if the file exists, or falls back to NONE
								// otherwise.
								if (cacheItem.downloaded) {
									boolean isCached = keepCached && activity.audioCacheExists(cacheItem.fileName);
									if (!isCached) {
										activity.cacheService.setDownloaded(path, false);
										itemsChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached = keepCached && activity.audioCacheExists(cacheItem.fileName);
										if (isCached) {
											activity.cacheService.setDownloaded(path, true);
										} else {
											activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
										}
										itemsChanged = true;
									}//if
								}//if
								CacheItem.CacheState currentState = cacheItem.state;
								// A QUEUED row is sent for download only when auto-download is on
								// and the track is remote and not a live stream. A row still
								// marked PLAYING or STREAMING that is not the service's current
								// track is reset to STOPPED.
								if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.source.isLiveStream()) {
										activity.cacheService.requestDownload(item.uri);
									}//if
								} else if (currentState == CacheItem.CacheState.PLAYING ||
										currentState == CacheItem.CacheState.STREAMING) {
									if (!isSamePlaylist || !currentTrack) {
										activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}//if
								}//if
							}//if
							// The service's current track then gets its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused. It is left alone when
							// stopped.
							if (isSamePlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(path, CacheItem.CacheState.PLAYING);
									}									
									itemsChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(path, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}//if
						}//if
					}//for
				} else {	// audioService == null
					// With no playback service only the downloaded-mark rules apply, because
					// nothing can be the current track.
					int playlistSize = activity.playlist.getCount();
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String path = item.uri;
							if (activity.cacheService.hasItem(path)) {
								CacheItem itemCache = activity.cacheService.getItem(path);
								if (itemCache.downloaded) {
									boolean isCached = keepCached && activity.audioCacheExists(itemCache.fileName);
									if (!isCached) {
										activity.cacheService.setDownloaded(path, false);
										itemsChanged = true;
									}//if
								} else {
									if (itemCache.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached = keepCached && activity.audioCacheExists(itemCache.fileName);
										if (isCached) {
											activity.cacheService.setDownloaded(path, true);
										} else {
											activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
										}
										itemsChanged = true;
									}//if
								}//if
							}//if
						}//if
					}//for
				}//if
			}//if

			return itemsChanged;
		}//doInBackground

		@Override
		protected void onCancelled() 
		{
		}//onCancelled

		/**
		 * Runs on the UI thread, and only redraws when the pass finished uncancelled and changed
		 * something.
		 */
		@Override
		protected void onPostExecute(Boolean itemsChanged) 
		{
			if (!isCancelled() && itemsChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}//if
				}//if
			}//if
		}//onPostExecute
	}//class PlaylistCacheTask

	/**
	 * The share item is pinned to the toolbar. The refresh item exists only for expandable
	 * playlists. If an expand began before the menu existed, its spinner is started here from the
	 * remembered flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
		    }//if
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshIndicator();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}//if
		return super.onCreateOptionsMenu(inflater, menu, false);
	}//onCreateOptionsMenu

	/**
	 * Shows progress by expanding the refresh item's action view. If the menu is not built yet, it
	 * sets startProgressWhenReady so onCreateOptionsMenu starts it later.
	 */
	void startRefreshIndicator()
	{
		boolean shouldStartWhenReady;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			shouldStartWhenReady = false;
		} else {
			shouldStartWhenReady = true;
		}//if
		startProgressWhenReady = shouldStartWhenReady; 	// Save current state
	}//startRefreshIndicator

	/**
	 * Collapses the spinner and clears the deferred-start flag, so a menu built afterwards does
	 * not show progress.
	 */
	private void stopRefreshIndicator()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}//if
		startProgressWhenReady = false;		// Save current state
	}//stopRefreshIndicator

	/**
	 * Checks the submenu entries that match the stored modes. For example, a stored ONE_TRACK
	 * checks repeat_mode_single, and any shuffle mode other than SEQUENTIAL checks
	 * shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		int id;

		MenuItem shuffleText = menu.findItem(R.id.shuffle_mode);
		if (shuffleText != null) {
			SubMenu subMenu = shuffleText.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleCbItem = subMenu.findItem(id);
				if (shuffleCbItem != null) {
					shuffleCbItem.setChecked(true);
				}//if
			}//if
		}//if

		MenuItem repeatText = menu.findItem(R.id.repeat_mode);
		if (repeatText != null) {
			SubMenu subMenu = repeatText.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}//switch
				MenuItem repeatRbItem = subMenu.findItem(id);
				if (repeatRbItem != null) {
					repeatRbItem.setChecked(true);
				}//if
			}//if
		}//if
		return super.onPrepareOptionsMenu(menu);
	}//onPrepareOptionsMenu

	/**
	 * Returns true when this switch handles the item or the superclass does. Shuffle items set
	 * processed to false after acting, so the superclass still sees them. Repeat items count as
	 * processed only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(intent);
			}//if
			break;
		// Always answers with the no-current-track toast and does not move the list.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			processed = false;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			processed = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				processed = false;
			}//if
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				processed = false;
			}//if
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				processed = false;
			}//if
			break;
		// Shares the service's now-playing text, with the uri appended for web links. Without a
		// current track in the service it shares the local playlist's current item. If both give
		// nothing, it shares a line built from the app name.
		case R.id.share:
			{
				String shareText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && 
							!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}//if
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = listeningText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) shareText = getString(
						R.string.listening_to, AppNames.getAppName(this, appNameId));
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
			}
			break;
		default:
			processed = false;
			break;
		}//switch
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}//onOptionsItemSelected

	/**
	 * Caches the title in statusText, which updateControls and the receivers compare with the
	 * no-track string. The view is looked up lazily because onStop and playTrack reset it to null.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}//if
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}//if
	}//setTrackTitle

	private void setCurrentTime(String elapseTime)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}//if
		if (currentTimeView != null) {
			currentTimeView.setText(elapseTime);
		}//if
	}//setCurrentTime

	private void setTotalTime(String totalTime)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}//if
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}//if
	}//setTotalTime

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAge. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
	 * triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.action.LOAD",
				null, this, Audio300461_PlaylistManager.class);
		loadIntent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILENAME", 
				"Audio300461_playlist.json");
		loadIntent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}//loadPlaylist

	/**
	 * Hands the manager an empty playlist that carries the name, id and stored modes, then asks it
	 * to expand the track resource arrays into it and save the result. PLAYLIST_EXPANDED, or an
	 * ERROR with status ERROR_EXPANDING, stops the spinner started at the end.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio300461_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio300461/playlist_783603_245788_300461";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The class name serves as the playlist id, the same id the resource-built playlist in
		// onCreate gets.
		builder.id = getClass().getName();
		Playlist builtPlaylist = builder.build();
		Audio300461_PlaylistManager.setCurrentPlaylist(builtPlaylist);
		expandIntent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio300461_track_files);
		expandIntent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio300461_track_titles);
		expandIntent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio300461_track_descriptions);
		expandIntent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio300461_track_types);
		expandIntent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILENAME",
				"Audio300461_playlist.json");
		expandIntent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshIndicator();
	}//expandPlaylist

	/**
	 * Fills the managed dialogs just before they show. Dialog 2 copies the stored track-info
	 * strings, and dialog 3 starts the loader that will later produce dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id) 
		{
		case 2:
			// Each section's heading, divider and text are hidden together when the value is null
			// or empty. For example, a live stream with no metadata hides artist, album, year and
			// shoutcast and shows only title and description.
			if (showingTrackInfo && trackInfoView != null) {
				// Set the text in the title view.
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}
				
				// Set the text in the artist view.
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeader != null) artistHeader.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				} else {
					if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				
				// Set the text in the album view.
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeader != null) albumHeader.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				} else {
					if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				
				// Set the text in the year view.
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeader != null) yearHeader.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				} else {
					if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				
				// Set the text in the shoutcast view.
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				} else {
					if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				
				// Set the text in the description view.
				View trackDescriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (trackDescriptionHeader != null) trackDescriptionHeader.setVisibility(View.GONE);
					if (trackDescriptionLine != null) trackDescriptionLine.setVisibility(View.GONE);
					if (trackDescriptionText != null) trackDescriptionText.setVisibility(View.GONE);
				} else {
					if (trackDescriptionHeader != null) trackDescriptionHeader.setVisibility(View.VISIBLE);
					if (trackDescriptionLine != null) trackDescriptionLine.setVisibility(View.VISIBLE);
					if (trackDescriptionText != null) {
						trackDescriptionText.setText(trackInfoDescription);
						trackDescriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout. Scrolling before the text
						// is measured would leave the restored offset at 0.
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});						
						}//if
					}//if
				}//if
			}//block
			break;
		// Dialog 3 chooses a loader by source: live streams use the online loader, assets an asset
		// loader on an opened file descriptor, and other tracks a file loader. A live stream whose
		// uri equals lastHtml skips loading and shows the info dialog without metadata.
		case 3:
			if (trackInfoItem != null) {
				final AudioItem infoItem = trackInfoItem;
				if (infoItem.source.isLiveStream()) {
					if (isNewHtml(infoItem.uri)) {
						trackInfoItem = infoItem;
						OnlineInfoLoader.ResultListener completeListener = new Audio300461_OnlineInfoCallback(this, infoItem);
						OnlineInfoLoader onlineLoader = new OnlineInfoLoader(completeListener);
						trackInfoLoader = onlineLoader;
						onlineLoader.execute(new String[]{infoItem.uri});
					} else {
						showTrackInfo(infoItem, ShoutcastMetadata.empty());
					}//if
				} else {
					trackInfoItem = infoItem;
					TrackInfoListener completeListener = new Audio300461_FileInfoCallback(this, infoItem);
					if (infoItem.isAsset()) {
						AssetInfoLoader assetLoader = new AssetInfoLoader(completeListener);
						trackInfoLoader = assetLoader;
						try {
							// Asset tracks live under the playlist folder when one is set. For
							// example, folder "music" and uri "a.mp3" open "music/a.mp3".
							String trackPath = infoItem.uri;
							String folder = playlist.folder;
							boolean fromFolder = folder != null && !"".equals(folder);
							if (fromFolder) {
								trackPath = folder + "/" + trackPath;
							}
							assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
						} catch (IOException e) {
							// When the asset cannot be opened, the request is dropped and the
							// dialog shows the item without metadata instead of waiting for a
							// loader that never ran.
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable()
								{
									@Override
									public void run() 
									{
										showTrackInfo(infoItem, ShoutcastMetadata.empty());
									}
								});
							}//if
						}
					} else {
						FileInfoLoader fileLoader = new FileInfoLoader(completeListener);
						trackInfoLoader = fileLoader;
						fileLoader.execute(new String[]{infoItem.uri});
					}//if
				}//if
			} else {
				// With nothing to load, the progress dialog is removed on the next handler turn
				// instead of staying open.
				if (handler != null) {
					handler.post(new Runnable()
					{
						@Override
						public void run() 
						{
							removeDialog(3);
						}
					});
				}//if
			}//if
			break;
		}//switch
	}//onPrepareDialog

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}//onRestoreInstanceState

	/**
	 * Saves the dialog state that onCreate reads back. A pending info request saves its item, so
	 * onCreate loads the playlist with a zero max age instead of one day.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while dialog 2 is open, because trackInfoView may belong
		// to a dismissed dialog.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}//if
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}//onSaveInstanceState

	/**
	 * Cancels a running metadata loader so it does not report into a destroyed activity, and drops
	 * the service reference.
	 */
	@Override
	protected void onDestroy() 
	{
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}//if
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}//onDestroy

	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Any other value throws, so
	 * callers must pass one of the three types.
	 */
	private String getTypeName(int type)
	{
		int stringId;
		
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}//switch

		return getString(stringId);
	}//getTypeName

	/**
	 * Counts the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE. A missing
	 * telephony service is treated as a phone, so the ringtone option stays available.
	 */
	private boolean hasTelephony()
	{
		boolean result;
		TelephonyManager tm = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm == null) {
			// No telephony service available
			result = true;
		} else {
			// A phone has a radio type
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}//hasTelephony

	/**
	 * Checks the conditions in order: external storage mounted, playlist present, valid row, not a
	 * live stream, and, for ringtones, a phone. It then hands the item, the playlist folder and
	 * the type to SetRingtoneService. Each failure shows its own toast.
	 */
	private void setRingtone(int itemNumber, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem selectedItem = playlist.isValidIndex(itemNumber) ? playlist.getItem(itemNumber) : null;
			if (selectedItem != null) {
				if (selectedItem.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					boolean isPhone = hasTelephony();
					// 1 is RingtoneManager.TYPE_RINGTONE. Notification and alarm sounds are
					// allowed on devices without telephony.
					if (!isPhone && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.weldalix.nadaderingmobillegends.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.weldalix.nadaderingmobillegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.weldalix.nadaderingmobillegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}//if
				}//if
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}//if
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}//if
	}//setRingtone
	
	private static boolean enabled;
	private static AndromoActivity.ParentChecker parentChecker;
	static {
		enabled = true;
		parentChecker = new AndromoActivity.ParentChecker();
	}

	private String statusText;
	/**
	 * The playlist shown in the list. It may be replaced by the service's instance or by one the
	 * manager loaded, and several methods copy it into the service.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private PlaylistCacheTask cacheTask;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private Blinker blinker;
	/**
	 * serviceBound is set once the player connection is live. bindRequested stops onStart from
	 * binding twice while a bind is still pending, and onStop clears both after unbinding.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	int appNameId;
	private PlayerType streamType;
	/**
	 * True when a refresh spinner was requested before the toolbar item existed. It is saved
	 * across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Pending autoplay requests, consumed by refreshList or onServiceConnected, whichever runs
	 * with both a playlist and a service. autoPlayTrack is a row from the launch intent, with -1
	 * meaning none.
	 */
	private boolean autoPlayFirst;
	private boolean playlistExpandable;

	private Toast toast;		// Cached instance.
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private int toolbarColor;
	private int primaryColor;
	private int secondaryColor;

	private boolean blinkVisible;

	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuEnabled;

	private AudioCacheService cacheService;
	private boolean cacheServiceBound;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private boolean needRefreshAction;
	private MenuItem refreshItem;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;
	boolean showingTrackInfo;

	/**
	 * Created in the constructor, so posted work runs on the thread that built the activity.
	 * showTrackInfo and onPrepareDialog use it to move dialog changes onto that thread.
	 */
	private final Handler handler;

	private AudioCacheApi pendingCacheLoader;
	
	private int rotation;

	private int autoPlayTrack;

	private ServiceConnection cacheConnection;
	
	/**
	 * Returns "audio_event": "Audio" lowercased with "_event" appended.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}//getEventName

	/**
	 * Sets defaults before onCreate runs. Colors start as fallbacks that applyThemeColors
	 * replaces, all ringtone and share options are on, and no autoplay track is pending.
	 */
	public Audio300461()
	{
		streamType = PlayerType.STREAM;
		appNameId = -1;
		permissionRequestCode = -1;
		permissionTrackType = -1;
		toast = null;
		primaryColor = 0xDFFFFFFF;
		secondaryColor = 0xDFFFFFFF;
		blinkVisible = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuEnabled = true;
		handler = new Handler();
		rotation = -1;
		autoPlayTrack = -1;
		// Each Blinker tick flips the elapsed-time view between visible and invisible, so a paused
		// track shows a flashing time. stopBlink leaves it visible.
		blinker = new Blinker(new Runnable()
			{
				@Override
				public void run() 
				{
					if (currentTimeView != null) {
						int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
						currentTimeView.setVisibility(visibility);
						blinkVisible = !blinkVisible;
					}
				}
			});
		// On connection, the cache service gets its current file and merges this screen's cache
		// file into it.
		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				ServiceBinder sb = (ServiceBinder)binder;
				cacheService = (AudioCacheService)sb.serviceReference.get();
				cacheServiceBound = true;
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio300461_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheServiceBound = false;
				pendingCacheLoader = null;
			}
		};
	}//constructor

	/**
	 * Builds the share line "title (album, artist, year)" from whichever parts are present, with
	 * the uri appended for web links. For example, title "T", album "A" and year "Y" with no
	 * artist give "T (A, Y)", and artist "B" alone gives "T (B)". Without a title, the uri alone
	 * is used, and the result is wrapped in the listening_to string unless empty.
	 */
	private String listeningText(AudioItem item) {
		String path = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (!hasArtist) {
							if (hasYear) {
								title += year;
							}
						} else {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						}
					}//if
					title += ")";
				}//if
				if (item.isWebLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}//if
				path = title;
			} else {
				String itemPath = item.uri;
				if (itemPath != null && itemPath.length() > 0) {
					path = item.uri;
				}//if
			}//if
		}//if
		return path.length() > 0 ? getString(R.string.listening_to, path) : path;
	}//listeningText

	/**
	 * When the player service connects, the controls are synced and a paused track starts
	 * blinking. If the service already holds this playlist with tracks, the activity adopts the
	 * service's instance so both share one cursor. If the service has no tracks, it gets ours. Any
	 * pending autoplay then runs once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) 
		{
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceReference.get();
			serviceBound = true;
			updateControls();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.start();
					}
				}
				if (playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					// A non-empty service playlist for a different screen is left untouched. Only
					// an empty or missing one is replaced here.
					if (audioServicePlaylist != null && audioServicePlaylist.getCount() != 0) {
						if (playlist.isSamePlaylist(audioServicePlaylist)) {
							playlist = audioServicePlaylist;
							audioService.startOffset = 0;
							audioService.setAutoResume(false);
							AudioListAdapter adapter =
									(AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(audioServicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
						audioService.setAutoResume(false);
					}//if
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}//if
				}//if
			}//if
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}//onServiceConnected

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			serviceBound = false;
		}//onServiceDisconnected
	};

	/**
	 * Refreshes the seek bar and elapsed time once per second. It re-posts itself only while the
	 * service reports playing, so pausing or stopping ends the loop. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}//if
				if (audioService.isPlaying()) {
					final long SECOND = 1000;
					seekBar.postDelayed(progressRunnable, SECOND);
				}//if
			}//if
		}//run
	};

	/**
	 * SHUFFLE tints the button with the primary color and SEQUENTIAL with the secondary color, so
	 * on and off can be told apart by color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int viewColor;
			switch (shuffleMode)
			{
			case SHUFFLE:
				viewColor = primaryColor;
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				viewColor = secondaryColor;
				break;
			}//switch
			shuffleButton.setColorFilter(viewColor, PorterDuff.Mode.SRC_IN);
		}//if
	}//updateShuffleIndicator

	/**
	 * Picks the single-track or all-tracks icon and tints it with the primary color for either
	 * repeat mode. OFF uses the plain icon in the secondary color. The final setColorFilter
	 * overrides the theme tint set in the ALL_TRACKS case.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int viewColor;
			switch (repeatMode)
			{
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				viewColor = primaryColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				viewColor = primaryColor;
				break;
			case OFF:
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				viewColor = secondaryColor;
				break;
			}//switch
			repeatButton.setColorFilter(viewColor, PorterDuff.Mode.SRC_IN);
		}//if
	}//updateRepeatIndicator

	/**
	 * Shows pause while this playlist is playing and play otherwise. Playback of another playlist
	 * counts as not playing here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingCurrentPlaylist();	   
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}//if
		if (playButton != null) {		
			int visibility = isPlaying ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}//if
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}//if
		if (pauseButton != null) {
			int visibility = isPlaying ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}//updatePlayPauseButtons

	/**
	 * Publishes the current playlist through the manager's static slot before starting the SAVE
	 * service, since the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.action.SAVE",
				null, this, Audio300461_PlaylistManager.class);
		saveIntent.putExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.FILENAME", 
				"Audio300461_playlist.json");
		Audio300461_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}//savePlaylist

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
	 * row stored by savePosition.
	 */
	void refreshList()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio300461));
		} else {
			AudioListAdapter adapter =
					(AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
    	}//if
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}//if
		}//if
		if (playlist != null && audioService != null) {
			// Autoplay only starts if the service is stopped, or is paused on a different
			// playlist. In every case the pending request is consumed here, so it never fires
			// twice.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}//if
		}//if
	}//refreshList

	/**
	 * Moves the playlist cursor, hands the playlist to the service and starts playback of the row.
	 * Binding uses the same play intent when not yet bound. Nothing happens without a service or
	 * an adapter item at that row.
	 */
	private void playTrack(int playTrackIndex)
	{
		if (playlist != null) playlist.setCurrentIndex(playTrackIndex);
		AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem playTrackItem = 
				listAdapter != null ? (AudioItem)listAdapter.getItem(playTrackIndex) : null;
		if (playTrackItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startOffset = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getActionPlay(),
						null, this, audioService.getClass());
				intent.putExtra("com.weldalix.nadaderingmobillegends.extra.TRACK_INDEX", playTrackIndex);
				startService(intent);
				// Clearing the cached title view makes updateControls rewrite the title from the
				// service's now-playing text.
				trackTitleView = null;	
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}//if
			}//if
		}//if
	}//playTrack

	/**
	 * Syncs seek bar, times, title and buttons with the service when it is playing this playlist.
	 * Otherwise it resets everything to "0:00", shows the no-track title and redraws the rows. The
	 * seek bar is looked up again each call because onStop clears it.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is overwritten only when there is none yet or it is the no-track
					// placeholder, so a newer now-playing or error text set by the receiver is
					// kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}//if
					String currentTimeText = "0:00";
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTimeText = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
					}//if
					setCurrentTime(currentTimeText);
					String totalTimeText = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTimeText = TimeFormatter.format(duration);
					}//if
					setTotalTime(totalTimeText);
					if (audioService.isPlaying()) {
						final long SECOND = 1000;
						seekBar.postDelayed(progressRunnable, SECOND);
					}//if
				} else {
					seekBar.setProgress(0);
				}//if
				// Only drags by the user seek, and only when the service plays this playlist.
				// Progress set from code (fromUser false) does not feed back into seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar2,
							int progress, boolean fromUser)
					{
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}//if
								setCurrentTime(TimeFormatter.format(progress));
							}//if
						}//if
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar2)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar2)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}//if
			}//if
		}//if
	}//updateControls

	void stopBlink()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}//stopBlink

	/**
	 * True when caching is bound and the named file exists at the path the cache service reports.
	 * A null or empty name gives false.
	 */
	private boolean audioCacheExists(String cacheName)
	{
		boolean cacheExists = false;
		if (cacheService != null && cacheName != null && cacheName.length() > 0) {
			File audioCacheFile = new File(cacheService.getPath(cacheName));
			cacheExists = audioCacheFile.exists();
		}
		return cacheExists;
	}//audioCacheExists

	/**
	 * -1 means no color was supplied. The primary color then comes from the toolbar theme, or
	 * stays as before when no theme is set. The secondary color is derived from the theme, or
	 * equals the primary color without one. Both are stored for the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int themePrimaryColor)
	{
		int newPrimaryColor;
		if (themePrimaryColor != -1) {
			newPrimaryColor = themePrimaryColor;
			primaryColor = themePrimaryColor; 		// Save current theme value
		} else {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context themeContext = ThemeUtils.getThemeContext(this, themeId);
				newPrimaryColor = ThemeUtils.getPrimaryColor(themeContext);
				primaryColor = newPrimaryColor; 		// Save current theme value
			} else {
				newPrimaryColor = primaryColor; 		// Original color
			}
		}//if
		int newSecondaryColor = newPrimaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context themeContext = ThemeUtils.getThemeContext(this, themeId);
			newSecondaryColor = ThemeUtils.getSecondaryColor(themeContext, newPrimaryColor);
		}
		secondaryColor = newSecondaryColor; 			// Save current theme value
		
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(newPrimaryColor, PorterDuff.Mode.SRC_IN);
		}//if
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(newPrimaryColor, PorterDuff.Mode.SRC_IN);
		}//if
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(newPrimaryColor);
		}//if
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(newPrimaryColor);
		}//if
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(newPrimaryColor, PorterDuff.Mode.SRC_IN);
		}//if
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(newPrimaryColor, PorterDuff.Mode.SRC_IN);
		}//if
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(newSecondaryColor, PorterDuff.Mode.SRC_IN);
		}//if
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(newSecondaryColor, PorterDuff.Mode.SRC_IN);
		}//if
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(newPrimaryColor);
		}
	}//applyThemeColors

	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Audio300461_activity_title);
	}//getActivityTitleForAnalytics

	@Override
	protected String getActivityTypeForAnalytics() {
		String activityType = "Audio";
		return activityType;
	}//getActivityTypeForAnalytics

	@Override
	protected boolean isToolbarEnabled() {
		boolean enableToolbar = true;
		return enableToolbar;
	}//isToolbarEnabled

	@Override
	protected boolean isDetailActivity() {
		boolean _detail = false;
		return _detail;
	}//isDetailActivity

	/**
	 * Handles the player buttons. Previous and next go to the service while this playlist is
	 * playing; otherwise they only move the local cursor and redraw the rows, so a later play
	 * starts there.
	 */
	@Override
	public void onClick(View view) 
	{
		if (view != null) {
			int buttonId = view.getId();
			if (buttonId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getActionPrevious(), 
							null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.movePrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}//if
			} else if (buttonId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					String playAction = audioService.getActionPlay();
					Intent playIntent = new Intent(playAction, null,
							this, audioService.getClass());
					// Play starts at the playlist's current row, or row 0 without a playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}//if
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getActionPause(), 
							null, this, audioService.getClass());
					startService(pauseIntent);
				}//if
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getActionStop(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}//if
			} else if (buttonId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getActionNext(), 
							null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.moveNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}//if
			} else if (buttonId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}//if
			} else if (buttonId == R.id.indicator_repeat) {
				// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				}//switch
			}//if
		}//if
	}//onClick

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}//onBackPressed

	/**
	 * Binds to the player service once per start, using bindRequested to avoid a second bind while
	 * one is pending. It then registers the local receivers and syncs the controls.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent bindIntent = new Intent("com.weldalix.nadaderingmobillegends.audio.action.START", 
						null, this, AudioService.class);
				bindIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}//if
		}//if
		if (audioServiceReceiver == null) {
			final String[] MY_ACTION_LIST = 
			{
				"com.weldalix.nadaderingmobillegends.broadcast.STATE_CHANGED",
				"com.weldalix.nadaderingmobillegends.broadcast.NOW_PLAYING_TEXT_CHANGED",
				"com.weldalix.nadaderingmobillegends.broadcast.POSITION_CHANGED",
				"com.weldalix.nadaderingmobillegends.broadcast.TRACK_CHANGED",
				"com.weldalix.nadaderingmobillegends.broadcast.ERROR"
			};
			// The filter is created from the first action and the rest are added to it. The same
			// pattern builds the other two filters.
			IntentFilter filter = null;
			for (final String action : MY_ACTION_LIST) {
				if (filter == null) {
					filter = new IntentFilter(action);
				} else {
					filter.addAction(action);
				}//if
			}//for
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}//if
		if (ringtoneReceiver == null) {
			final String[] MY_ACTION_LIST =
			{
				"com.weldalix.nadaderingmobillegends.SetRingtoneService.RINGTONE_SET",
				"com.weldalix.nadaderingmobillegends.SetRingtoneService.ERROR"
			};
			IntentFilter filter = null;
			for (final String action : MY_ACTION_LIST) {
				if (filter == null) {
					filter = new IntentFilter(action);
				} else {
					filter.addAction(action);
				}//if
			}//for
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}//if
		if (playlistManagerReceiver == null) {
			final String[] MY_ACTION_LIST = 
			{
				"com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.broadcast.PLAYLIST_LOADED",
				"com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
				"com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.broadcast.PLAYLIST_SAVED",
				"com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
				"com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.broadcast.ERROR"
			};
			IntentFilter filter = null;
			for (final String action : MY_ACTION_LIST) {
				if (filter == null) {
					filter = new IntentFilter(action);
				} else {
					filter.addAction(action);
				}//if
			}//for
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}//if
		updateControls();
	}//onStart

	/**
	 * Undoes onStart in reverse. It saves an expandable playlist unless the manager is already
	 * saving or expanding, cancels the cache pass, unbinds, unregisters the receivers and drops
	 * cached views.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();
		if (playlistExpandable && !Audio300461_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}//if
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}//if
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}//if
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}//if
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}//if
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}//if
		trackTitleView = null;
		seekBar = null;
		stopRefreshIndicator();
	}//onStop

	@Override
	protected void onResume() 
	{
		super.onResume();
	}//onResume

	/**
	 * -1 means no toolbar color was found. The controls keep their background, but
	 * applyThemeColors still runs with the vibrant color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int vibrantColor) 
	{
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls =
				(LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}//if
		applyThemeColors(vibrantColor);
	}//onToolbarSwatchReady

	/**
	 * Builds the controls and list, restores saved dialog and status state, and reads an optional
	 * "AutoPlayTrack" row from the launch intent. It then starts loading the playlist unless the
	 * manager is already busy with one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio300461_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 (View.NO_ID) keeps the inflated layout's own id.
			viewStub.setInflatedId(-1);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}//if
		}//if
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}//if
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}//if
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}//if
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}//if
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}//if
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}//if
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}//if
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}//if

    	recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppNames.getAppNameResId(this);
		}
		
		// True when an info request was pending before recreation. The playlist is then loaded
		// with a zero max age instead of one day.
		boolean getNowPlaying = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				getNowPlaying = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}//if
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}//if

		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}//if
		autoPlayFirst = false;

		// An expandable playlist is loaded asynchronously and arrives through
		// PlaylistManagerReceiver. A fixed playlist is built from the resource arrays here and
		// shown at once.
		if (!Audio300461_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio300461_track_types, R.array.Audio300461_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeOfLoadedPlaylist = showingTrackInfo || getNowPlaying ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeOfLoadedPlaylist);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio300461/playlist_783603_245788_300461";
				Playlist.PlaylistBuilder resourceBuilder = 
						builder.fromResources(this, R.array.Audio300461_track_files,
						R.array.Audio300461_track_titles, R.array.Audio300461_track_descriptions,
						R.array.Audio300461_track_types);
				resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is still working from a previous instance, the saved flags are
			// kept. On a fresh start they are recomputed, and the spinner is shown if an expand is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio300461_track_types, R.array.Audio300461_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio300461_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		}//if

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the screen rotation at creation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}//if
		applyThemeColors(-1);
	}//onCreate

	@Override
	protected void onUserLeaveHint() 
	{
	}//onUserLeaveHint

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}//onDelayedAdLoad

	/**
	 * Builds the row's context menu. Group ids match the cases in onContextItemSelected, and the
	 * row position is the item id. The ringtone entry appears only on devices hasTelephony counts
	 * as phones, and invalid rows get no entries.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}//if
	}//onContextMenuListener

	/**
	 * Negative positions are ignored. Any other row starts playing.
	 */
	@Override
	public final void onTrackClicked(int position)
	{
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}//onItemClick

	/**
	 * Reacts to player broadcasts only while the service plays this playlist, so playback of
	 * another screen's playlist does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}//if
			if ("com.weldalix.nadaderingmobillegends.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.STATE");
				intent.getIntExtra("com.weldalix.nadaderingmobillegends.extra.PLAYER_TYPE", 0);
				// valueOf throws for an unknown or missing state name. The service is expected to
				// send a PlaybackState name.
				AudioService.PlaybackState completedState = AudioService.PlaybackState.valueOf(stateName);
				switch (completedState)
			    {
			    case Preparing:
			    	if (audioService != null) {
			    		setTrackTitle(audioService.getNowPlayingText());
			    	}//if
			    	updatePlayPauseButtons(true);
			    	stopBlink();
			    	if (seekBar != null) {
			    		seekBar.setProgress(0);
			    	}//if
			    	setCurrentTime("0:00");
			    	break;
			    case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
			    case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) blinker.start();
					break;
			    case Stopped:					
					// On stop the progress and time reset. A real track title is cleared to empty,
					// but the no-track placeholder is kept.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}//if
					if (seekBar != null) {
						seekBar.setProgress(0);
					}//if
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
			    }//switch
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}//if
			} else if ("com.weldalix.nadaderingmobillegends.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.weldalix.nadaderingmobillegends.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = TimeFormatter.format(position);
					setCurrentTime(timeText);
				}//if
			} else if ("com.weldalix.nadaderingmobillegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))  {
		    	// An empty text becomes the no-track placeholder. While stopped, a real title is
		    	// blanked to match the Stopped branch above.
		    	String text = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.NOW_PLAYING_TEXT");
		    	if (text == null || text.length() == 0) {
			    	text = getString(R.string.no_track);
		    	} else {
		    		if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Stopped && 
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
		    		}//if
			    }//if
		    	setTrackTitle(text);
			} else if ("com.weldalix.nadaderingmobillegends.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.weldalix.nadaderingmobillegends.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}//if
		}//onReceive
	}//class AudioServiceReceiver

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts. Neither
	 * branch acts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.weldalix.nadaderingmobillegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.weldalix.nadaderingmobillegends.SetRingtoneService.ERROR".equals(action)) {
			}
		}//onReceive
	}//class SetRingtoneReceiver

	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the new playlist while keeping the
	 * stored modes. NOT_LOADED falls back to expanding. An ERROR with status ERROR_EXPANDING stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so the comparison is against the
				// old playlist. A service with no playlist counts as the same.
				final boolean isSamePlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio300461_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored repeat and shuffle modes override whatever the loaded file
					// carried.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylist();
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
					updateControls();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlaybackState playbackState = 
									audioService.getState();
							if (playbackState == AudioService.PlaybackState.Paused) {
								if (blinker != null) blinker.start();
							}
						}//if
					}//if
				}//if
			} else if ("com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isSamePlaylist = audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio300461_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncPlaylist();
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}//if
				stopRefreshIndicator();
			} else if ("com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.weldalix.nadaderingmobillegends.Audio300461.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING needs a reaction,
				// because only an expand started the spinner.
				PlaylistStatus errorStatus;
				String statusName = intent.getStringExtra("com.weldalix.nadaderingmobillegends.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					errorStatus = PlaylistStatus.valueOf(statusName);
					switch (errorStatus) 
					{						
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshIndicator();
						break;
					}//switch
				}
			}
		}//onReceive

		/**
		 * Hands the new playlist to the service while keeping its place. If the service's copy
		 * differs but has the same identity, the cursor is moved to the playing track in the new
		 * list. The service's playback state is then copied over. A service playlist of another
		 * identity returns early and is left alone.
		 */
		private void syncPlaylist() 
		{
			if (audioService != null && playlist != null) {
				Playlist playlistToSync = audioService.getPlaylist();
				if (playlistToSync != null) {
					Playlist.checkState();
					if (!playlistToSync.matches(playlist)) {
						if (!playlistToSync.isSamePlaylist(playlist)) {
							return;
						}//if
						// The service's index is reused when it still points at the playing item.
						// For example, index 3 on that item sets our cursor to 3 if valid.
						// Otherwise the playing item is searched for in the new list, first as an
						// item and then by uri.
						int newIndex = playlistToSync.getCurrentIndex();
						if (newIndex == -1 || !AudioItem.areSame(playlistToSync.getItem(newIndex),
								audioService.getCurrentItem())) {
							AudioItem currentPlayingItem = audioService.getCurrentItem();
							if (currentPlayingItem != null) {
								newIndex = playlist.indexOf(currentPlayingItem);
								if (newIndex == -1) {
									newIndex = playlist.indexOfUri(currentPlayingItem.uri);
								}//if
							} else {
								newIndex = -1;
							}//if
						}//if
						if (playlist.isValidIndex(newIndex)) {
							playlist.setCurrentIndex(newIndex);
						}//if
					}//if
					playlist.playbackState = audioService.getState();
				}//if
				// Also reached when the service had no playlist, so the service then takes this
				// one.
				audioService.setPlaylist(playlist);
				audioService.startOffset = 0;
			}
		}//syncPlaylist

	}//class PlaylistManagerReceiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}//onReceive
	}//class AudioCacheServiceReceiver

}
