/*
 * Keeps at most one MediaPlayer. startTrack releases the previous player and opens the current
 * playlist item from an asset descriptor, a downloaded cache file or its uri, then prepares it
 * asynchronously. onPrepared starts playback, and onCompletion moves to the next track. Every
 * state change goes through setState, which copies the state into the playlist, broadcasts
 * STATE_CHANGED and, while Playing, runs a one-second POSITION_CHANGED ticker on the handler. The
 * playlist comes from setPlaylist or, if there is none, from the one the managers reported last.
 */
package com.weldalix.nadaderingmobillegends;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it, give it their
 * playlist, and send it the play, pause, stop, previous and next actions; it answers with local
 * broadcasts.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared; during it, duration and position report
     * -1.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.weldalix.nadaderingmobillegends.audio.action.";
    private static final String BROADCAST_PREFIX = "com.weldalix.nadaderingmobillegends.broadcast.";
    private static final String EXTRA_PREFIX = "com.weldalix.nadaderingmobillegends.extra.";
    private static final String ASSET_PREFIX = "file:///android_asset/";
    // The cache file every screen makes current in AudioCacheService.
    private static final String CACHE_FILE = "audio_cache.dat";

    // The playlist the managers loaded or expanded last, for a service that has none.
    private static Playlist lastManagedPlaylist;

    // Milliseconds into the track to start from.
    int startOffset;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    // The cached file the current track plays from, or null when it plays from its uri.
    private String currentCachedPath;
    private boolean autoResume;
    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the looper of the thread that constructs the service, which is the main thread; the
     * position ticker runs there.
     */
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The ticker reposts itself every 1000 ms only while Playing, so leaving that state
            // ends it even without a removeCallbacks.
            if (state == PlaybackState.Playing)
            {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition());
                broadcaster.sendBroadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Both hooks only store the playlist; a service picks it up through getPlaylist, and only when
     * it has no playlist of its own.
     */
    static void notifyPlaylistLoaded(Playlist playlist)
    {
        lastManagedPlaylist = playlist;
    }

    static void notifyPlaylistExpanded(Playlist playlist)
    {
        lastManagedPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent falls through every branch. START_NOT_STICKY tells the system not to
        // recreate the service if it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (getActionPlay().equals(action))
        {
            // A TRACK_INDEX extra jumps straight to that track. Without it, or with no playlist,
            // PLAY resumes a paused track or starts the current one.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            if (index != -1 && getPlaylist() != null)
            {
                playlist.setCurrentIndex(index);
                startTrack();
            }
            else
            {
                play();
            }
        }
        else if (getActionPause().equals(action))
        {
            pause();
        }
        else if (getActionStop().equals(action))
        {
            stop();
        }
        else if (getActionNext().equals(action))
        {
            advance(Playlist.AdvanceReason.MANUAL);
        }
        else if (getActionPrevious().equals(action))
        {
            // When there is no earlier track, PREVIOUS does nothing, whereas NEXT stops playback
            // when moveNext fails.
            if (playlist != null && playlist.movePrevious())
            {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }

    String getActionPlay()
    {
        return ACTION_PREFIX + "PLAY";
    }

    String getActionPause()
    {
        return ACTION_PREFIX + "PAUSE";
    }

    String getActionStop()
    {
        return ACTION_PREFIX + "STOP";
    }

    String getActionPrevious()
    {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getActionNext()
    {
        return ACTION_PREFIX + "NEXT";
    }

    Playlist getPlaylist()
    {
        if (playlist == null)
        {
            // The first call made without a playlist adopts the managers' last one and keeps it.
            playlist = lastManagedPlaylist;
        }
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            // With no playlist the repeat mode is dropped, and the getters then report OFF and
            // SEQUENTIAL.
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    PlaybackState getState()
    {
        return state;
    }

    boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming()
    {
        // A remote track counts as streaming only while it is loaded and is not playing from a
        // cached file.
        return currentItem != null && currentItem.isRemote() && state != PlaybackState.Stopped &&
            currentCachedPath == null;
    }

    // The downloaded copy of a track in the screens' audio cache, or null.
    private static String getCachedPath(String url)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // An empty path means the track is not cached. A cached path whose file has since been
        // deleted also gives null, so playback falls back to the uri.
        String path = cache != null && cache.isCached(url) ? cache.getPath(url) : "";
        return path.length() > 0 && new File(path).exists() ? path : null;
    }

    boolean hasCurrentTrack()
    {
        return currentItem != null;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    String getNowPlayingText()
    {
        if (currentItem == null)
        {
            return "";
        }
        return currentItem.artist.length() > 0 ? currentItem.artist + " - " + currentItem.title : currentItem.title;
    }

    // Duration and position in milliseconds, -1 when no track is ready.
    int getDuration()
    {
        // Outside Playing and Paused the player may be null or not yet prepared, so -1 is returned
        // instead of asking it.
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getDuration() : -1;
    }

    int getCurrentPosition()
    {
        return (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position)
    {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused)
        {
            player.seekTo(position);
        }
    }

    // Resume a paused track, or start the current (or first) track.
    private void play()
    {
        if (state == PlaybackState.Paused)
        {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // With no current item, a MANUAL advance selects one before starting; if none results,
        // startTrack ends in Stopped.
        if (getPlaylist() != null && playlist.getCurrentItem() == null)
        {
            playlist.moveNext(Playlist.AdvanceReason.MANUAL);
        }
        startTrack();
    }

    private void pause()
    {
        // A pause while Preparing is ignored, and the track still starts when preparation
        // finishes.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void advance(Playlist.AdvanceReason reason)
    {
        if (playlist != null && playlist.moveNext(reason))
        {
            startTrack();
        }
        else
        {
            // At the end of the playlist, or with no playlist, the player is released and Stopped
            // is reported.
            stop();
        }
    }

    private void startTrack()
    {
        // Releasing first keeps the old player and its ticker from overlapping with the new track.
        releasePlayer();
        currentItem = playlist != null ? playlist.getCurrentItem() : null;
        // Cleared before the lookup, so a failed or asset track leaves no stale cache path for
        // isStreaming.
        currentCachedPath = null;
        if (currentItem == null)
        {
            setState(PlaybackState.Stopped);
            return;
        }
        // TRACK_CHANGED is sent before setState(Preparing), so receivers see the new item while
        // the state is still the old one.
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                String folder = playlist.folder;
                String name = currentItem.uri.startsWith(ASSET_PREFIX) ?
                    currentItem.uri.substring(ASSET_PREFIX.length()) : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(
                    folder == null || folder.length() == 0 ? name : folder + "/" + name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource returns, because the player
                // keeps its own reference to the file.
                fd.close();
            }
            else
            {
                currentCachedPath = getCachedPath(currentItem.uri);
                player.setDataSource(currentCachedPath != null ? currentCachedPath : currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Catching RuntimeException also covers the IllegalStateException and
            // IllegalArgumentException that setDataSource can throw.
            reportError(getString(R.string.error_playing_track, currentItem.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // A positive startOffset seeks before the start and is then zeroed, so only this
        // preparation uses it; for example, 30000 starts the track 30 seconds in.
        if (startOffset > 0)
        {
            mediaPlayer.seekTo(startOffset);
        }
        startOffset = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // The now-playing text is broadcast only once the track is prepared.
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // A finished track advances with COMPLETED rather than the MANUAL that NEXT uses; if there
        // is no next track, playback stops.
        advance(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        reportError(getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void reportError(String message)
    {
        // The player is released and the state set to Stopped before the ERROR broadcast goes out.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        // This also cancels the ticker, so no POSITION_CHANGED follows a release.
        handler.removeCallbacks(positionUpdater);
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // With no playlist, only the service's own field changes.
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcaster.sendBroadcast(intent);
        if (newState == PlaybackState.Playing)
        {
            // Removing the callback first keeps repeated Playing transitions from running two
            // tickers at once.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    private Intent broadcast(String name)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every broadcast carries the DEFAULT category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
