/*
 * Keeps one CacheItem per URL in a concurrent map and creates an item the first time any setter
 * touches its URL. Only file names are stored, and full paths are rebuilt against getDirectory.
 * Only setState notifies the status listener. read and write share one fixed layout: a count, then
 * for each item its url, file name, downloaded flag, state name and progress, so the two must
 * change together.
 */
package com.weldalix.nadaderingmobillegends;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks by URL. The files lie in the app's cache directory, which Android gives as
 * java.io.tmpdir.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onDeleted(String url, String file, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Get-or-create. Read-only callers go through hasItem and getItem instead, so a lookup never
     * adds an entry.
     */
    private CacheItem item(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem();
            item.url = url;
            items.put(url, item);
        }
        return item;
    }

    boolean hasItem(String url)
    {
        return url != null && items.containsKey(url);
    }

    CacheItem getItem(String url)
    {
        // A null or unknown URL yields CacheItem.empty() rather than null.
        return hasItem(url) ? items.get(url) : CacheItem.empty();
    }

    CacheItem.CacheState getState(String url)
    {
        return getItem(url).state;
    }

    void setState(String url, CacheItem.CacheState state)
    {
        item(url).state = state;
        if (statusListener != null)
        {
            statusListener.onStatusChanged(url, state);
        }
    }

    void setDownloaded(String url, boolean downloaded)
    {
        item(url).downloaded = downloaded;
    }

    void setProgress(String url, int progress)
    {
        item(url).progress = progress;
    }

    boolean isCached(String url)
    {
        // Cached means marked downloaded with a non-empty file name; whether the file still exists
        // is not checked here.
        return hasItem(url) && items.get(url).downloaded && items.get(url).fileName.length() > 0;
    }

    String getPath(String url)
    {
        String name = getItem(url).fileName;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    void setPath(String url, String path)
    {
        // Only the last path segment is kept, for example /x/audio_cache/1a2b.mp3 stores 1a2b.mp3,
        // so getPath resolves it under getDirectory.
        item(url).fileName = new File(path).getName();
    }

    String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // A file name of the URL's hash, keeping its extension.
    String generatePath(String url)
    {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + extension).getPath();
    }

    // Take in the tracks of another map that this one lacks; their files are deleted when
    // this map already has the track.
    void merge(AudioCacheMap other)
    {
        for (CacheItem theirs : other.items.values())
        {
            if (!items.containsKey(theirs.url))
            {
                // The other map's CacheItem objects are adopted as they are, so both maps hold the
                // same instances afterwards.
                items.put(theirs.url, theirs);
            }
            else if (theirs.fileName.length() > 0 && !theirs.fileName.equals(items.get(theirs.url).fileName))
            {
                // When both maps have the URL but the other map names a different non-empty file,
                // this map's entry is kept. The other file is deleted, and the listener learns
                // whether the delete succeeded.
                File file = new File(getDirectory(), theirs.fileName);
                boolean deleted = file.delete();
                if (deleteListener != null)
                {
                    deleteListener.onDeleted(theirs.url, file.getPath(), deleted);
                }
            }
        }
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeInt(items.size());
        for (CacheItem item : items.values())
        {
            out.writeUTF(item.url);
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            CacheItem item = new CacheItem();
            item.url = in.readUTF();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException on an unknown state name; the loader and the
            // updater both catch it.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(item.url, item);
        }
        return map;
    }
}
