package com.welvatia;

/**
 * A report url and the user agent it is sent with.
 */
public class HttpConfig {

    public final String url;
    public final String userAgent;

    public HttpConfig(String url, String userAgent) {
        this.url = url;
        this.userAgent = userAgent;
    }
}
