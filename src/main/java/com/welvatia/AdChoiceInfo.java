/*
 * Parcelable record of an image's size, its url and its click target. It writes and reads four
 * immutable values in a single fixed order.
 */
package com.welvatia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image of a given size and where a click on it leads: the ad-choice mark, or a video's cover.
 */
public class AdChoiceInfo implements Parcelable {

    public static final Creator<AdChoiceInfo> CREATOR = new Creator<AdChoiceInfo>() {

        @Override
        public AdChoiceInfo createFromParcel(Parcel source) {
            // The arguments are read left to right. This order must match writeToParcel exactly:
            // two ints, then two strings.
            return new AdChoiceInfo(source.readInt(), source.readInt(), source.readString(), source.readString());
        }

        @Override
        public AdChoiceInfo[] newArray(int size) {
            return new AdChoiceInfo[size];
        }
    };

    public final int width;
    public final int height;
    public final String url;
    public final String target;

    public AdChoiceInfo(int width, int height, String url, String target) {
        this.width = width;
        this.height = height;
        this.url = url;
        this.target = target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be made in CREATOR as well, or width, height and both
        // strings get swapped on read.
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(url);
        dest.writeString(target);
    }
}
