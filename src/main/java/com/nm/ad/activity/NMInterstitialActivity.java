/*
 * Shows an HTML end-card ad in a fullscreen activity. onCreate validates the intent through
 * parseIntent, tells the VideoAdListener looked up by adId that the ad is showing or failed, and
 * then places a WebView in the container to load endCardInfo.text. The WebView is reused from
 * WebViewCache under the adId when one exists, and is created otherwise. A loading dialog covers
 * the page until it finishes, fails, or 10 seconds pass, and the close button appears after 3
 * seconds. onDestroy removes the ad from AdManager, sends onVideoAdClosed, cancels pending handler
 * tasks, and destroys the WebView and dialog.
 */
package com.nm.ad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvatia.AdData;
import com.welvatia.AdManager;
import com.welvatia.AdWebView;
import com.welvatia.DeepLinkCallback;
import com.welvatia.Logger2;
import com.welvatia.LoadingDialog;
import com.welvatia.PrefsUtil;
import com.welvatia.R;
import com.welvatia.VideoAdListener;
import com.welvatia.WebViewCache;
import com.welvatia.WebViewHost;
import com.nm.ad.view.AdChoiceView;
import com.nm.api.NMAdError;

public class NMInterstitialActivity extends Activity {

    public AdData videoData;
    public AdWebView webView;
    public View closeButton;
    public LoadingDialog loadingView;
    public VideoAdListener adListener;
    public Handler handler;

