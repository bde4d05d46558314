package com.E.L.I.lab.dev3939.andapps060;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist.
 * <p> </p>
 * The track type comes from a section's Audio1519NN_track_types array, one of these strings:
 * "asset" (a file bundled in the assets, under the playlist folder), "file" (a remote audio file
 * at an http(s) URL), "stream" (a live stream at an http(s) URL) and "playlist" (a remote M3U
 * playlist that PlaylistExpander expands into its entries). A playlist that holds a "playlist"
 * track is expandable.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        // The lower-case spelling is the one the track_types arrays use
        static TrackType parse(String name) {
            // Locale.US keeps the upper-casing independent of the device locale; under a Turkish
            // locale "file" would not become "FILE". For example, " Stream " parses to STREAM. An
            // unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * This item has a null URI, so it is neither remote nor downloadable, and it matches only
     * items with the same null fields.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // Fields are read in the same order writeToParcel writes them.
        type = TrackType.valueOf(in.readString());
    }

    /**
     * The item that matches no track, for when there is no current track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True when the URI is a web link that can be shared.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * True for a track that is not bundled, so it can be fetched into the cache (callers also
     * exclude live streams).
     */
    public boolean isDownloadable() {
        // An ASSET track is never downloadable, even with an http(s) URI.
        return !isAsset() && isRemote();
    }

    /**
     * Only type, URI and title are compared; description, artist, album and year are ignored.
     * TextUtils.equals treats two nulls as equal.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same; one null and one item do not.
        return first == second || (first != null && first.isSameItem(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
