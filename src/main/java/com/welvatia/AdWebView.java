/*
 * Wraps a WebView that loads ad pages or ad HTML and reports its lifecycle to an AdEventCallback
 * host: onReady before a URL load, onProgress while loading, onLoaded once a page finishes
 * cleanly, onPageLoad with a message on failure, and onMessage for page titles. The hasLoaded and
 * hasError flags are shared between the outer view and its inner WebViewClient and
 * WebChromeClient. Each page start clears both flags, error callbacks and a 404-style title set
 * hasError, and onPageFinished reads them to pick a success or failure report. URL navigation
 * decisions are delegated to the host, and downloads are handed to an external ACTION_VIEW
 * activity.
 */
package com.welvatia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.safedk.android.utils.Logger;

public class AdWebView extends WebView implements DownloadListener {
    /**
     * Receives all lifecycle callbacks; every use is null-checked, so a view with no host still
     * loads pages but reports nothing.
     */
    public AdEventCallback host;
    /**
     * hasLoaded keeps onLoaded from firing more than once per page start; hasError switches
     * onPageFinished to the failure path; released is set only in destroy.
     */
    public boolean hasLoaded = false, hasError, released;
    public static final int DEFAULT_ERROR_CODE = 0;

    /**
     * Clears hasError after the reload is issued so the reloaded page can report success again.
     */
    @Override
    public void reload() {
        super.reload();
        this.hasError = false;
        Logger2.logInfo("web", "reload page", null);
    }

