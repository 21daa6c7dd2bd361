/*
 * parse works on the first InLine element, which must hold a Linear and an mp4 MediaFile;
 * otherwise fail records an NMAdError code and message, and result stays as it was. On success it
 * builds AdData. Impression, Error and ClickTracking urls are merged with the offer's lists,
 * Tracking events go into per-event lists, progress events are grouped by whole-second offset, and
 * the first Companion with a StaticResource becomes the cover. The mp4 download is queued only
 * after result is set. A malformed number in an offset, the Duration or a companion size throws
 * out of parse instead of going through fail.
 */
package com.welvatia;

import android.content.Context;
import android.text.TextUtils;

import com.nm.api.NMAdError;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an InLine VAST linear ad into the AdData that NMVideoActivity plays, with the offer's
 * deep link and tracking, and starts caching its mp4. On failure result stays null and error and
 * errorCode say why.
 */
public class VastParser {

    public final Context context;
    public AdData result;
    public String error;
    public int errorCode;

    public VastParser(Context context) {
        this.context = context;
    }

    public void parse(VastXml vastXml, AdResponse offer, String adId) {
        NodeList inLines = vastXml.document.getElementsByTagName("InLine");
        // getElementsByTagName searches all descendants, so the Linear may sit at any depth, such
        // as under Creatives. InLine elements after the first are ignored.
        Element linear = inLines.getLength() == 0 ? null : first((Element) inLines.item(0), "Linear");
        if (linear == null) {
            fail(NMAdError.ERR_VAST_ERROR, "no InLine linear ad");
            return;
        }
        Element inLine = (Element) inLines.item(0);
        NodeList mediaFiles = linear.getElementsByTagName("MediaFile");
        if (mediaFiles.getLength() == 0) {
            fail(NMAdError.ERR_VIDEO_URL_EMPTY, "no media file");
            return;
        }
        Element media = null;
        // Takes the first MediaFile whose type is video/mp4, in any letter case, or whose url text
        // contains .mp4. The loop stops at the first match, so document order decides.
        for (int i = 0; i < mediaFiles.getLength() && media == null; i++) {
            Element candidate = (Element) mediaFiles.item(i);
            if ("video/mp4".equalsIgnoreCase(candidate.getAttribute("type"))
                    || candidate.getTextContent().trim().toLowerCase().contains(".mp4")) {
                media = candidate;
            }
        }
        if (media == null) {
            fail(NMAdError.ERR_VIDEO_TYPE_NO_SUPPORT, "no mp4 media file");
            return;
        }
        AdData data = new AdData();
        data.adId = adId;
        // getAttribute returns an empty string for a missing width or height, and that empty
        // string is stored as is.
        data.mediaFile = media.getTextContent().trim();
        data.mediaWidth = media.getAttribute("width");
        data.mediaHeight = media.getAttribute("height");
        data.deepLink = offer.deepLink;
        data.packageName = offer.packageName;
        data.deepLinkSuccessUrls = offer.deepLinkSuccessUrls;
        data.deepLinkFailureUrls = offer.deepLinkFailureUrls;
        // VAST urls come first, then the offer's. join appends into the VAST list and returns it.
        data.showUrls = join(texts(inLine, "Impression"), offer.showUrls);
        data.loadErrorUrls = join(texts(inLine, "Error"), offer.loadErrorUrls);
        data.clickUrls = join(texts(linear, "ClickTracking"), offer.clickUrls);
        // Click-through urls come only from the VAST file; the offer adds none.
        data.clickThroughUrls = texts(linear, "ClickThrough");
        // These nine event lists start empty, so a successful parse never leaves them null even
        // when the VAST file has no such events.
        data.playStartUrls = new ArrayList<>();
        data.quarterPlayUrls = new ArrayList<>();
        data.halfPlayUrls = new ArrayList<>();
        data.threeQuarterPlayUrls = new ArrayList<>();
        data.playCompleteUrls = new ArrayList<>();
        data.muteUrls = new ArrayList<>();
        data.unmuteUrls = new ArrayList<>();
        data.skipUrls = new ArrayList<>();
        data.resumeUrls = new ArrayList<>();
        // LinkedHashMap keeps offsets in first-seen order and merges urls whose offsets fall on
        // the same whole second.
        Map<Integer, List<String>> offsets = new LinkedHashMap<>();
        NodeList trackings = linear.getElementsByTagName("Tracking");
        for (int i = 0; i < trackings.getLength(); i++) {
            Element tracking = (Element) trackings.item(i);
            String url = tracking.getTextContent().trim();
            String event = tracking.getAttribute("event");
            if ("progress".equals(event)) {
                // "HH:MM:SS(.mmm)", or a percentage of the linear's Duration.
                String at = tracking.getAttribute("offset").trim();
                // With a Duration of 00:00:30 and offset 25%, this gives (int)(30 * 25 / 100) = 7,
                // truncated from 7.5. An offset of 00:00:05.500 gives 5.
                int offset = at.endsWith("%")
                        ? (int) (seconds(first(linear, "Duration").getTextContent())
                        * Float.parseFloat(at.substring(0, at.length() - 1)) / 100)
                        : seconds(at);
                if (!offsets.containsKey(offset)) {
                    offsets.put(offset, new ArrayList<String>());
                }
                offsets.get(offset).add(url);
                continue;
            }
            // Event names other than these nine, such as pause or creativeView, map to null and
            // are dropped.
            List<String> list = "start".equals(event) ? data.playStartUrls
                    : "firstQuartile".equals(event) ? data.quarterPlayUrls
                    : "midpoint".equals(event) ? data.halfPlayUrls
                    : "thirdQuartile".equals(event) ? data.threeQuarterPlayUrls
                    : "complete".equals(event) ? data.playCompleteUrls
                    : "mute".equals(event) ? data.muteUrls
                    : "unmute".equals(event) ? data.unmuteUrls
                    : "skip".equals(event) ? data.skipUrls
                    : "resume".equals(event) ? data.resumeUrls : null;
            if (list != null) {
                list.add(url);
            }
        }
        data.offsetTrackers = new ArrayList<>();
        for (Map.Entry<Integer, List<String>> entry : offsets.entrySet()) {
            data.offsetTrackers.add(new AdData.OffsetTracker(entry.getKey(), entry.getValue()));
        }
        NodeList companions = inLine.getElementsByTagName("Companion");
        // The loop ends at the first Companion that has a StaticResource; companions without one
        // are skipped.
        for (int i = 0; i < companions.getLength() && data.coverImage == null; i++) {
            Element companion = (Element) companions.item(i);
            Element image = first(companion, "StaticResource");
            if (image != null) {
                Element click = first(companion, "CompanionClickThrough");
                // A missing width or height becomes 0 through integer(). The click target is null
                // when CompanionClickThrough is absent.
                data.coverImage = new AdChoiceInfo(integer(companion.getAttribute("width")),
                        integer(companion.getAttribute("height")), image.getTextContent().trim(),
                        click == null ? null : click.getTextContent().trim());
            }
        }
        result = data;
        // Queued only after result is set, so a failed parse never starts a download. The false
        // flag differs from ImageLoader.load, which passes true.
        MainThread.execute(new MediaRequest(context, data.mediaFile, false));
    }

