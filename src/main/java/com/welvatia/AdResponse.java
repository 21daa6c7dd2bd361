/*
 * Apart from key and expired, the offer holds only final fields. It carries its VAST text
 * alongside the links and tracking lists that VastParser copies onto AdData. endCardInfo,
 * companionAd, landingHtml and adChoice hold the same parcelable types AdData uses for those
 * parts.
 */
package com.welvatia;

import java.io.Serializable;
import java.util.List;

/**
 * One offer as the ad server sends it. key and expired are set by the banner once it holds the
 * offer.
 */
public class AdResponse implements Serializable {

    public final TextParcel endCardInfo;
    public final CompanionAd companionAd;
    public final StringParcel landingHtml;
    public final AdChoiceInfo adChoice;
    /**
     * VAST text for the offer's video. VastParser reads the InLine linear ad from a VastXml
     * document.
     */
    public final String vastXml;
    public final String packageName;
    /**
     * VastParser appends showUrls, clickUrls and loadErrorUrls after the VAST file's own
     * Impression, ClickTracking and Error urls.
     */
    public final List<String> showUrls;
    public final List<String> clickUrls;
    /**
     * Copied to AdData unchanged, along with packageName and both deep-link tracking lists.
     */
    public final String deepLink;
    public final List<String> deepLinkSuccessUrls;
    public final List<String> deepLinkFailureUrls;
    public final List<String> loadErrorUrls;
    public String key;
    /**
     * Not final, unlike the offer's server-sent data.
     */
    public boolean expired;

    public AdResponse(TextParcel endCardInfo, CompanionAd companionAd, StringParcel landingHtml,
            AdChoiceInfo adChoice, String vastXml, String packageName, List<String> showUrls,
            List<String> clickUrls, String deepLink, List<String> deepLinkSuccessUrls,
            List<String> deepLinkFailureUrls, List<String> loadErrorUrls) {
        this.endCardInfo = endCardInfo;
        this.companionAd = companionAd;
        this.landingHtml = landingHtml;
        this.adChoice = adChoice;
        this.vastXml = vastXml;
        this.packageName = packageName;
        this.showUrls = showUrls;
        this.clickUrls = clickUrls;
        this.deepLink = deepLink;
        this.deepLinkSuccessUrls = deepLinkSuccessUrls;
        this.deepLinkFailureUrls = deepLinkFailureUrls;
        this.loadErrorUrls = loadErrorUrls;
    }
}
