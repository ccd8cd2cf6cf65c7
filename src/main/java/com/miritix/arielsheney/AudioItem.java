/*
 * Describes one track by URI, kind and display text, plus artist, album and year, and carries it
 * between components as a Parcelable. The constructor turns a null URI, title or description into
 * an empty string, so the string methods need no null checks. A single shared EMPTY item stands
 * for no track and is never the same track as any other, and TrackType reads kind names leniently.
 */
package com.miritix.arielsheney;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or (before expansion) a
 * remote playlist. Parcelable, so it travels in saved state and in SetRingtoneService's intent.
 */
public class AudioItem implements Parcelable {
    /** The kinds named in the track type arrays ("asset", "remote", "live", "playlist"). */
    public enum TrackType {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** Unknown or missing names count as a remote file. */
        public static TrackType fromName(String name) {
            // equalsIgnoreCase returns false for a null name, so null falls through to REMOTE;
            // "Live" and "LIVE" both give LIVE.
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    /**
     * isSameAs compares with EMPTY by identity: two new items with empty URIs are the same track,
     * but neither matches EMPTY.
     */
    private static final AudioItem EMPTY = new AudioItem("", TrackType.REMOTE, "", "");

    /** Stream or remote URL, or the asset file name below the playlist's folder. */
    public String uri;
    public TrackType type;
    public String title;
    public String description;
    /**
     * The constructor does not set these; they stay empty until filled in, and the parcel carries
     * them.
     */
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri == null ? "" : uri;
        this.type = type;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
    }

    /** The shared "no item" value. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** This asset's path below the playlist's folder; a null or empty folder is the asset root. */
    public String assetPath(String folder) {
        // For folder "music" and uri "a.mp3" the path is music/a.mp3; with no folder it is just
        // a.mp3.
        return folder == null || folder.length() == 0 ? this.uri : folder + "/" + this.uri;
    }

    public boolean isLocalAsset() {
        return this.type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // A case-sensitive prefix test on the URI text.
        return this.uri.startsWith("http://") || this.uri.startsWith("https://");
    }

    /** Only a remote file can be kept in the download cache; a live stream never ends. */
    public boolean isDownloadable() {
        // An item of type REMOTE whose URI is not http or https is not downloadable.
        return this.type == TrackType.REMOTE && isRemote();
    }

    /** The empty item and null are never the same track as anything. */
    public boolean isSameAs(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && this.uri.equals(other.uri);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.uri);
        // The type travels by name and is read back with valueOf, and fields are read in exactly
        // the order written, so a new field must be added to both.
        out.writeString(this.type.name());
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four constructor reads match the
            // first four writes.
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()), in.readString(), in.readString());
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