    /**
     * Returns true only when a host exists and asks to take the URL; otherwise the WebView loads
     * it itself.
     */
    public final boolean handleUrlOverride(String url) {
        // Once the hosting activity is finishing, the host is not consulted at all.
        if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
            return false;
        }
        boolean shouldOverride = false;
        Logger2.logInfo("web", "handleOverrideUrlLoading " + url, null);
        if (host != null && host.shouldOverrideUrl(url)) {
            shouldOverride = true;
        }
        return shouldOverride;
    }

    public AdWebView(Context context) {
        super(context);
        initSettings();
    }

    /**
     * Called from the constructor, so every instance gets these settings, its own clients and
     * itself as download listener before any load.
     */
    public final void initSettings() {
        WebSettings settings = getSettings();
        settings.setLoadWithOverviewMode(false);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        // Built-in pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setAppCacheEnabled(true);
        // Cached content is served whenever present, even if stale, and the network is used only
        // on a cache miss.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // File access and file-URL cross-origin access are turned off together, so loaded pages
        // cannot read local files.
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadsImagesAutomatically(true);
        setWebViewClient(new AdWebViewClient());
        setWebChromeClient(new AdChromeClient());
        setDownloadListener(this);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // A context that implements AdEventCallback becomes the default host; setWebViewHost can
        // replace it later.
        if (getContext() instanceof AdEventCallback) {
            host = (AdEventCallback) getContext();
        }
    }

    /**
     * Null or empty URLs are ignored without any callback; otherwise the error flag is reset and
     * the host is told onReady before the load starts.
     */
    @Override
    public void loadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            hasError = false;
            if (host != null) {
                host.onReady();
            }
            Logger2.logInfoMessage("webView load url:" + url);
            super.loadUrl(url);
        }
    }


    /**
     * Loads the markup with no base URL; a load exception is handled like reportError (flag set,
     * loading stopped, host told) and then logged.
     */
    public void loadHtml(String html) {
        try {
            if (!TextUtils.isEmpty(html)) {
                super.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            hasError = true;
            stopLoading();
            if (host != null) {
                host.onPageLoad(message);
            }
            Logger2.logErrorException(e);
        }
    }

    /**
     * Downloads are not saved by the view; the URL is passed to whatever activity handles
     * ACTION_VIEW, and a missing handler is only logged.
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivitySafely(getContext(), intent);
    }

    /**
     * released is set before the platform teardown so it is already true when destruction starts.
     */
    @Override
    public void destroy() {
        released = true;
        super.destroy();
    }

    public void setWebViewHost(AdEventCallback adEventCallback) {
        this.host = adEventCallback;
    }

    // Marks the page as failed, stops loading and reports the message to the host.
    public static void reportError(AdWebView adWebView, String message) {
        adWebView.hasError = true;
        adWebView.stopLoading();
        AdEventCallback host = adWebView.host;
        if (host != null) {
            host.onPageLoad(message);
        }
    }

    /**
     * Return the value they store so callers can assign and test in one expression.
     */
    public static boolean setLoaded(AdWebView adWebView, boolean loaded) {
        adWebView.hasLoaded = loaded;
        return loaded;
    }

    public static boolean setError(AdWebView adWebView, boolean error) {
        adWebView.hasError = error;
        return error;
    }

    /**
     * Swallows ActivityNotFoundException after logging, unlike PrefsUtil.startActivitySafely,
     * which lets it propagate.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger2.logErrorException(e);
        }
    }

    /**
     * Inner class so it can read and update the enclosing view's flags and host directly.
     */
    public class AdWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return handleUrlOverride(url);
        }

        /**
         * Older error callback with no frame information, so every reported error marks the page
         * failed and stops it.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            AdWebView.setError(AdWebView.this, true);
            AdWebView.this.stopLoading();
            if (host != null) {
                host.onPageLoad(description);
            }
            Logger2.logInfo("web", "onReceivedError url:" + failingUrl + "\ndescription:" + description, null);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return handleUrlOverride(webResourceRequest.getUrl().toString());
        }

        /**
         * Only main-frame failures fail the page; sub-resource errors such as a missing image are
         * just logged.
         */
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            try {
                if (webResourceRequest.isForMainFrame()) {
                    AdWebView.reportError(AdWebView.this, webResourceError.getDescription().toString());
                }
                Logger2.logInfo("web", "onReceivedError url:" + webResourceRequest.getUrl().toString() + "\n error description:" + webResourceError.getDescription() + "\n error code:" + webResourceError.getErrorCode(), null);
            } catch (Exception e) {
                Logger2.logErrorException(e);
            }
        }

        /**
         * A new navigation resets both flags, so a later onPageFinished judges this page alone.
         */
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            // Network images stay blocked until onPageFinished lifts the block, letting the page's
            // text render first.
            webView.getSettings().setBlockNetworkImage(true);
            Logger2.logInfoMessage("webview onPageStarted :" + url);
            AdWebView.setLoaded(AdWebView.this, false);
            AdWebView.setError(AdWebView.this, false);
        }

        /**
         * First clean finish after onPageStarted calls onLoaded and sets hasLoaded, so repeated
         * finishes without a new start call nothing; a finish with hasError set reports failure
         * instead.
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            webView.getSettings().setBlockNetworkImage(false);
            if (!hasLoaded && !hasError) {
                AdWebView.setLoaded(AdWebView.this, true);
                if (host != null) {
                    host.onLoaded();
                }
                Logger2.logInfo("webview", "host loadPageCompleted :" + url, null);
            } else if (hasError) {
                AdWebView.setError(AdWebView.this, true);
                AdWebView.this.stopLoading();
                if (host != null) {
                    host.onPageLoad("PageFinshed，but mHasError = true");
                }
            }
            Logger2.logInfo("webview", "onPageFinished :" + url + " mHasLoaded:" + hasLoaded + " mHasError:" + hasError, null);
        }

        @Override
        public void onScaleChanged(WebView webView, float scale1, float scale2) {
            super.onScaleChanged(webView, scale1, scale2);
        }
    }

    /**
     * Routes JavaScript alerts, progress and titles to the host and turns error-page titles into a
     * failure flag.
     */
    public class AdChromeClient extends WebChromeClient {
        public AdChromeClient() {
        }

        /**
         * Returning true after cancel means no dialog is shown and the page's script continues as
         * if the alert were dismissed.
         */
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
            Logger2.logInfoMessage(message);
            if (jsResult != null) {
                jsResult.cancel();
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            if (host != null) {
                host.onProgress(newProgress);
            }
        }

        /**
         * A title is forwarded only when it is non-empty and not part of the current URL, so the
         * URL itself shown as a title is skipped.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (host != null) {
                if (!view.getUrl().contains(title) && !TextUtils.isEmpty(title)) {
                    host.onMessage(title);
                }
            }
            // Needs both "404" and a case-insensitive "error", e.g. "404 Error"; if this arrives
            // before onPageFinished, the page is reported as failed.
            if (title != null && title.contains("404") && title.toLowerCase().contains("error")) {
                AdWebView.setError(AdWebView.this, true);
            }
        }
    }
}
