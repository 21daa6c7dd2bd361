/*
 * Wraps one string so it can pass through an Android Parcel; CREATOR rebuilds an instance by
 * reading back the single string that writeToParcel stores.
 */
package com.welvatia;

import android.os.Parcel;
import android.os.Parcelable;

public class StringParcel implements Parcelable {

    public static final Creator<StringParcel> CREATOR = new Creator<StringParcel>() {

        @Override
        public StringParcel createFromParcel(Parcel source) {
            return new StringParcel(source);
        }

        @Override
        public StringParcel[] newArray(int size) {
            return new StringParcel[size];
        }
    };

    public String value;

    public StringParcel(Parcel parcel) {
        // Must read exactly what writeToParcel writes, in the same order, or later values in the
        // parcel would be misread.
        this.value = parcel.readString();
    }

    public StringParcel(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }
}