    /**
     * Leaves result untouched, so callers tell failure from success by result being null.
     */
    private void fail(int code, String message) {
        errorCode = code;
        error = message;
    }

    /**
     * Searches all descendants, not just direct children, and returns null when there is no match.
     */
    private static Element first(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    /**
     * Trims each text and skips empty ones, so a blank Impression or Error element adds no url.
     */
    private static List<String> texts(Element parent, String tag) {
        List<String> texts = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            String text = nodes.item(i).getTextContent().trim();
            if (!TextUtils.isEmpty(text)) {
                texts.add(text);
            }
        }
        return texts;
    }

    /**
     * Changes and returns the VAST list itself. A null offer list adds nothing.
     */
    private static List<String> join(List<String> vast, List<String> offer) {
        if (offer != null) {
            vast.addAll(offer);
        }
        return vast;
    }

    /**
     * "HH:MM:SS" or "HH:MM:SS.mmm" in whole seconds.
     */
    private static int seconds(String offset) {
        // Each field multiplies the total by 60 before being added: 01:02:03.9 gives (1*60+2)*60+3
        // = 3723, with the fraction truncated by the int cast. A bare 45 gives 45.
        int seconds = 0;
        for (String part : offset.trim().split(":")) {
            seconds = seconds * 60 + (int) Float.parseFloat(part);
        }
        return seconds;
    }

    private static int integer(String value) {
        // Null or empty gives 0; otherwise whitespace is trimmed before parsing.
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
    }
}
