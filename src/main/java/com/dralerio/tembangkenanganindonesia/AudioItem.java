/*
 * Describes one track and how it is played. type decides between asset and network playback.
 * isRemote checks only the URL scheme, and isDownloadable needs both the REMOTE type and an http
 * or https URL. Track identity is the pair of type and URL. The item is passed between components
 * as a Parcelable with a fixed field order.
 */
package com.dralerio.tembangkenanganindonesia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name in the playlist's asset folder, a remote file
 * URL or a live stream URL, and is the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Type.REMOTE, null, null, null);

    public String title, artist, album, year, url, description;
    public Type type;

    public AudioItem(Type type, String url, String title, String description) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE && isRemote();
    }

    public boolean isSameTrack(AudioItem other) {
        // Titles and other metadata are ignored. A null url never matches, and the same URL under
        // two different types counts as two tracks.
        return other != null && url != null && type == other.type && url.equals(other.url);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Safe for null in either argument; a null first item gives false.
        return a != null && a.isSameTrack(b);
    }

    /** Sentinel with no url: the same track as nothing, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel: type, url, title and description feed the
        // constructor, then artist, album and year follow. type must be non-null, because name()
        // is called on it.
        dest.writeString(type.name());
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads come back in the order
            // they were written.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
