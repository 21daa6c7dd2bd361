/*
 * Parcelable holder for one text string; writeToParcel writes only that string, and CREATOR makes
 * a new instance that reads it back.
 */
package com.welvatia;

import android.os.Parcel;
import android.os.Parcelable;

public class TextParcel implements Parcelable {

    public static final Creator<TextParcel> CREATOR = new Creator<TextParcel>() {

        @Override
        public TextParcel createFromParcel(Parcel source) {
            return new TextParcel(source);
        }

        @Override
        public TextParcel[] newArray(int size) {
            return new TextParcel[size];
        }
    };

    public String text;

    public TextParcel(Parcel parcel) {
        // The read mirrors the single writeString call, so the write and read sides must change
        // together.
        this.text = parcel.readString();
    }

    public TextParcel(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }
}
