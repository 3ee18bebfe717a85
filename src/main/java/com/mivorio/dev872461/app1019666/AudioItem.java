package com.mivorio.dev872461.app1019666;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset name or an http(s) URL, with its texts and tags. Parcelable so
 * the screens can keep it in a Bundle and pass it in an Intent.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kind of a track, written in the track-type arrays as its token.
     */
    public enum TrackType
    {
        /**
         * The arrays and the playlist file use the token, while the parcel uses the constant's
         * name().
         */
        ASSET("asset"),
        REMOTE_FILE("file"),
        LIVE_STREAM("stream"),
        FEED("feed");

        private final String token;

        TrackType(String token)
        {
            this.token = token;
        }

        /**
         * The token used in the track-type arrays and in the saved playlist file.
         */
        public String token()
        {
            return token;
        }

        /**
         * True for a Shoutcast-style live stream, which has no file to download or copy.
         */
        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * The type for a token, or null for an unknown token.
         */
        public static TrackType parse(String token)
        {
            for (TrackType type : values())
            {
                // With a null argument, equals is false, so parse(null) returns null.
                if (type.token.equals(token))
                    return type;
            }
            return null;
        }
    }

    /**
     * This one instance is shared by every caller of empty(), so its public fields must not be
     * changed.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    /**
     * A null type (an unknown token) counts as a remote file for an http uri, else as an asset.
     */
    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        if (trackType == null)
            trackType = uri != null && uri.startsWith("http") ? TrackType.REMOTE_FILE : TrackType.ASSET;
        this.trackType = trackType;
    }

    protected AudioItem(Parcel in)
    {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        // Fields are read in exactly the order writeToParcel writes them. The type comes back
        // through valueOf of its name.
        this.trackType = TrackType.valueOf(in.readString());
    }

    /**
     * A shared placeholder that matches no row (its uri is null).
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * True when both items are given and point at the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && b != null && a.isSameTrack(b);
    }

    /**
     * True when the other item has the same uri; false for null or a null uri.
     */
    public boolean isSameTrack(AudioItem other)
    {
        return other != null && this.uri != null && this.uri.equals(other.uri);
    }

    /**
     * A track bundled under the playlist's asset folder.
     */
    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /**
     * A remote file that can be downloaded into the cache (never a live stream).
     */
    public boolean isDownloadable()
    {
        // LIVE_STREAM and FEED are never downloadable.
        return trackType == TrackType.REMOTE_FILE;
    }

    /**
     * True when the uri is an http(s) address, worth appending to shared text.
     */
    public boolean isWebLink()
    {
        // This is stricter than the constructor's startsWith("http"), so "httpfoo" is not a web
        // link.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // This writes name(), not the token. A null trackType would throw here.
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
