/*
 * A Parcelable track record whose text fields default to empty strings and whose source defaults
 * to FILE. It is written to a parcel as uri, title, description, source name, artist, album and
 * year, and CREATOR reads the fields back in that order, so the two must change together. isSame
 * and areSame compare tracks by uri and title only.
 */
package com.weldalix.nadaderingmobillegends;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

// One track of a playlist.
public class AudioItem implements Parcelable
{
    // Where a track comes from; the playlist arrays name it in lower case.
    enum Source
    {
        ASSET, FILE, REMOTE, STREAM, LINK, PLAYLIST;

        boolean isLiveStream()
        {
            return this == STREAM;
        }

        static Source fromType(String type)
        {
            // Trims and upper-cases with Locale.US, so " Stream " gives STREAM; an unknown type
            // makes valueOf throw IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String description = "";
    String uri = "";
    Source source = Source.FILE;

    AudioItem()
    {
    }

    AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    static AudioItem empty()
    {
        return new AudioItem();
    }

    boolean isRemote()
    {
        // Both REMOTE and STREAM count as remote; LINK and PLAYLIST do not.
        return source == Source.REMOTE || source == Source.STREAM;
    }

    boolean isAsset()
    {
        return source == Source.ASSET;
    }

    boolean isWebLink()
    {
        return source == Source.LINK;
    }

    boolean isSame(AudioItem other)
    {
        // Artist, album, year, description and source are ignored, so two entries with one uri but
        // different titles are not the same.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    static boolean areSame(AudioItem first, AudioItem second)
    {
        // Two nulls are the same; a null and a non-null are not.
        return first == null ? second == null : first.isSame(second);
    }
}
