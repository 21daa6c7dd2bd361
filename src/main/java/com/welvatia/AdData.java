/*
 * Carries everything a shown video ad needs across an Intent as one Parcelable. The fields are
 * media, links, nested parcelables, one url list per tracking event, second-based offset trackers
 * and a shown flag. The Parcel constructor and writeToParcel must visit the fields in the same
 * sequence, because a parcel has no field names. Any field added to one must be added at the same
 * position in the other. Lists and nested objects may be null, and they survive the round trip as
 * null.
 */
package com.welvatia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A loaded ad as the activities show it, handed to them as the "videoData" extra.
 */
public class AdData implements Parcelable {

    public static final Creator<AdData> CREATOR = new Creator<AdData>() {

        @Override
        public AdData createFromParcel(Parcel source) {
            return new AdData(source);
        }

        @Override
        public AdData[] newArray(int size) {
            return new AdData[size];
        }
    };

    public String adId;
    /**
     * The video's url, taken from the chosen VAST MediaFile text.
     */
    public String mediaFile;
    /**
     * Kept as the raw attribute strings, which are empty when the VAST file gives no size.
     */
    public String mediaHeight;
    public String mediaWidth;
    public String deepLink;
    public String packageName;
    /**
     * Built from the first Companion with a StaticResource; null when the VAST file has none.
     */
    public AdChoiceInfo coverImage;
    public TextParcel endCardInfo;
    public AdChoiceInfo adChoice;
    public CompanionAd companionAd;
    public StringParcel landingHtml;
    /**
     * Each list holds urls to send for one event. VastParser gives the nine per-event lists, the
     * three merged lists and clickThroughUrls empty lists rather than null. The two deep-link
     * lists are the offer's own and may be null.
     */
    public List<String> clickThroughUrls;
    public List<String> showUrls;
    public List<String> clickUrls;
    public List<String> loadErrorUrls;
    public List<String> playStartUrls;
    public List<String> quarterPlayUrls;
    public List<String> halfPlayUrls;
    public List<String> threeQuarterPlayUrls;
    public List<String> playCompleteUrls;
    public List<String> muteUrls;
    public List<String> unmuteUrls;
    public List<String> skipUrls;
    public List<String> resumeUrls;
    public List<String> deepLinkSuccessUrls;
    public List<String> deepLinkFailureUrls;
    /**
     * One entry per distinct whole-second offset, in the order the offsets first appeared in the
     * VAST file.
     */
    public List<OffsetTracker> offsetTrackers;
    /**
     * Written as an int, 1 or 0, since the parcel here carries no booleans directly.
     */
    public boolean shown;

    public AdData() {
    }

    /**
     * Must read fields in the order writeToParcel writes them.
     */
    public AdData(Parcel in) {
        adId = in.readString();
        mediaFile = in.readString();
        mediaHeight = in.readString();
        mediaWidth = in.readString();
        deepLink = in.readString();
        packageName = in.readString();
        // readParcelable needs the class loader of the nested type. A null written by
        // writeParcelable comes back as null.
        coverImage = in.readParcelable(AdChoiceInfo.class.getClassLoader());
        endCardInfo = in.readParcelable(TextParcel.class.getClassLoader());
        adChoice = in.readParcelable(AdChoiceInfo.class.getClassLoader());
        companionAd = in.readParcelable(CompanionAd.class.getClassLoader());
        landingHtml = in.readParcelable(StringParcel.class.getClassLoader());
        // createStringArrayList returns null for a list that writeStringList was given as null, so
        // null lists stay null.
        clickThroughUrls = in.createStringArrayList();
        showUrls = in.createStringArrayList();
        clickUrls = in.createStringArrayList();
        loadErrorUrls = in.createStringArrayList();
        playStartUrls = in.createStringArrayList();
        quarterPlayUrls = in.createStringArrayList();
        halfPlayUrls = in.createStringArrayList();
        threeQuarterPlayUrls = in.createStringArrayList();
        playCompleteUrls = in.createStringArrayList();
        muteUrls = in.createStringArrayList();
        unmuteUrls = in.createStringArrayList();
        skipUrls = in.createStringArrayList();
        resumeUrls = in.createStringArrayList();
        deepLinkSuccessUrls = in.createStringArrayList();
        deepLinkFailureUrls = in.createStringArrayList();
        // Uses OffsetTracker.CREATOR directly, matching writeTypedList, which writes no class
        // name.
        offsetTrackers = in.createTypedArrayList(OffsetTracker.CREATOR);
        // Only 1 reads as true; writeToParcel writes 1 or 0.
        shown = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adId);
        dest.writeString(mediaFile);
        dest.writeString(mediaHeight);
        dest.writeString(mediaWidth);
        dest.writeString(deepLink);
        dest.writeString(packageName);
        // writeParcelable records the class name before each object, or a null marker, which the
        // matching readParcelable relies on.
        dest.writeParcelable(coverImage, flags);
        dest.writeParcelable(endCardInfo, flags);
        dest.writeParcelable(adChoice, flags);
        dest.writeParcelable(companionAd, flags);
        dest.writeParcelable(landingHtml, flags);
        dest.writeStringList(clickThroughUrls);
        dest.writeStringList(showUrls);
        dest.writeStringList(clickUrls);
        dest.writeStringList(loadErrorUrls);
        dest.writeStringList(playStartUrls);
        dest.writeStringList(quarterPlayUrls);
        dest.writeStringList(halfPlayUrls);
        dest.writeStringList(threeQuarterPlayUrls);
        dest.writeStringList(playCompleteUrls);
        dest.writeStringList(muteUrls);
        dest.writeStringList(unmuteUrls);
        dest.writeStringList(skipUrls);
        dest.writeStringList(resumeUrls);
        dest.writeStringList(deepLinkSuccessUrls);
        dest.writeStringList(deepLinkFailureUrls);
        // writeTypedList writes only each tracker's fields, so the reader must be given
        // OffsetTracker.CREATOR.
        dest.writeTypedList(offsetTrackers);
        dest.writeInt(shown ? 1 : 0);
    }

    /**
     * Urls to call once playback reaches offset, in whole seconds.
     */
    public static class OffsetTracker implements Parcelable {

        public static final Creator<OffsetTracker> CREATOR = new Creator<OffsetTracker>() {

            @Override
            public OffsetTracker createFromParcel(Parcel source) {
                return new OffsetTracker(source.readInt(), source.createStringArrayList());
            }

            @Override
            public OffsetTracker[] newArray(int size) {
                return new OffsetTracker[size];
            }
        };

        /**
         * Whole seconds from the start of playback. A percentage offset has already been turned
         * into seconds from the Duration.
         */
        public final int offset;
        public final List<String> urls;

        public OffsetTracker(int offset, List<String> urls) {
            this.offset = offset;
            this.urls = urls;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Offset first, then the urls, the same order CREATOR reads them in.
            dest.writeInt(offset);
            dest.writeStringList(urls);
        }
    }
}
