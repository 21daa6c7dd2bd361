/*
 * Makes one GET per execute call; url, callback and userAgent must be set first. Every outcome
 * goes through callback, so it must not be null. Codes of 400 and up fail. A 200 body is read as
 * UTF-8 text and passed, with the Location header, to UrlHelper.resolveRedirect to find the next
 * hop. The connection is disconnected on every path.
 */
package com.welvatia;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One GET of a report url that does not follow redirects itself: the callback is handed the next
 * url (from a Location header, a script or a meta refresh), the end of the chain, or the failure.
 */
public class HttpTask {

    public interface HttpCallback {
        void followUrl(String url);

        void postResult(String redirectUrl, String msg);

        void postFailure(String message);
    }

    public String url;
    public HttpCallback callback;
    public String userAgent;

    public void execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are left to the caller through followUrl, which keeps the Location header
            // readable here.
            connection.setInstanceFollowRedirects(false);
            // Both timeouts are 8 seconds; hitting either throws, and the catch below turns that
            // into postFailure.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            // Covers 4xx and 5xx. A 3xx, or a 2xx other than 200, goes on with no body read.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                callback.postFailure("response code " + code + " for " + url);
                return;
            }
            String html = null;
            if (code == HttpURLConnection.HTTP_OK) {
                StringBuilder body = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // readLine drops line breaks, so the body reaches resolveRedirect as one joined
                // line.
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line);
                }
                reader.close();
                html = body.toString();
            }
            String location = connection.getHeaderField("Location");
            // A missing Location is passed as an empty string, never null.
            String next = UrlHelper.getInstance().resolveRedirect(code, url, location == null ? "" : location, html);
            // Follows only an http or https url different from the current one. A page that points
            // at itself ends the chain instead of fetching itself again.
            if (!TextUtils.isEmpty(next) && next.startsWith("http") && !next.equals(url)) {
                callback.followUrl(next);
            } else {
                // Ends the chain with the last fetched url, plus the resolved url or, when there
                // is none, that same url again.
                callback.postResult(url, TextUtils.isEmpty(next) ? url : next);
            }
        } catch (Exception e) {
            // Any exception, such as a timeout or a malformed url, becomes postFailure with its
            // message, which may be null.
            callback.postFailure(e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
