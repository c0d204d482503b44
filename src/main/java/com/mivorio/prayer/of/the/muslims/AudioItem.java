/*
 * Describes one playable track and carries it between components as a Parcelable. The track type
 * decides where playback reads it from. Assets come from the app's assets, a remote file may come
 * from the cache, and a stream always comes from the network. Two items count as the same track
 * when their uri and title match. The parcel holds seven strings in a fixed order, and CREATOR
 * reads them back in that same order, so the two sides must change together.
 */
package com.mivorio.prayer.of.the.muslims;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset path for assets, and a URL for remote files and
 * live streams.
 */
public class AudioItem implements Parcelable {

    /** How a track is reached; the track_types arrays name it in lower case. */
    enum TrackType {
        ASSET, REMOTE, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType parse(String name) {
            // Trimmed and upper-cased with Locale.US so that " stream" gives STREAM on any device
            // locale; an unknown name makes valueOf throw IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One shared instance: empty() returns this same object every time, so a change to its fields
     * is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item do not.
        return (a == null) ? (b == null) : a.matches(b);
    }

    boolean matches(AudioItem other) {
        // Only uri and title are compared. Description, artist, album, year and type are ignored,
        // so the same uri with a different title does not match.
        return (other != null) && uri.equals(other.uri) && title.equals(other.title);
    }

    /** Only remote files can be downloaded into the cache. */
    boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Remote files and streams have a uri worth sharing. */
    boolean isRemote() {
        // True for both REMOTE and STREAM, while isDownloadable is true for REMOTE only.
        return trackType != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels by its constant name and is read back with valueOf in CREATOR.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads follow the write order: uri, title, description. The type stays null until
            // it is set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
