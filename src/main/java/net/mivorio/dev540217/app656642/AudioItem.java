/*
 * A track's kind decides how it is reached: only ASSET is read from the app's assets, only FILE is
 * cacheable, and every other kind counts as an external link. Parceling writes seven strings, and
 * CREATOR must read them back in that order.
 */
package net.mivorio.dev540217.app656642;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its tags, where it is (an asset path or a URL) and what kind of track
 * it is. Screens keep an item in their saved state and hand it to the services in intents.
 */
public class AudioItem implements Parcelable {
    /** The kinds of track that the screens' track_types arrays name. */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file at a URL, which the cache can keep. */
        FILE,
        /** A live stream at a URL. */
        STREAM,
        /** A podcast feed at a URL; expanding the playlist lists its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * A shared blank asset item; empty() always returns this same object, so a change to its
     * fields shows up for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", TrackType.ASSET, "");

    public String title;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String title, String uri, TrackType type, String description) {
        this.title = title;
        this.uri = uri;
        this.type = type;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls count as the same; a null and an item never do.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track: the same kind at the same place, with the same title. */
    public boolean isSameAs(AudioItem other) {
        // album, artist, year and description are ignored, and FILE and STREAM at one URL are
        // different tracks.
        return other != null && type == other.type && uri.equals(other.uri)
                && title.equals(other.title);
    }

    public boolean isExternalLink() {
        return type != TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        // The type goes as its name, so renaming a TrackType constant changes what valueOf accepts
        // when reading.
        out.writeString(type.name());
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the four reads follow the write order
            // title, uri, type, description; the tags come after.
            AudioItem item = new AudioItem(in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
