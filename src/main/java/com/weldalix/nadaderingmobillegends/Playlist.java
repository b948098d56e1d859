/*
 * Holds a screen's tracks, the current track index and the rules that choose the next one, for use
 * on the main thread. Track positions are fixed; shuffle only reorders the private order list,
 * which moveNext and movePrevious walk when shuffleMode is SHUFFLE, while sequential mode walks 0
 * to size-1. PlaylistBuilder fills a track list from resource arrays and copies it into a new
 * Playlist, PlaylistExpander adds the tracks of m3u lists read from URLs, and PlaylistLoader
 * writes a playlist to a JSON file in the app's private files and reads it back through a builder.
 */
package com.weldalix.nadaderingmobillegends;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a playlist screen, the current track, and the shuffle and repeat rules that pick
 * the next one. In SHUFFLE mode the tracks play in a random order; the list keeps its own order.
 */
public class Playlist
{
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // MANUAL is a user's previous or next; COMPLETED is the end of a track.
    enum AdvanceReason { MANUAL, COMPLETED }

    enum PlaylistType { AUTOMATIC, EXPANDED }

    String id;
    String name;
    String path;
    String folder = "";
    String owner;
    String language;
    String category;
    String coverImage;
    PlaylistType type = PlaylistType.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as the constructor receives it, not copied; build always passes a fresh copy.
     */
    private final List<AudioItem> items;
    // Play order: positions into items
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; every method that sets it leaves either -1 or a valid position.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items)
    {
        this.items = items;
        // order starts as the identity 0..size-1 with one entry per track; shuffle only permutes
        // it.
        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }
    }

    // The playlist is shared by the screens and the player service, on the main thread only.
    static void checkState()
    {
        // Comparing loopers throws for any caller off the main thread, including a thread with no
        // looper, where myLooper is null.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    // True when a track of the arrays is a playlist to expand into its tracks.
    static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only positions present in both arrays are checked, and the files array is used only for
        // its length; the first PLAYLIST type returns true.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST)
            {
                return true;
            }
        }
        return false;
    }

    int getCount()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index)
    {
        // Out-of-range indexes, including -1, give null rather than throwing, so getCurrentItem is
        // null when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    void setCurrentIndex(int index)
    {
        // An invalid index clears the current track: 5 on a 3-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index)
    {
        // The -1 test keeps "no track" from matching itself when nothing is current.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Compares with isSame and returns the first match, so with duplicates the earliest
            // position wins; -1 when none matches.
            if (items.get(i).isSame(item))
            {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    // Pick a new random play order.
    void shuffle()
    {
        // Takes effect only while shuffleMode is SHUFFLE; the new order is kept until the next
        // shuffle.
        Collections.shuffle(order);
    }

    private List<Integer> playOrder()
    {
        // In SHUFFLE the shared order list itself is returned; sequential mode builds a fresh
        // identity list on each call.
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            return order;
        }
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Move to the next track. A completed track plays again with ONE_TRACK; past the last track
     * ALL_TRACKS starts over, and OFF stops with no current track. Returns false when there is
     * no next track.
     */
    boolean moveNext(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // With ONE_TRACK only a completed track repeats; a manual next still moves on, and with no
        // current track the normal path picks the first.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
        {
            return true;
        }
        List<Integer> sequence = playOrder();
        // indexOf on -1 finds nothing and gives -1, so with no current track the position is 0,
        // the first track in play order.
        int position = sequence.indexOf(currentIndex) + 1;
        // Example, sequential with 3 tracks and current 2: position 3 is past the end, so OFF and
        // ONE_TRACK clear the current track and return false, while ALL_TRACKS wraps to 0.
        if (position >= sequence.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                currentIndex = -1;
                return false;
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    // Move to the previous track; before the first one ALL_TRACKS goes to the last, else it stays.
    boolean movePrevious()
    {
        if (items.isEmpty())
        {
            return false;
        }
        List<Integer> sequence = playOrder();
        // With no current track indexOf gives -1 and the position is -2, which the branch below
        // turns into the last track.
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0)
        {
            // Example, sequential with current 0: ALL_TRACKS goes to the last track, while OFF and
            // ONE_TRACK stay on 0 and still return true.
            position = (repeatMode == RepeatMode.ALL_TRACKS || currentIndex == -1) ? sequence.size() - 1 : 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    boolean isSamePlaylist(Playlist other)
    {
        // A null id never matches, even against another null id.
        return other != null && id != null && id.equals(other.id);
    }

    boolean hasSameTracks(Playlist other)
    {
        // Different sizes fail at once; otherwise tracks are compared position by position with
        // isSame, so the same tracks in another order don't match.
        if (other == null || other.items.size() != items.size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSame(other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    boolean matches(Object other)
    {
        // Both the id and the track list must match; the instanceof test also turns null into
        // false.
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameTracks((Playlist) other);
    }

    // Builds a playlist from the resource arrays of a screen.
    static class PlaylistBuilder
    {
        /**
         * Mirrors the Playlist fields that build copies across; currentIndex and the shuffle order
         * are not carried and start fresh in the new playlist.
         */
        String id;
        String name;
        String path;
        String folder = "";
        String owner;
        String language;
        String category;
        String coverImage;
        PlaylistType type = PlaylistType.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * Leaves id and name null; the context is not used.
         */
        PlaylistBuilder(Context context)
        {
        }

        PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
            int typesResId)
        {
            Resources resources = context.getResources();
            addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
            return this;
        }

        void addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // The files array sets the count; missing titles and descriptions become "" and a
            // missing type "file", so 3 files with 2 titles give a third track titled "".
            for (int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Source.fromType(i < types.length ? types[i] : "file")));
            }
        }

        Playlist build()
        {
            // Copying the items means later adds to the builder don't change a playlist already
            // built.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.path = path;
            playlist.folder = folder;
            playlist.owner = owner;
            playlist.language = language;
            playlist.category = category;
            playlist.coverImage = coverImage;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    // Expands the playlist entries of the arrays, m3u lists at a URL, into their tracks.
    static class PlaylistExpander extends PlaylistBuilder
    {
        /**
         * Volatile so another thread can poll progress and set cancelled while expand runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name)
        {
            super(id, name);
            type = PlaylistType.EXPANDED;
        }

        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            started = true;
            running = true;
            try
            {
                // cancelled is checked before each entry and, inside a list, before each line, so
                // a cancel takes effect between entries or lines.
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    String type = i < types.length ? types[i] : "file";
                    if (AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST)
                    {
                        // An IOException from a list ends the whole loop through the catch below:
                        // tracks read from that list before the error stay, and no later entry is
                        // added.
                        addListTracks(files[i]);
                    }
                    else
                    {
                        // Wraps the single entry in one-element arrays to reuse addTracks and its
                        // "" and "file" defaults.
                        addTracks(new String[] {files[i]}, new String[] {i < titles.length ? titles[i] : ""},
                            new String[] {i < descriptions.length ? descriptions[i] : ""}, new String[] {type});
                    }
                }
            }
            catch (IOException e)
            {
                // A list that can't be read stays out.
            }
            finally
            {
                // running drops to false whether the loop finishes, is cancelled or fails, so
                // isStarted with !isRunning means expand has returned.
                running = false;
            }
            return this;
        }

        private void addListTracks(String url) throws IOException
        {
            InputStream in = new URL(url).openStream();
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = "";
                String line;
                while ((line = reader.readLine()) != null && !cancelled)
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        // The title follows the first comma, e.g. "#EXTINF:180,Intro" gives
                        // "Intro", and applies to the next track line; with no comma the whole
                        // line is taken.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // Any other non-blank line not starting with # is a track URL; the title
                        // is then cleared so a URL with no #EXTINF before it gets "".
                        items.add(new AudioItem(line, title, "", AudioItem.Source.REMOTE));
                        title = "";
                    }
                }
            }
            finally
            {
                in.close();
            }
        }

        boolean isStarted()
        {
            return started;
        }

        boolean isRunning()
        {
            return running;
        }

        boolean isCancelled()
        {
            return cancelled;
        }

        void cancel()
        {
            cancelled = true;
        }
    }

    // Reads and writes a playlist as a JSON file in the app's files.
    static class PlaylistLoader
    {
        enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Package-visible and volatile; readFile's loop stops when it sees CANCELLED here.
         */
        volatile LoaderState state = LoaderState.IDLE;
        long savedAtMillis;
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader()
        {
        }

        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        boolean hasError()
        {
            return state == LoaderState.FAILED;
        }

        // Read the file and the time it was saved; FileNotFoundException when there is none.
        void readFile(Context context, String fileName) throws IOException
        {
            state = LoaderState.LOADING;
            // An IOException here or while reading propagates and leaves state at LOADING.
            InputStream in = context.openFileInput(fileName);
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (state == LoaderState.CANCELLED)
                    {
                        // Returns with state still CANCELLED; json is not set by this read.
                        return;
                    }
                    text.append(line).append('\n');
                }
                json = new JSONObject(text.toString());
                // savedAt is required; a file without it counts as FAILED, like one that isn't
                // JSON.
                savedAtMillis = json.getLong("savedAt");
                state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
            }
            finally
            {
                in.close();
            }
        }

        Playlist readPlaylist(Context context) throws IOException
        {
            try
            {
                // Needs json from a readFile that reached DONE. The identity and description
                // fields are optional with defaults, while type, both modes and every track field
                // are required.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
                builder.path = json.optString("path", null);
                builder.folder = json.optString("folder", "");
                builder.owner = json.optString("owner", null);
                builder.language = json.optString("language", null);
                builder.category = json.optString("category", null);
                builder.coverImage = json.optString("coverImage", null);
                builder.type = PlaylistType.valueOf(json.getString("type"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // A missing key throws JSONException and an unknown name makes valueOf throw
                // IllegalArgumentException; both set FAILED and become an IOException.
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                        track.getString("description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    builder.items.add(item);
                }
                // The built playlist is also kept, so a later save writes it.
                playlist = builder.build();
                return playlist;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file", e);
            }
        }

        void save(Context context, String fileName) throws IOException
        {
            state = LoaderState.SAVING;
            try
            {
                JSONObject out = new JSONObject();
                // savedAt is the wall-clock time of this save, which readFile puts into
                // savedAtMillis.
                out.put("savedAt", System.currentTimeMillis());
                // Needs a playlist from the constructor or readPlaylist. org.json's put drops a
                // key whose value is null, and readPlaylist's optString defaults read such a
                // missing key back as null.
                out.put("id", playlist.id).put("name", playlist.name).put("path", playlist.path);
                out.put("folder", playlist.folder).put("owner", playlist.owner).put("language", playlist.language);
                out.put("category", playlist.category).put("coverImage", playlist.coverImage);
                out.put("type", playlist.type.name()).put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("source", item.source.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                finally
                {
                    stream.close();
                }
                // DONE is set only after the stream closes; an IOException from the write leaves
                // state at SAVING.
                state = LoaderState.DONE;
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException("Playlist not saved", e);
            }
        }
    }
}
