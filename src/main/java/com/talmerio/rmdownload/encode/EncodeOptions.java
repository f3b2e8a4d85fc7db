/*
 * Holds optional MP3 settings and turns them into FFmpeg output arguments, which MP3Encoder places
 * between the input and output paths. The three values travel through a Parcel as ints in a fixed
 * order.
 */
package com.talmerio.rmdownload.encode;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EncodeOptions implements Parcelable {
    /**
     * Zero, the default, means the matching option is left out, so FFmpeg chooses that setting
     * itself.
     */
    private int bitRate = 0;
    private int sampleRate = 0;
    private int channels = 0;

    public int getBitRate() {
        return bitRate;
    }

    /**
     * Setters return this so calls can be chained, e.g. new
     * EncodeOptions().setBitRate(192).setChannels(2).
     */
    public EncodeOptions setBitRate(int bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public EncodeOptions setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public int getChannels() {
        return channels;
    }

    public EncodeOptions setChannels(int channels) {
        this.channels = channels;
        return this;
    }

    /**
     * Builds the format, codec and filter flags in a fixed order, adding bit rate, sample rate and
     * channels only when they are positive.
     */
    public String[] getParams() {
        List<String> params = new ArrayList<>();

        params.add("-f");
        params.add("mp3");

        //remove cover
        params.add("-vn");

        //codec
        params.add("-c:a");
        params.add("libmp3lame");

        if (bitRate > 0){
            params.add("-b:a");
            // Bit rate is given in kbit/s: 192 becomes "-b:a", "192k".
            params.add(bitRate+"k");
        }

        if(sampleRate > 0){
            params.add("-ar");
            params.add(""+sampleRate);
        }

        if(channels > 0){
            params.add("-ac");
            params.add(""+channels);
        }

        //scale cover
        params.add("-vf");
        // The width becomes 400, and -2 lets FFmpeg pick an even height that keeps the aspect
        // ratio.
        params.add("scale=400:-2");

        params.add("-hide_banner");
        return params.toArray(new String[0]);
    }

    public EncodeOptions(){

    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other swaps the values.
     */
    public EncodeOptions(Parcel in) {
        bitRate = in.readInt();
        sampleRate = in.readInt();
        channels = in.readInt();

    }

    public static final Creator<EncodeOptions> CREATOR = new Creator<EncodeOptions>() {
        @Override
        public EncodeOptions createFromParcel(Parcel in) {
            return new EncodeOptions(in);
        }

        @Override
        public EncodeOptions[] newArray(int size) {
            return new EncodeOptions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bitRate);
        dest.writeInt(sampleRate);
        dest.writeInt(channels);
    }
}
