/*
 * Feeds PrefsUtil.requestVast an InLine VAST document built around a chosen Linear creative and a
 * fixed companion cover. The offer supplies show, click and error URLs and a deep link. The tests
 * check the AdData or error code handed to the callback, read right after the call returns. Cases
 * cover mp4 selection, the merged tracking lists, time and percent offsets, media caching and the
 * error code for each kind of missing or broken input.
 */
package com.welvatia;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.nm.api.NMAdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VastParserTest {

    /**
     * Holds the last callback result. read resets it and code to null and 0, so a callback that
     * never fires cannot show a previous test's result.
     */
    private AdData data;
    private int code;

    private void read(String linear) {
        data = null;
        code = 0;
        // Every document carries one impression, one error URL and a 300x250 companion whose
        // StaticResource is the cover image.
        String vast = "<VAST><Ad><InLine><Impression>https://t/imp</Impression><Error>https://t/err</Error>"
                + "<Creatives><Creative>" + linear + "</Creative><Creative><CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<StaticResource>https://t/cover.png</StaticResource></Companion></CompanionAds></Creative></Creatives>"
                + "</InLine></Ad></VAST>";
        // Positionally, the arguments are the VAST text, package name, show list, click list, deep
        // link and error list. These tests leave the nulls unused.
        AdResponse offer = new AdResponse(null, null, null, null, vast, "com.example", List.of("https://o/show"),
                List.of("https://o/click"), "example://open", null, null, List.of("https://o/error"));
        // "KEY-1" becomes data.adId in the result.
        PrefsUtil.requestVast(RuntimeEnvironment.getApplication(), offer, "KEY-1", (success, result, message, errorCode) -> {
            data = result;
            code = errorCode;
        });
    }

    @Test
    public void readsTheMp4FileTrackingOffsetsAndCover() {
        // The webm file comes first but is skipped. The mp4 URL, padded with spaces, must be
        // picked and trimmed.
        read("<Linear><TrackingEvents><Tracking event=\"start\">https://t/start</Tracking>"
                + "<Tracking event=\"mute\">https://t/mute</Tracking><Tracking event=\"unmute\">https://t/unmute</Tracking>"
                + "<Tracking event=\"skip\">https://t/skip</Tracking><Tracking event=\"resume\">https://t/resume</Tracking>"
                + "<Tracking event=\"progress\" offset=\"00:01:05.500\">https://t/p65</Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>https://t/go</ClickThrough><ClickTracking>https://t/click</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile type=\"video/webm\" width=\"1\" height=\"1\">https://t/v.webm</MediaFile>"
                + "<MediaFile type=\"video/mp4\" width=\"640\" height=\"360\"> https://t/v.mp4 </MediaFile></MediaFiles></Linear>");
        // A successful parse reports -1 as its code.
        assertEquals(-1, code);
        assertEquals("KEY-1", data.adId);
        assertEquals("https://t/v.mp4", data.mediaFile);
        assertEquals("640", data.mediaWidth);
        assertEquals("360", data.mediaHeight);
        // In merged lists the VAST URL comes before the offer's URL, for impressions, clicks and
        // errors alike.
        assertEquals(List.of("https://t/imp", "https://o/show"), data.showUrls);
        assertEquals(List.of("https://t/click", "https://o/click"), data.clickUrls);
        assertEquals(List.of("https://t/err", "https://o/error"), data.loadErrorUrls);
        assertEquals(List.of("https://t/go"), data.clickThroughUrls);
        assertEquals(List.of("https://t/start"), data.playStartUrls);
        assertEquals(List.of("https://t/mute"), data.muteUrls);
        assertEquals(List.of("https://t/unmute"), data.unmuteUrls);
        assertEquals(List.of("https://t/skip"), data.skipUrls);
        assertEquals(List.of("https://t/resume"), data.resumeUrls);
        // The offset 00:01:05.500 is 1 minute plus 5 seconds, which is 65 whole seconds with the
        // fraction dropped.
        assertEquals(65, data.offsetTrackers.get(0).offset);
        assertEquals("https://t/cover.png", data.coverImage.url);
        assertEquals(300, data.coverImage.width);
        assertEquals("example://open", data.deepLink);
    }

    @Test
    public void readsAPercentageOffsetAgainstTheDuration() {
        read("<Linear><Duration>00:00:20</Duration><TrackingEvents>"
                + "<Tracking event=\"progress\" offset=\"25%\">https://t/p25</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile type=\"video/mp4\">https://t/v.mp4</MediaFile></MediaFiles></Linear>");
        assertEquals(-1, code);
        // 25% of the 00:00:20 Duration gives 20 * 0.25 = 5 seconds.
        assertEquals(5, data.offsetTrackers.get(0).offset);
    }

    @Test
    public void cachesMediaUrlsWithAnEscapeOrWithoutAnExtensionInTheCacheFolder() {
        // A URL with a %20 escape in its query must still load successfully.
        read("<Linear><MediaFiles><MediaFile type=\"video/mp4\">https://t/v.mp4?n=a%20b</MediaFile></MediaFiles></Linear>");
        assertEquals(-1, code);
        read("<Linear><MediaFiles><MediaFile type=\"video/mp4\">https://cdn.t/v/clip</MediaFile></MediaFiles></Linear>");
        Context app = RuntimeEnvironment.getApplication();
        // For a URL without a file extension, the cache file MediaRequest builds must sit directly
        // in the app's cache folder.
        assertEquals(app.getCacheDir(), new MediaRequest(app, data.mediaFile, false).buildCacheFile(app).getParentFile());
    }

    @Test
    public void failsWithTheSdkCodeForWhatIsMissing() {
        // A webm-only list gives ERR_VIDEO_TYPE_NO_SUPPORT. A Linear without media gives
        // ERR_VIDEO_URL_EMPTY. A creative with no Linear, or an unclosed Linear tag that breaks
        // the XML, gives ERR_VAST_ERROR.
        read("<Linear><MediaFiles><MediaFile type=\"video/webm\">https://t/v.webm</MediaFile></MediaFiles></Linear>");
        assertEquals(NMAdError.ERR_VIDEO_TYPE_NO_SUPPORT, code);
        read("<Linear></Linear>");
        assertEquals(NMAdError.ERR_VIDEO_URL_EMPTY, code);
        read("<NonLinear/>");
        assertEquals(NMAdError.ERR_VAST_ERROR, code);
        read("<Linear>");
        assertEquals(NMAdError.ERR_VAST_ERROR, code);
    }
}
