/*
 * Parcelable record of the advertised app's store details: nine immutable values, written and read
 * in one fixed order. Strings may be null and pass through a parcel as null. The two ratings are
 * doubles carried exactly as given, with no range check.
 */
package com.welvatia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The advertised app as the offer describes it, shown as a card beside or after the video.
 */
public class CompanionAd implements Parcelable {

    public static final Creator<CompanionAd> CREATOR = new Creator<CompanionAd>() {

        @Override
        public CompanionAd createFromParcel(Parcel source) {
            // The arguments are read left to right, so they must match writeToParcel: four
            // strings, two doubles, then three strings. A swapped read would shift every later
            // field.
            return new CompanionAd(source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readDouble(), source.readDouble(), source.readString(),
                    source.readString(), source.readString());
        }

        @Override
        public CompanionAd[] newArray(int size) {
            return new CompanionAd[size];
        }
    };

    public final String packageName;
    public final String iconUrl;
    public final String description;
    public final String title;
    /**
     * The constructor takes rating before storeRating, and the parcel keeps that order.
     */
    public final double rating;
    public final double storeRating;
    public final String installs;
    public final String size;
    public final String appType;

    public CompanionAd(String packageName, String iconUrl, String description, String title,
            double rating, double storeRating, String installs, String size, String appType) {
        this.packageName = packageName;
        this.iconUrl = iconUrl;
        this.description = description;
        this.title = title;
        this.rating = rating;
        this.storeRating = storeRating;
        this.installs = installs;
        this.size = size;
        this.appType = appType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(iconUrl);
        dest.writeString(description);
        dest.writeString(title);
        // The doubles sit between the fourth and fifth strings, and any reordering here must be
        // mirrored in CREATOR.
        dest.writeDouble(rating);
        dest.writeDouble(storeRating);
        dest.writeString(installs);
        dest.writeString(size);
        dest.writeString(appType);
    }
}
