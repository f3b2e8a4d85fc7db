/*
 * Describes one playable track: a display name, either a direct URI or an id from which a URI can
 * be fetched, and whether that URI is a DASH stream. It is Parcelable, so single sources and lists
 * of them can travel in intent extras to the service.
 */
package com.talmerio.rmdownload.audioplayer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AudioSource implements Parcelable {
    private Uri uri;
    private String name;
    private String id;
    private boolean isDash;

    /**
     * The URI stays null, so UriChecker fetches it by this id before playback.
     */
    public AudioSource(String id, String name) {
        this.name = name;
        this.id = id;
    }

    /**
     * With a URI present, UriChecker plays it directly and the id is not used.
     */
    public AudioSource(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    public AudioSource() {

    }

    /**
     * Reads uri, name, id and the dash byte in exactly the order writeToParcel writes them.
     * Changing one order without the other breaks unparceling.
     */
    protected AudioSource(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        name = in.readString();
        id = in.readString();
        isDash = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(name);
        dest.writeString(id);
        // The boolean is stored as a single byte, 1 or 0, and read back as true for any value
        // other than 0.
        dest.writeByte((byte) (isDash ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioSource> CREATOR = new Creator<AudioSource>() {
        @Override
        public AudioSource createFromParcel(Parcel in) {
            return new AudioSource(in);
        }

        @Override
        public AudioSource[] newArray(int size) {
            return new AudioSource[size];
        }
    };

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isDash() {
        return isDash;
    }

    public void setDash(boolean dash) {
        isDash = dash;
    }
}