    // 处理 INTENT 传递过来的参数
    public final boolean parseIntent() {
        try {
            Intent intent = getIntent();
            if (intent == null) {
                return false;
            }

            // May be null when the extra is absent; the lookup below is skipped in that case, so
            // no listener is told.
            videoData = intent.getParcelableExtra("videoData");
            // Looked up first, so an ad without its end card is reported to its listener.
            adListener = videoData == null ? null : AdManager.getInstance().get(videoData.adId);
            // Any missing piece returns false, and onCreate then reports failure to the listener
            // already set above and finishes; an exception takes the same path through the catch.
            if (videoData == null || videoData.endCardInfo == null ||
                    TextUtils.isEmpty(videoData.endCardInfo.text) ||
                    TextUtils.isEmpty(videoData.adId)) {
                return false;
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
            return false;
        }

        return true;
    }

    /**
     * Replaces any existing dialog rather than reusing it. The old one is hidden only while the
     * activity is not finishing, and its reference is dropped before a new dialog is built that
     * touches neither dismiss nor take focus.
     */
    public final void showLoading() {
        try {
            if (loadingView != null) {
                if (!isFinishing()) {
                    loadingView.hide();
                }
                loadingView = null;
            }

            loadingView = new LoadingDialog(this);
            loadingView.view.setIconRes(R.drawable.nm_ad_loading);
            loadingView.view.setText(getString(R.string.nm_ad_video_loading));
            loadingView.dismissOnTouch = false;
            loadingView.focusable = false;
            loadingView.show();
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the fullscreen flag is set here; onWindowFocusChanged applies the full immersive
        // set once the window has focus.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.nm_activity_interstitial);

        try {
            // The failure path finishes right away, and onDestroy will still send onVideoAdClosed
            // to the same listener after onVideoAdPlayFailed.
            if (!parseIntent()) {
                if (null != adListener) {
                    adListener.onVideoAdPlayFailed(NMAdError.ERR_VIDEO_PLAY_FAIL, "play failure");
                }
                finish();
                return;
            }

            if (null != adListener) {
                adListener.onVideoAdPlayShow();
            }

            closeButton = findViewById(R.id.nm_ad_close);
            FrameLayout container = findViewById(R.id.nm_ad_container);
            AdChoiceView adChoiceView = findViewById(R.id.nm_view_ad_choice);

            if (null != videoData.adChoice && null != adChoiceView) {
                adChoiceView.setChoiceView(videoData.adChoice);
            }

            // Bound to the main looper so the delayed UI tasks run on the UI thread; onDestroy
            // clears every task posted here.
            handler = new Handler(getMainLooper());
            // The close button is made visible 3000 ms after creation, whatever the page state.
            handler.postDelayed(this::showCloseButton, 3000L);
            closeButton.setOnClickListener(this::onCloseClick);

            if (container != null) {
                // A View can have only one parent, so a cached WebView still attached elsewhere is
                // detached first; addView would otherwise throw IllegalStateException.
                webView = WebViewCache.getInstance().get(videoData.adId);
                if (null == webView) {
                    webView = new AdWebView(this);
                } else if (null != webView.getParent() && webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }

                // A cached view flagged hasLoaded skips the dialog, but loadHtml below is still
                // called on it.
                if (!webView.hasLoaded) {
                    showLoading();
                }
                container.addView(webView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView.loadHtml(videoData.endCardInfo.text);
                webView.setWebViewHost(new WebViewHost() {
                    @Override
                    public boolean onUrlClick(String url) {
                        // Opens the clicked url with no deep link or package name and ignores both
                        // callback results. Returning true marks the url as handled by this host.
                        PrefsUtil.openDeeplinkOrMarket(NMInterstitialActivity.this, null, url, null,
                                new DeepLinkCallback() {

                                    @Override
                                    public void onDeepLinkResult(boolean isSucceed, String packageName) {
                                    }

                                    @Override
                                    public void onOpenResult(boolean isSucceed, int type) {
                                    }
                                });

                        if (null != adListener) {
                            adListener.onVideoAdPlayClicked();
                        }

                        return true;
                    }

                    @Override
                    public void onLoadError(String message) {
                        // Load callbacks can arrive after the activity is gone, so the dialog and
                        // listener are touched only while PrefsUtil.isActivityAlive reports it
                        // alive.
                        if (PrefsUtil.isActivityAlive(NMInterstitialActivity.this)) {
                            if (loadingView != null && !isFinishing()) {
                                loadingView.hide();
                            }

                            if (null != adListener) {
                                adListener.onVideoAdPlayFailed(NMAdError.ERR_VIDEO_PLAY_FAIL, message);
                            }
                        }
                    }

                    @Override
                    public void onPageFinished() {
                        // 页面加载完成
                        if (PrefsUtil.isActivityAlive(NMInterstitialActivity.this)) {
                            if (loadingView != null && !isFinishing()) {
                                loadingView.hide();
                            }
                        }
                    }
                });

                // Fallback so the dialog never stays longer than 10000 ms when neither
                // onPageFinished nor onLoadError arrives.
                handler.postDelayed(NMInterstitialActivity.this::hideLoading, 10000L);
            }
        } catch (Exception e) {
            finish();
            Logger2.logErrorException(e);
        }
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when no dialog was shown or the activity is already finishing.
     */
    public final void hideLoading() {
        if (loadingView != null && !isFinishing()) {
            loadingView.hide();
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (videoData != null && !TextUtils.isEmpty(videoData.adId)) {
                // Removing the entry means a second launch with this adId finds no listener.
                AdManager.getInstance().remove(videoData.adId);
            }
            if (null != adListener) {
                adListener.onVideoAdClosed();
                adListener = null;
            }
            if (null != handler) {
                // A null token removes every pending callback, including the 3 s close-button and
                // 10 s hide tasks, so neither runs after destroy.
                handler.removeCallbacksAndMessages(null);
            }
            if (null != webView) {
                webView.removeAllViews();
                // Destroying the view also affects any WebViewCache entry that still holds the
                // same instance.
                webView.destroy();
                webView = null;
            }
            if (null != loadingView) {
                loadingView.destroy();
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both keys are consumed here, so the ad can be left through the close button.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) { //返回键和HOME键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain, because dialogs or system UI can reset the flags while
        // the window is unfocused.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
