/*
 * Keeps a map from audio URLs to local cached files for one named cache file at a time, and
 * coordinates the other components that download, load, save and update those files. Requests
 * arrive either as start intents handled in onStartCommand or as direct calls through the bound
 * AudioCacheApi methods, and each request is forwarded to the current map or to a helper service.
 * Each helper reports back through local broadcasts, which the four inner receivers turn into
 * changes to the current map and into this service's own broadcasts. A static registry of maps
 * keyed by file name passes maps between this service and its loader and saver. The fields
 * loadingFile and savingFile keep one load and one save in flight per name, two timestamps decide
 * whether the map still needs saving, and a counter of active downloads decides when the service
 * leaves the foreground.
 */
package com.weldalix.nadaderingmobillegends;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.weldalix.nadaderingmobillegends.CacheItem.CacheState;
import com.weldalix.nadaderingmobillegends.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The field cacheMap holds the map of the current cache file, and every AudioCacheApi method here
 * forwards to it. Once onDestroy clears the field, those methods return an empty item, false or an
 * empty path instead. Lifecycle callbacks and broadcasts sent through LocalBroadcastManager both
 * reach the service on the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Generic error event: FILE is empty and no ERROR_MESSAGE is set, so a receiver cannot tell
     * which item failed. Saver and loader failures use it, as do downloader errors that come
     * without a message.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weldalix.nadaderingmobillegends.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * One CANCELLED action serves both cancelled saves and cancelled loads, so the broadcast alone
     * does not tell a receiver which of the two ended.
     */
    final void broadcastCancelled(final String file) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weldalix.nadaderingmobillegends.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME", file);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same ERROR action as broadcastError but adds a message. Every caller here passes an
     * item's URL as file, so FILE holds a URL in this case rather than a cache file name.
     */
    final void broadcastErrorMessage(final String file, final String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weldalix.nadaderingmobillegends.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FILE", file);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Announces that a cache file has become the current map or has been merged into it.
     */
    final void broadcastLoaded(final String file) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weldalix.nadaderingmobillegends.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME", file);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent both for downloads that finished into the current map and for those that
     * AudioCacheUpdater recorded in another cache file.
     */
    final void broadcastDownloaded(final String url, final String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weldalix.nadaderingmobillegends.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the item's URL and the path of the file that was removed from storage.
     */
    final void broadcastDeleted(final String url, final String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weldalix.nadaderingmobillegends.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent only from the saver receiver, once the save in flight for that exact name has
     * succeeded.
     */
    private void broadcastSaved(final String file) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weldalix.nadaderingmobillegends.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME", file);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when the downloader reports that it has started on a URL that belongs to the current
     * map.
     */
    private void broadcastDownloading(final String url, final String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weldalix.nadaderingmobillegends.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Both the intent and its action must be non-null, because the action is compared without
        // any check.
        final String action = intent.getAction();
        if (action.equals("com.weldalix.nadaderingmobillegends.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.weldalix.nadaderingmobillegends.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME falls back to the current cache file. If there is no
            // current file either, the empty or null value reaches startSaving, which ignores it.
            String file = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME");
            if ((file == null) || file.isEmpty()) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    file = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, nothing is written unless a change is newer than the start
            // time of the last successful save.
            if (intent.getBooleanExtra("com.weldalix.nadaderingmobillegends.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(file);
                }
            } else {
                saveCache(file);
            }
        } else if (action.equals("com.weldalix.nadaderingmobillegends.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to the current file. startLoader then ignores an empty name
            // and also a name whose load is already in flight.
            String file = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME");
            if ((file == null) || file.isEmpty()) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    file = currentFile;
                }
            }
            startLoader(file);
        } else if (action.equals("com.weldalix.nadaderingmobillegends.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.weldalix.nadaderingmobillegends.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI reaches download as null, which then returns false and starts
            // nothing.
            final String url = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.weldalix.nadaderingmobillegends.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY", false);
            // AUTOPLAY_INTENT is optional, and a null value is simply not forwarded to the
            // downloader.
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.weldalix.nadaderingmobillegends.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI");
            // The outcome is reported later by a DELETED or an ERROR broadcast, and the boolean
            // result is discarded here.
            deleteItem(url);
        }
        // START_NOT_STICKY tells the system not to recreate the service after its process is
        // killed, so commands that were not yet handled are lost.
        return START_NOT_STICKY;
    }

    /**
     * Process-wide registry of maps keyed by cache file name, shared by every instance of the
     * service and reachable through the static accessors. It is created lazily on the first put.
     * ConcurrentHashMap rejects null keys and values, which is why null names are filtered out and
     * a null map is turned into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    public AudioCacheService() {}
    public static void putCacheMap(final String file, final AudioCacheMap map) {
        // Null or empty names are ignored, and a null map removes the entry instead. For example,
        // putCacheMap("a", null) drops the map stored under "a".
        if ((file != null) && (file.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(file, map);
            } else {
                cacheMaps.remove(file);
            }
        }
    }

    // The path of a file in the cache directory.
    final String getCacheFilePath(final String fileName) {
        // Resolves the name against the current map's directory, so cacheMap must be non-null;
        // after onDestroy it is not.
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    public static AudioCacheMap getCacheMap(final String file) {
        // Returns null for an empty name, and also when nothing has been registered yet because
        // the registry does not exist.
        if ((file != null) && (file.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(file);
        }
        return null;
    }

    /**
     * Writes the current map under currentFile only when it has unsaved changes. It is called when
     * downloads go idle and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Stores a flag "notfound_" + file in the private preferences "AudioCacheService", which is
     * the key loadAndMerge checks before merging. apply() writes asynchronously. The method is
     * static and takes the Context explicitly so the inner receivers can call it.
     */
    private static void markNotFound(final Context context, final String file) {
        if ((file != null) && (file.length() > 0)) {
            final SharedPreferences sharedPref =
                context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                if (sharedPrefEditor != null) {
                    sharedPrefEditor.putBoolean("notfound_" + file, true);
                    sharedPrefEditor.apply();
                }
            }
        }
    }

    private void startSaving(final String file, final AudioCacheMap map) {
        // Requires a non-empty name, a non-null map and no save of the same name already in
        // flight. A different name may start while another save runs, but savingFile then tracks
        // only the newer one. For example, if A starts and then B starts, A's SAVED no longer
        // equals savingFile, so lastSaveTime is not updated for it.
        if ((file != null) && (file.length() > 0) &&
            (map != null) && !file.equals(savingFile)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is placed in the static registry
            // under that name before the saver starts.
            putCacheMap(file, map);
            intent.putExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME", file);
            savingFile = file;
            // This start time becomes lastSaveTime when the save succeeds, so any change made
            // while the save is running still counts as unsaved.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on API 26 and above and startService
            // below that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveCache(final String file) {
        // Saves the current map under whatever name it is given, even if that is not currentFile.
        startSaving(file, cacheMap);
    }

    final void startLoader(final String file) {
        // Null, empty, or a name already loading are skipped. The loader receiver clears
        // loadingFile when that load ends with LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
        if ((file != null) && (file.length() > 0) && !file.equals(loadingFile)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME", file);
            loadingFile = file;
            startService(intent);
            // The load that was waiting has now started, so the saver receiver must not start it a
            // second time.
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Makes file the current cache. If no map is registered under that name, a new empty map
     * becomes current at once and a load is started, and its contents arrive later through LOADED.
     * Otherwise the registered map is adopted, and when delete is true the previous current map is
     * merged into it first. In both cases currentFile is updated.
     */
    private void switchCache(final String file, final boolean delete) {
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            // The new map is registered straight away so that the later LOADED call to switchCache
            // finds a map under this name. If a different map is registered by then, that call
            // merges this one into it.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = internalListener;
            putCacheMap(file, cacheMap);
            startLoader(file);
        } else {
            // The service's listeners are attached again because a map taken from the registry may
            // not carry them.
            map.deleteListener = mapListener;
            map.statusListener = internalListener;
            // merge, and delete, other cache.
            if (delete && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = file;
    }

    public final void loadAndMerge(final String file) {
        // file must be non-null. The method asks the loader to read the file with MERGE_AND_DELETE
        // set, and the LOADED branch later folds it into the current map and deletes it. Files
        // marked not found and the current file are skipped. loadingFile is left untouched, so
        // this load neither blocks a normal load nor is blocked by one.
        if (file.length() > 0) {
            boolean notfound = false;
            SharedPreferences sharedPref = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                notfound = sharedPref.getBoolean("notfound_" + file, false);
            }
            if (!notfound && !file.equals(currentFile)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME", file);
                intent.putExtra("com.weldalix.nadaderingmobillegends.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final void setCurrentFile(final String file) {
        // file must be non-null, and an empty name changes nothing. When cacheMap is null, the
        // method goes straight to switchCache(file, false).
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return;
                }
                // With no current name yet, the current map is merged into the map registered
                // under file, if there is one. If there is none, switchCache replaces the current
                // map with a new empty map.
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    switchCache(file, true);
                    return;
                } else {
                    // The old map stays registered under its own name and a save of it is started,
                    // after which the switch happens without merging. For example, moving from "b"
                    // to "c" saves b's map as "b", and c's map does not absorb it.
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                }
            }
            switchCache(file, false);
        }
    }

    /**
     * Attached to the current map in onCreate, in switchCache and in the merge-load. Every item
     * status change stamps lastChangeTime, which is what hasUnsavedChanges compares. It broadcasts
     * the state's enum name and then forwards the change to the external listener when one is set.
     */
    private StatusListener internalListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String file, final CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.weldalix.nadaderingmobillegends.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.weldalix.nadaderingmobillegends.extra.FILE", file);
            localBroadcast.sendBroadcast(broadcastIntent);
            if (externalListener != null) {
                externalListener.onStatusChanged(file, state);
            }
        }
    };

    /**
     * Receives deletions performed by the map itself. A failure is broadcast as ERROR, with the
     * URL in FILE and the file path formatted into the message.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String url, final String file, final boolean success) {
            if (success) {
                broadcastDeleted(url, file);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, file));
            }
        }
    };
    // The current cache.
    private String currentFile = "";
    /**
     * Name of the load in flight, or empty when there is none. It is null until onCreate sets it
     * to empty.
     */
    private String loadingFile;
    /**
     * Name of the save in flight, or empty when there is none. It is set by startSaving and
     * cleared by each saver result that matches it.
     */
    private String savingFile;
    /**
     * A load waiting for the save in flight to end. The saver receiver starts it after any save
     * result, and it is cleared once started.
     */
    private String pendingFile = "";
    /**
     * Field initializers run in declaration order, so mapListener above is already assigned here.
     * The status listener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    // Time of last change.
    private long lastChangeTime;
    // Time the cache was last saved to local storage, taken when that save started.
    private long lastSaveTime;
    // Start time of the save in flight.
    private long saveStartTime;
    // Listener registered for updates, can be null (default).
    private StatusListener externalListener;

    /**
     * Unsaved changes are tracked by timestamps alone. lastChangeTime moves on every status change
     * and every load; lastSaveTime moves to the save's start time only when the saver reports SAVED
     * for the file being saved.
     */
    private boolean hasUnsavedChanges() {
        // Both timestamps start at 0, so a new service has no unsaved changes. Example: a save
        // starts at 1000, a change happens at 1500, and SAVED then sets lastSaveTime to 1000.
        // Since 1500 > 1000, the map still counts as unsaved and the next saveIfChanged writes it
        // again.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Handles the saver's results. Only a result whose name equals savingFile is applied, and
     * results for any other name are ignored. Each matching outcome clears savingFile and starts a
     * deferred load if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.weldalix.nadaderingmobillegends.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)) {
                    // The save's start time is used rather than the current time, so changes made
                    // during the save stay unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(file);
                    savingFile = "";
                    // A load that was deferred behind this save can start now that no save is in
                    // flight.
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.weldalix.nadaderingmobillegends.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.weldalix.nadaderingmobillegends.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. MERGE_AND_DELETE separates loads started by loadAndMerge from
     * normal loads started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.weldalix.nadaderingmobillegends.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME");
                if ((file != null) && (file.length() > 0))  {
                    if (intent.getBooleanExtra("com.weldalix.nadaderingmobillegends.extra.MERGE_AND_DELETE", false)) {
                        boolean loaded = false;
                        // The current file is never merged into itself.
                        if ((file != null) && (file.length() > 0) && !file.equals(currentFile)) {
                            // The loaded map is looked up in the static registry under the file's
                            // name. If none is registered there, nothing is applied and no LOADED
                            // broadcast is sent.
                            AudioCacheMap tempMap = getCacheMap(file);
                            if (tempMap != null) {
                                tempMap.deleteListener = mapListener;
                                tempMap.statusListener = internalListener;
                                // merge, and delete, other cache.
                                if ((tempMap != cacheMap) && (cacheMap != null)) {
                                    // The loaded map absorbs the current map, so items from both
                                    // survive.
                                    tempMap.merge(cacheMap);
                                }
                                cacheMap = tempMap;
                                // The merged map is registered under the current name, so the next
                                // save writes it as the current file.
                                putCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The old file is deleted asynchronously and the
                                // outcome is ignored.
                                File temp = getFileStreamPath(file);
                                final String path = temp.getAbsolutePath();
                                if (temp.exists()) {
                                    new FileDeleteTask(new FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(final boolean success) {}
                                    }).execute(path);
                                }
                                // Marking the file not found and removing it from the registry
                                // keeps loadAndMerge from merging it again.
                                markNotFound(AudioCacheService.this, file);
                                if ((file != null) && (file.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(file);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // saveIfChanged will write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // A load for a file that is no longer current is not applied, but it still
                        // ends the load in flight. switchCache with delete = true merges any changes
                        // made during the load into the loaded map.
                        if (file.equals(currentFile)) {
                            switchCache(file, true);
                            // The waiting load for this name has completed, so the saver receiver
                            // must not start it again.
                            if (file.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                        // loadingFile is cleared even for a load that was not applied, so a later
                        // load of the same name is not blocked.
                        if (file.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.weldalix.nadaderingmobillegends.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if ((file != null) && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.weldalix.nadaderingmobillegends.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME");
                // For a merge, the missing file is only flagged so loadAndMerge will not try it
                // again, and no broadcast is sent. For a normal load, the generic error is
                // broadcast instead.
                if (intent.getBooleanExtra("com.weldalix.nadaderingmobillegends.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else if ((file != null) && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.weldalix.nadaderingmobillegends.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FILENAME");
                if (intent.getBooleanExtra("com.weldalix.nadaderingmobillegends.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are ignored.
                } else if ((file != null) && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts for downloads that belong
     * to other cache files. The counters change only when the URL is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.weldalix.nadaderingmobillegends.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String url = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.KEY");
                if ((url != null) && (url.length() > 0)) {
                    final String path = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.PATH");
                    // If we must autoplay, we first try the autoplay intent...
                    if (intent.getBooleanExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // For a pending URL, the download count drops, and at zero the map is saved
                    // and the service leaves the foreground. A URL that is not pending is only
                    // announced.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        // The count is clamped at zero so that extra completion events cannot push
                        // it negative. stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.weldalix.nadaderingmobillegends.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancellation only affects the counters for a URL still pending here, and no
                // broadcast is sent.
                final String url = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.KEY");
                if ((url != null) && (url.length() > 0) && isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.weldalix.nadaderingmobillegends.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error ends the download's pending state without any broadcast from
                // this service.
                final String url = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.KEY");
                if ((url != null) && (url.length() > 0) && isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * current is true when the broadcast names the current cache file. Events for other cache
     * files are still applied when the current map already has the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String file = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.AUDIO_CACHE_FILENAME");
            boolean current = (file != null) && file.equals(currentFile);

            if ("com.weldalix.nadaderingmobillegends.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI");
                // The URL is added to the pending set so that its later completion event brings
                // the download count down.
                if ((url != null) && (url.length() > 0) && (current || cacheMap.hasItem(url))) {
                    final String path = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.TO_PATH");
                    cacheMap.setState(url, CacheState.DOWNLOADING);
                    addPending(url);
                    broadcastDownloading(url, path);
                }
            }
            if ("com.weldalix.nadaderingmobillegends.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (current || cacheMap.hasItem(url)) {
                        final String path = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.TO_PATH");
                        // The item is marked downloaded before its state is set, so a listener
                        // reacting to DOWNLOADED sees the flag already set.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setState(url, CacheState.DOWNLOADED);
                        // If we must autoplay, we first try the autoplay intent...
                        if (intent.getBooleanExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (final PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // wasPending is computed before the URL is removed, because isPending
                        // would be false afterwards. Any event for the current file counts as
                        // pending.
                        final boolean wasPending = current || isPending(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even after the branch above. An item present in the current map
                    // but downloaded for another cache file updates both.
                    if (!current) {
                        // Deliver the download in case it is for a different than the current cache.
                        final String path = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.TO_PATH");
                        // The forward happens only when file, URL and path are all non-empty, and
                        // its reply comes back to AudioCacheUpdaterReceiver.
                        if ((file != null) && (!file.isEmpty()) &&
                            (url != null) && (!url.isEmpty()) &&
                            (path != null) && (!path.isEmpty())) {
                            Intent service = new Intent("com.weldalix.nadaderingmobillegends.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                            // All extras are copied first, which keeps the autoplay data, and the
                            // later puts then override them with the names the updater reads.
                            service.putExtras(intent.getExtras());
                            service.putExtra("com.weldalix.nadaderingmobillegends.extra.AUDIO_CACHE_FILENAME", file);
                            service.putExtra("com.weldalix.nadaderingmobillegends.extra.KEY", url);
                            service.putExtra("com.weldalix.nadaderingmobillegends.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            }
            else if ("com.weldalix.nadaderingmobillegends.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String url = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (current || cacheMap.hasItem(url))) {
                    // Both counts default to 0 when the extras are missing.
                    final long bytesRead = intent.getLongExtra("com.weldalix.nadaderingmobillegends.extra.PROGRESS_BYTES", 0);
                    final long contentLength = intent.getLongExtra("com.weldalix.nadaderingmobillegends.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.TO_PATH");
                    // Show only the file name of the target path.
                    String title = "";
                    if (path != null) {
                        title = path;
                        // Example: "/data/a/b.mp3" gives "b.mp3", and "C:\x\y.ogg" has no '/', so
                        // the backslash is used and the result is "y.ogg".
                        int idx = title.lastIndexOf('/');
                        if (idx < 0) {
                            idx = title.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            title = title.substring(idx + 1);
                        }
                    }
                    // The notification uses the same id as the foreground notification, so
                    // progress updates replace its content.
                    final Notification notification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int) contentLength, (int) bytesRead, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.weldalix.nadaderingmobillegends.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) &&
                    (current || cacheMap.hasItem(url))) {
                    // The state changes whenever the item belongs here, but the count drops only
                    // for the current file or a pending URL.
                    cacheMap.setState(url, CacheState.CANCELLED);
                    if (current || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.weldalix.nadaderingmobillegends.FileDownloader.broadcast.ERROR".equals(action)) {
                final String url = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (current || cacheMap.hasItem(url))) {
                    // The item's state is set to ERROR before either broadcast is sent.
                    cacheMap.setState(url, CacheState.ERROR);
                    final String message = intent.getStringExtra("com.weldalix.nadaderingmobillegends.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is sent in the ERROR_MESSAGE extra with the URL
                    // in FILE. Otherwise the generic error with an empty FILE is broadcast.
                    if ((message != null) && (message.length() > 0)) {
                        broadcastErrorMessage(url, message);
                    } else {
                        broadcastError();
                    }
                    // The same idle handling as for a cancellation follows.
                    if (current || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The receivers are null until onCreate registers them, and onDestroy unregisters them and
     * sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads started and not yet ended. download raises it, completion events lower
     * it, it never goes below zero, and reaching zero ends foreground mode.
     */
    private int activeDownloads;
    LocalBroadcastManager localBroadcast;
    /**
     * URLs waiting for a completion event. The set is created lazily and reset to null whenever it
     * becomes empty.
     */
    private Set<String> pendingDownloads;

    final boolean isPending(final String url) {
        // Null-safe, so it returns false when the set is absent or the URL is null.
        return ((pendingDownloads != null) && (url != null) && pendingDownloads.contains(url));
    }

    private void addPending(final String url) {
        if (pendingDownloads == null) {
            // Set semantics store a URL only once. For example, a DOWNLOADING event for a URL that
            // download already added changes nothing.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and then reused, so later calls change the same builder. The channel id
        // matches the one created in onCreate, and setOnlyAlertOnce keeps repeated updates from
        // alerting again.
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 onward. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing or shared empty map with a fresh one.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The field initializer sets only the delete listener, so the status listener is attached
        // here.
        cacheMap.statusListener = internalListener;
        // Register as receiver for downloader broadcasts.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.weldalix.nadaderingmobillegends.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.weldalix.nadaderingmobillegends.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.weldalix.nadaderingmobillegends.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.weldalix.nadaderingmobillegends.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.weldalix.nadaderingmobillegends.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcast.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.weldalix.nadaderingmobillegends.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.weldalix.nadaderingmobillegends.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.weldalix.nadaderingmobillegends.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcast.registerReceiver(saverReceiver, filter);
            // An empty value rather than null marks that no save is in flight.
            savingFile = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.weldalix.nadaderingmobillegends.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.weldalix.nadaderingmobillegends.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.weldalix.nadaderingmobillegends.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.weldalix.nadaderingmobillegends.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcast.registerReceiver(loaderReceiver, filter);
            // An empty value rather than null marks that no load is in flight.
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.weldalix.nadaderingmobillegends.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.weldalix.nadaderingmobillegends.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.weldalix.nadaderingmobillegends.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    // Cancels downloading of a specific item.
    public final void cancelDownload(final String url) {
        // Only items that are QUEUED or DOWNLOADING are cancelled. No state changes here, because
        // the downloader's CANCELLED broadcast later updates the state and the counters.
        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
            CacheState state = cacheMap.getState(url);
            if ((state == CacheState.QUEUED) ||
                (state == CacheState.DOWNLOADING)) {
                // Tell the downloader to cancel downloading this item.
                Intent service = new Intent("com.weldalix.nadaderingmobillegends.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                service.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", url);
                service.putExtra("com.weldalix.nadaderingmobillegends.extra.TIMESTAMP", System.currentTimeMillis());
                service.putExtra("com.weldalix.nadaderingmobillegends.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(service);
            }
        }
    }

    @Override
    public final boolean download(final String url, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // This check comes before the null checks, and isPending tolerates a null URL.
        if (isPending(url)) {
            return true;
        }

        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
            if (!overwrite && cacheMap.isCached(url)) {
                final String path = cacheMap.getPath(url);
                File temp = new File(path);
                // A cached entry whose file no longer exists falls through and is downloaded
                // again.
                if (temp.exists()) {
                    cacheMap.setState(url, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.weldalix.nadaderingmobillegends.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", url);
                    intent.putExtra("com.weldalix.nadaderingmobillegends.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                // The item is marked QUEUED, its directory is created and its path is assigned
                // before the downloader receives that path.
                cacheMap.setState(url, CacheState.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                cacheMap.setPath(url, cacheMap.generatePath(url));
                // Start file downloader to download the audio for URL.
                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.weldalix.nadaderingmobillegends.extra.FROM_URI", url);
                service.putExtra("com.weldalix.nadaderingmobillegends.extra.TO_PATH", cacheMap.getPath(url));
                service.putExtra("com.weldalix.nadaderingmobillegends.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY", autoplay);
                service.putExtra("com.weldalix.nadaderingmobillegends.extra.AUDIO_CACHE_FILENAME", currentFile);
                service.putExtra("com.weldalix.nadaderingmobillegends.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    service.putExtra("com.weldalix.nadaderingmobillegends.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                service.putExtra("com.weldalix.nadaderingmobillegends.extra.OVERWRITE", false);
                // The downloader is told to treat text/html responses as unacceptable.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                service.putStringArrayListExtra("com.weldalix.nadaderingmobillegends.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                final Notification notification = getNotificationBuilder().setContentText("").build();
                // The count is raised and the service made foreground only for a download that is
                // started; its completion event for this URL brings the count down.
                activeDownloads += 1;
                // The service enters the foreground before the downloader is started.
                startForeground(R.id.audio_download_notification, notification);
                // Request download. FileDownloader will reply with broadcasts.
                startService(service);
                // Adding the URL to the pending set lets its completion event lower
                // activeDownloads.
                addPending(url);
                return true;
            }
        }
        return false;
    }

    // Requests the item, whose source is at URL, to be downloaded into the audio cache,
    // without overwriting and without autoplay.
    @Override
    public final boolean requestDownload(final String url)
    {
        return download(url, false, false, null);
    }

    @Override
    public final boolean deleteItem(final String url) {
        // Returns false when the cache is disabled, there is no map, the URL is empty or the item
        // is not cached. Otherwise it returns true, even when the path is empty and nothing
        // changes.
        if ((cacheMap != null) && (url != null) && (url.length() > 0) && CacheSettings.isCacheEnabled()) {
            if (cacheMap.isCached(url)) {
                final String path = cacheMap.getPath(url);
                if ((path != null) && (path.length() > 0)) {
                    File temp = new File(path);
                    if (temp.exists()) {
                        // The file is deleted asynchronously and the map is updated in the
                        // callback, so true is returned before the file is actually gone.
                        new FileDeleteTask(new FileDeleteCallback() {
                            @Override
                            public void onDeleted(final boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(url, false);
                                    cacheMap.setState(url, CacheState.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    } else {
                        // The file is already missing, so the item is reset at once and no
                        // broadcast is sent.
                        cacheMap.setDownloaded(url, false);
                        cacheMap.setState(url, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(final String url) {
        if (cacheMap != null) {
            // After onDestroy there is no map, so callers get CacheItem.empty() instead.
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String url) {
        if (cacheMap != null) {
            return cacheMap.hasItem(url);
        }
        return false;
    }

    // Returns true if item, whose source is at URL is cached, no checks are made in regards to
    // whether the actual file exists.
    @Override
    public final boolean isCached(final String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    @Override
    public final String getPath(final String url) {
        // Returns an empty path once the map has been released.
        if (cacheMap != null) {
            return cacheMap.getPath(url);
        }
        return "";
    }

    @Override
    public final void setItemState(final String url, final CacheState state)
    {
        // The setters below silently do nothing once onDestroy has cleared the map.
        if (cacheMap != null) {
            cacheMap.setState(url, state);
        }
    }

    @Override
    public final void setProgress(String url, int total) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, total);
        }
    }
    @Override
    public final void setDownloaded(final String url, final boolean value)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(url, value);
        }
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no further helper results reach a service that
        // is shutting down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is reset before saveIfChanged, so the guard in startSaving cannot block
            // the final save, though its result will no longer be received here.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save any unsaved changes.
        saveIfChanged();
        if (cacheMap != null) {
            // Do this to prevent the cacheMap from broadcasting anything when something is changed in the cache.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Release the cacheMap reference.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the platform default behaviour runs here, and the cache is not trimmed.
        super.onLowMemory();
    }
}
