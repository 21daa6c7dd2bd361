/*
 * Requests ad offers from the server and turns the reply into AdResponse objects for an
 * OfferListener. execute builds a signed POST HttpRequest. Its onSuccess records the reply's
 * request id in preferences, decodes the packed body into JSON and maps each entry of the offers
 * array to an AdResponse. Each reply path calls the listener at most once: onItems with a
 * non-empty list, or onError with a server, no-fill or exception code. The listener is read when
 * the reply arrives, and if it is null the results are dropped.
 */
package com.welvatia;

import android.content.Context;
import android.text.TextUtils;

import com.nm.api.NMAdError;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * loader，用于获取offer数据
 */
public class OfferLoader extends BaseTask
{
    public final Context context;
    public OfferListener listener;
    public final AdConfig config;
    public String url;

    public OfferLoader(Context context, AdConfig config)
    {
        this.config = config;
        this.context = context;
    }

    public OfferLoader(Context context, String url, AdConfig config)
    {
        this.config = config;
        this.url = url;
        this.context = context;
    }

    /**
     * 执行loader，在url加载数据，并且回调给callback
     */
    @Override
    public void execute()
    {
        // A null or empty url, as left by the two-argument constructor, falls back to the default
        // offers endpoint.
        if (TextUtils.isEmpty(url))
            url = "https://ads.example/api/v2/offers?serviceid=3";

        HttpRequest targetRequest = new HttpRequest(url, HttpRequest.HttpMethod.POST);
        // Request parameters come from a RequestSigner built from the context, the config, and the
        // app key and sign strings.
        targetRequest.params = new RequestSigner(context, config, "APP_KEY_PLACEHOLDER", "APP_SIGN_PLACEHOLDER");
        targetRequest.callback = new HttpRequest.Callback() {
            @Override
            public void onSuccess(int code, String body) {
                if (!TextUtils.isEmpty(body)) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);

                        try {
                            JSONObject status = jsonObject.optJSONObject("res_status");
                            // The reply's res_status.req_id is saved as the service_id preference.
                            // A missing res_status throws here and is only logged, so offer
                            // decoding still goes ahead.
                            long reqId = status.optLong("req_id");
                            PrefsUtil.putPreference(context, "service_id", reqId);
                        } catch (Exception e) {
                            Logger2.logErrorException(e);
                        }
                        JSONObject decodeJsonObject = null;
                        // The encoded payload sits in the top-level body field as a string, and
                        // optString gives an empty string when that field is absent.
                        String content = jsonObject.optString("body");
                        if (!TextUtils.isEmpty(content)) {
                            String result = null;
                            try {
                                // The body string is turned back into raw bytes with ISO-8859-1,
                                // which maps each char 0–255 to one byte. The bytes are then
                                // gunzipped, Base64-decoded and XORed with the app key bytes
                                // before being read as UTF-8.
                                byte[] bytes = GzipXorCodec.gunzip(content.getBytes("ISO-8859-1"));
                                bytes = Base64.getDecoder().decode(bytes);
                                bytes = GzipXorCodec.xorCrypt(bytes, "APP_KEY_PLACEHOLDER".getBytes("utf-8"));
                                result = new String(bytes, "utf-8");
                            } catch (Exception e) {
                                Logger2.logErrorException(e);
                            }
                            if (!TextUtils.isEmpty(result)) {
                                // The decoded text must itself be a JSON object; a parse failure
                                // here goes to the outer catch as an exception error.
                                decodeJsonObject = new JSONObject(result);
                            }
                        }
                        if (decodeJsonObject == null) {
                            if (listener != null) {
                                listener.onError(NMAdError.ERR_SERVER, "body is null");
                            }
                            return;
                        }

                        List<AdResponse> itemList = null;
                        JSONArray offers = decodeJsonObject.optJSONArray("offers");
                        // A missing or empty offers array skips straight to the no-fill error.
                        if ((offers != null) && (offers.length() > 0)) {
                            itemList = new ArrayList<>();
                            for (int i = 0; i < offers.length(); i++) {
                                // A malformed entry throws out to the outer catch, so one bad
                                // offer discards the whole batch as an exception error.
                                JSONObject item = offers.getJSONObject(i);
                                if (item != null) {

                                    // h5
                                    TextParcel h5 = null;
                                    // Each optional section is parsed in its own try, so a bad
                                    // section only leaves that part null while the offer is still
                                    // kept.
                                    try {
                                        JSONObject jsonHtml = item.optJSONObject("h5");
                                        if (jsonHtml != null) {
                                            String html = jsonHtml.optString("html");
                                            // An h5 section counts only when its html is
                                            // non-empty.
                                            if (!TextUtils.isEmpty(html)) {
                                                h5 = new TextParcel(html);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger2.logErrorException(e);
                                    }

                                    CompanionAd appData = null;
                                    try {
                                        JSONObject jsonApp = item.optJSONObject("app");
                                        if (jsonApp != null) {
                                            String name = jsonApp.optString("pkgname");
                                            String icon = jsonApp.optString("icon");
                                            String desc = jsonApp.optString("description");
                                            String title = jsonApp.optString("name");
                                            // optDouble yields NaN when the key is absent, so
                                            // missing ratings reach CompanionAd as NaN.
                                            double rating = jsonApp.optDouble("rate");
                                            double star = jsonApp.optDouble("store_rating");
                                            String download = jsonApp.optString("installs");
                                            String size = jsonApp.optString("size");
                                            String descType = jsonApp.optString("app_type");
                                            // App data is built only when an icon URL is present,
                                            // and the other fields may be empty strings.
                                            if (!TextUtils.isEmpty(icon)) {
                                                appData = new CompanionAd(name, icon, desc, title, rating, star, download, size, descType);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger2.logErrorException(e);
                                    }

                                    StringParcel landingHtml = null;
                                    try {
                                        JSONObject jsonLandBody = item.optJSONObject("landbody");
                                        if (jsonLandBody != null) {
                                            String html = jsonLandBody.optString("html");
                                            if (!TextUtils.isEmpty(html)) {
                                                landingHtml = new StringParcel(html);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger2.logErrorException(e);
                                    }

                                    // 选择信息
                                    AdChoiceInfo adChoiceInfo = null;
                                    try {
                                        JSONObject choiceJson = item.optJSONObject("choice");
                                        if (choiceJson != null) {
                                            int w = choiceJson.optInt("w");
                                            int h = choiceJson.optInt("h");
                                            String icon = choiceJson.optString("icon");
                                            String target = choiceJson.optString("fileurl");
                                            // Both the icon and the fileurl target are required,
                                            // and width and height default to 0 when absent.
                                            if (!TextUtils.isEmpty(target) && !TextUtils.isEmpty(icon)) {
                                                adChoiceInfo = new AdChoiceInfo(w, h, icon, target);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Logger2.logErrorException(e);
                                    }

                                    // vast
                                    String vastContent = item.optString("vast_content");
                                    // Unescapes quotes: a value containing <a href=\"x\"> becomes
                                    // <a href="x">. A missing key gives an empty string.
                                    vastContent = vastContent.replace("\\\"", "\"");

                                    // pkgname
                                    String pkgName = item.optString("pkgname");

                                    // impressions
                                    String impressionResult = item.optString("thd_imp_cb_urls");
                                    // The callback URL fields hold JSON array text, and each one
                                    // parses to a list that is empty when the field is absent or
                                    // invalid.
                                    List<String> impressions = parseStringArray(OfferLoader.this, impressionResult);
                                    // clicks
                                    String clickResult = item.optString("thd_click_cb_urls");
                                    List<String> clicks = parseStringArray(OfferLoader.this, clickResult);
                                    // Deeplink
                                    String deeplink = item.optString("deeplink_url");

                                    // deeplink callback
                                    String dpCallbackResult = item.optString("thd_deeplink_cb_urls");
                                    List<String> dpCallbacks = parseStringArray(OfferLoader.this, dpCallbackResult);

                                    // deeplink fail callback
                                    String dpFailCallbackResult = item.optString("thd_deeplink_fail_cb_urls");
                                    List<String> dpCallbacksFail = parseStringArray(OfferLoader.this, dpFailCallbackResult);

                                    // error
                                    String errorsResult = item.optString("thd_error_cb_urls");
                                    List<String> errors = parseStringArray(OfferLoader.this, errorsResult);

                                    // Offers with no usable sections are still added, with null
                                    // parts and empty lists.
                                    AdResponse adResp = new AdResponse(h5, appData, landingHtml, adChoiceInfo, vastContent
                                            , pkgName, impressions, clicks, deeplink, dpCallbacks, dpCallbacksFail, errors);
                                    itemList.add(adResp);

                                }
                            }
                            // If every entry was skipped, the list stays empty and control falls
                            // through to the no-fill error.
                            if ((itemList != null) && (itemList.size() > 0)) {
                                if (listener != null) {
                                    listener.onItems(itemList);
                                }
                                return;
                            }
                        }
                        if (listener != null) {
                            listener.onError(NMAdError.ERR_NO_FILL, "no fill");
                        }
                        return;
                    } catch (Exception e) {
                        // JSON parse errors on the outer reply or on an offer entry end here with
                        // an exception-code error.
                        Logger2.logErrorException(e);
                        if (listener != null) {
                            listener.onError(NMAdError.ERR_EXCEPTION, e.getMessage());
                        }
                    }
                } else {
                    // An empty HTTP body is reported as a server error, with no parsing attempted.
                    if (listener != null) {
                        listener.onError(NMAdError.ERR_SERVER, "data is null");
                    }
                    return;
                }
            }

            @Override
            public void onFailure(int code, Throwable t) {
                Logger2.logInfoMessage("失败:" + code + "   "  + t.getMessage());
                if (listener != null) {
                    // The error text joins the throwable's message and the HTTP code, separated by
                    // " , ".
                    listener.onError(NMAdError.ERR_EXCEPTION, t.getMessage() + " , " + code);
                }
            }
        };
        targetRequest.callbackOnMain = true;
        targetRequest.run();
    }

    public static List<String> parseStringArray(OfferLoader loader, String json) {
        // Always returns a list, never null: '["a","b"]' yields [a, b], while empty or invalid
        // text yields an empty list.
        List<String> callbacks = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONArray array = new JSONArray(json);
                if (array.length() > 0) {
                    for (int j = 0; j < array.length(); j++) {
                        callbacks.add(array.getString(j));
                    }
                }
            }
        } catch (Exception e) {
            Logger2.logError(null, null, null);
        }
        return callbacks;
    }

    @Override
    public void onError(Throwable error) {

    }

    @Override
    public void onComplete() {

    }
}
