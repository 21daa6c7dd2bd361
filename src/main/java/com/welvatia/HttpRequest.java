/*
 * Performs one HTTP GET or POST on HttpURLConnection and hands the response text to a Callback,
 * optionally on the main thread. execute opens the connection, adds signed parameters from
 * RequestSigner to the query or the form body, and reads the reply; success codes go to onSuccess,
 * while other codes end in an exception. onError reports a throwable through onFailure with the
 * last response code. onComplete releases the reader, stream and connection that execute stored in
 * fields.
 */
package com.welvatia;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpRequest extends BaseTask {
    public String url;
    public HttpMethod method;
    public String contentType = "application/x-www-form-urlencoded";
    public String userAgent = System.getProperty("http.agent");
    public HttpURLConnection connection;
    public Callback callback;
    public boolean callbackOnMain;
    public InputStream inputStream;
    public BufferedReader reader;
    public String postBody;
    public RequestSigner params;
    /**
     * Stays 0 until a response code has been read, so a failure before that reports code 0.
     */
    public int responseCode;

    /**
     * The constructor drops its string; the request method comes from the constant's name(), which
     * is the same text.
     */
    public enum HttpMethod {
        GET("GET"),
        POST("POST");

        HttpMethod(String name) {
        }
    }

    public interface Callback {
        void onSuccess(int code, String data);

        void onFailure(int code, Throwable e);
    }

    public HttpRequest(String url, HttpRequest.HttpMethod method) {
        this.url = this.buildUrl(url);
        this.method = method;
    }

    public final String buildUrl(String url) {
        url = url.replaceAll(" ", "");
        url = url.replaceFirst("http://", "https://");
        return url;
    }

    @Override
    public void execute() throws IOException {
        String url = this.url;
        HttpMethod method = this.method;
        // For GET, the signed parameters are appended to the URL as query parameters; POST sends
        // them in the body further down.
        if (this.params != null && method != HttpMethod.POST) {
            Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
            for (Map.Entry<String, Object> entry : this.params.buildSignedRequest().entrySet()) {
                uriBuilder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }

            url = uriBuilder.toString();
        }

        URL requestUrl = new URL(url);
        this.connection = (HttpURLConnection)requestUrl.openConnection();
        this.connection.setRequestMethod(method.name());
        this.connection.setUseCaches(false);
        // Connect timeout is 60 seconds and read timeout 180 seconds, both given in milliseconds.
        this.connection.setConnectTimeout(60000);
        this.connection.setReadTimeout(180000);
        this.connection.setRequestProperty("Connection", "close");
        this.connection.setRequestProperty("Charset", "UTF-8");
        this.connection.setRequestProperty("User-Agent", this.userAgent);
        // Setting contentType to null leaves the Content-Type header off.
        if (this.contentType != null) {
            this.connection.setRequestProperty("Content-Type", this.contentType);
        }

        if (method == HttpMethod.POST) {
            this.connection.setDoOutput(true);
            // When params are set, the encoded form body replaces any postBody assigned earlier;
            // with no params, a preset postBody is sent as is.
            if (this.params != null) {
                Uri.Builder bodyBuilder = new Uri.Builder();
                for (Map.Entry<String, Object> entry : this.params.buildSignedRequest().entrySet()) {
                    bodyBuilder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }

                this.postBody = bodyBuilder.build().getEncodedQuery();
            }

            if (this.postBody != null) {
                OutputStream outputStream = this.connection.getOutputStream();
                outputStream.write(this.postBody.getBytes("UTF-8"));
                outputStream.close();
            }
        }

        int code = this.connection.getResponseCode();
        this.responseCode = code;
        // Codes 200 to 399 are treated as success.
        if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_BAD_REQUEST) {
            this.inputStream = this.connection.getInputStream();
            // readLine strips line breaks, so the body handed to the callback is all lines joined
            // with no newlines; the reader buffer is 1048576 chars.
            this.reader = new BufferedReader(new InputStreamReader(this.inputStream, "UTF-8"), 1048576);
            StringBuilder response = new StringBuilder();

            String line;
            while((line = this.reader.readLine()) != null) {
                response.append(line);
            }

            // Final so the Runnable posted to the main thread can capture it.
            final String body = response.toString();
            if (this.callback != null) {
                if (this.callbackOnMain) {
                    MainThread.postMain(new Runnable() {
                        public void run() {
                            HttpRequest.this.callback.onSuccess(HttpRequest.this.responseCode, body);
                        }
                    });
                } else {
                    this.callback.onSuccess(this.responseCode, body);
                }
            }
        } else {
            try {
                // For error codes getInputStream throws, so the error stream is used instead.
                this.inputStream = this.connection.getInputStream();
            } catch (Exception e) {
                this.inputStream = this.connection.getErrorStream();
            }

            this.reader = new BufferedReader(new InputStreamReader(this.inputStream, "UTF-8"));
            StringBuilder errorMsg = new StringBuilder();

            String line;
            // Collects every line of the error body, then throws once readLine returns null, so
            // this branch always ends in an exception carrying the code and the message and never
            // calls onSuccess.
            do {
                if ((line = this.reader.readLine()) == null) {
                    throw new IllegalStateException("scCode must (mSC >= 200 && mSC < 400) current sc=" + this.responseCode + ",errorMsg = " + errorMsg);
                }

                errorMsg.append(line);
            } while (line != null);
        }

    }

    @Override
    public void onError(final Throwable e) {
        if (this.callback != null) {
            if (this.callbackOnMain) {
                MainThread.postMain(new Runnable() {
                    public void run() {
                        HttpRequest.this.callback.onFailure(HttpRequest.this.responseCode, e);
                    }
                });
            } else {
                this.callback.onFailure(this.responseCode, e);
            }
        }

    }

    @Override
    public void onComplete() {
        // Each close goes through closeQuietly, so a failing close is logged and the connection is
        // still disconnected.
        this.closeQuietly(this.reader);
        this.closeQuietly(this.inputStream);
        if (this.connection != null) {
            this.connection.disconnect();
        }

    }

    public final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger2.logErrorException(e);
            }

        }
    }
}
