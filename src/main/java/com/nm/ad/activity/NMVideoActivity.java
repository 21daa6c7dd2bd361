/*
 * Plays a video ad fullscreen and then swaps in a landing view. onCreate reads AdData and the
 * isReward extra, looks up the VideoAdListener by adId, and calls initViews. initViews binds the
 * views and calls preparePlayback, which sizes the player and starts it from a cached file or the
 * network URL, before it builds the companion card and landing view. stopPlayback ends playback,
 * shows the landing container, and reveals the close button a second later. One Handler carries
 * the load timeout and close-button tasks. onPause and onResume act on PlayerManager's current
 * player, and the static setters let other classes change the ended, resumePending and skipEnabled
 * flags.
 */
package com.nm.ad.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvatia.AdData;
import com.welvatia.AdManager;
import com.welvatia.AdWebView;
import com.welvatia.ImageLoader;
import com.welvatia.CompanionAd;
import com.welvatia.ContextSingleton;
import com.welvatia.DeepLinkCallback;
import com.welvatia.EventTracker;
import com.welvatia.LandCenterAppView;
import com.welvatia.LandImgAppView;
import com.welvatia.LoadingDialog;
import com.welvatia.Logger2;
import com.welvatia.MediaRequest;
import com.welvatia.PlayerManager;
import com.welvatia.PrefsUtil;
import com.welvatia.R;
import com.welvatia.MainThread;
import com.welvatia.VideoAdCallbackAdapter;
import com.welvatia.VideoAdListener;
import com.welvatia.WebViewHost;
import com.nm.ad.view.AdChoiceView;
import com.nm.ad.widget.XCRoundRectImageView;
import com.nm.ad.widget.video.NMVideoPlayer;
import com.nm.api.NMAdError;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class NMVideoActivity extends Activity implements View.OnClickListener {

    public static final int NO_INDEX = 0x00;
    /**
     * Set in onCreate as the inverse of the isReward extra, so it is true when that extra is
     * missing.
     */
    public boolean notReward = false;
    /**
     * Tapping the time view skips to the landing view only while this is true; it changes only
     * through setSkipEnabled.
     */
    public boolean skipEnabled = false;
    /**
     * Volatile, because the timeout and other callbacks may see it from different threads; it
     * makes onLoadTimeout report failure at most once.
     */
    public volatile boolean timedOut = false;
    /**
     * Set in onPause when the player was in playState 2, and consumed once by onResume to track
     * the resume.
     */
    public boolean resumePending = false;
    public int lastPosition = -1;
    public boolean ended = false;
    public boolean playStarted = false;
    /**
     * Player height chosen by preparePlayback, capped at screen height; it stays 0 when sizing
     * threw. initViews compares it against the screen to decide on the companion card.
     */
    public int videoHeight;

    public AdData videoData;
    public VideoAdListener adListener;
    public Handler handler;
    public NMVideoPlayer videoPlayer;
    public TextView timeView;
    public ImageView voiceButton, closeButton;
    public FrameLayout landContainer;
    public ViewGroup companionContainer;
    public LandCenterAppView companionBanner;
    public LandImgAppView companionView;
    public LoadingDialog loadingView;
    public Context context;

    /**
     * Static toggle for the dialog. It does nothing when there is no dialog or the activity is
     * finishing, and errors are only logged.
     */
    public static void setLoadingVisible(NMVideoActivity activity, boolean show) {
        try {
            if (activity.loadingView != null && !activity.isFinishing()) {
                if (show) {
                    activity.loadingView.show();
                } else {
                    activity.loadingView.hide();
                }
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
    }

    public final void initViews() {
        try {
            videoPlayer = findViewById(R.id.nm_video_view);
            timeView = findViewById(R.id.nm_video_time);
            voiceButton = findViewById(R.id.nm_voice);
            closeButton = findViewById(R.id.nm_ad_close);
            landContainer = findViewById(R.id.fl_land_container);
            AdChoiceView adChoiceView = findViewById(R.id.nm_view_ad_choice);

            companionContainer = findViewById(R.id.nm_companion);
            XCRoundRectImageView companionIconView = findViewById(R.id.nm_icon);
            TextView companionTitleView = findViewById(R.id.nm_title);
            TextView companionDescView = findViewById(R.id.nm_desc);
            TextView actionView = findViewById(R.id.nm_action);

            // These views start hidden; stopPlayback and the delayed showCloseButton reveal the
            // close button later.
            companionContainer.setVisibility(View.GONE);
            closeButton.setVisibility(View.GONE);
            voiceButton.setVisibility(View.GONE);
            videoPlayer.setCoverViewSwitch(false);
            videoPlayer.setProgressViewSwitch(false);

            // Built before preparePlayback runs, because that method shows this dialog when the
            // video streams from the network.
            loadingView = new LoadingDialog(this);
            loadingView.view.setIconRes(R.drawable.nm_ad_loading);
            loadingView.view.setText(getString(R.string.nm_ad_video_loading));
            loadingView.dismissOnTouch = false;
            loadingView.focusable = false;

            // Every view here routes to onClick, which dispatches by view id.
            closeButton.setOnClickListener(this);
            companionContainer.setOnClickListener(this);
            actionView.setOnClickListener(this);
            videoPlayer.setOnClickListener(this);
            voiceButton.setOnClickListener(this);
            timeView.setOnClickListener(this);
            landContainer.setOnClickListener(this);
            findViewById(R.id.nm_video_container).setOnClickListener(this);

            // Must run before the companion check below, because it fills videoHeight.
            preparePlayback();

            // 显示小视频的名片
            if (null != videoData.companionAd &&
                    videoHeight < getResources().getDisplayMetrics().heightPixels * 2 / 3) {
                // Reached only when the video is under two thirds of screen height. On a 1920 px
                // high screen the limit is 1280, so a 1280x720 video scaled to 1080 px width (607
                // px high) gets the card, while a portrait video capped at 1920 does not.
                CompanionAd appCreative = videoData.companionAd;
                companionContainer.setVisibility(View.VISIBLE);
                companionTitleView.setText(appCreative.title);
                companionDescView.setText(appCreative.description);
                actionView.setText(getString(R.string.nm_video_click_btn));
                ImageLoader.with(context)
                        .load(appCreative.iconUrl)
                        .into(companionIconView);

            }

            // 显示广告知晓图标
            if (null != videoData.adChoice && null != adChoiceView) {
                adChoiceView.setChoiceView(videoData.adChoice);
            }

            // 展示落地页
            if (landContainer != null) {
                // Landing view priority: HTML from landingHtml first, then an app card from
                // companionAd, then a plain cover image.
                if (null != videoData.landingHtml && !TextUtils.isEmpty(videoData.landingHtml.value)) {
                    // Landing HTML clicks go through handleAdClick, so they are reported and
                    // opened like any other ad click.
                    AdWebView adWebView = new AdWebView(this);
                    adWebView.loadHtml(videoData.landingHtml.value);
                    landContainer.addView(adWebView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    adWebView.setWebViewHost(new WebViewHost() {
                        @Override
                        public boolean onUrlClick(String url) {
                            handleAdClick();
                            return true;
                        }
                    });

                } else if (null != videoData.companionAd) {
                    // Cover height is scaled to screen width with integer math. A 1000 wide, 500
                    // high image on a 1080 px wide screen gives 540. That is under half of a 1920
                    // px height (960), so the image card is used; otherwise the centered banner
                    // is. No cover, or a zero cover width, counts as too high.
                    int coverHeight = null == videoData.coverImage || videoData.coverImage.width == 0 ? Integer.MAX_VALUE
                            : videoData.coverImage.height * getResources().getDisplayMetrics().widthPixels / videoData.coverImage.width;
                    // Because a null cover gives Integer.MAX_VALUE, this test fails before
                    // coverImage.url is read, so a null cover can never be dereferenced here.
                    if (coverHeight < getResources().getDisplayMetrics().heightPixels * 0.5 &&
                            !TextUtils.isEmpty(videoData.coverImage.url)) {
                        // The image card and the banner both end in handleAdClick, through
                        // onAdClick and onCompanionClick.
                        companionView = new LandImgAppView(this);
                        companionView.bind(videoData.coverImage.url, videoData.companionAd,
                                v -> NMVideoActivity.this.onAdClick(v));
                        landContainer.addView(companionView, new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        companionBanner = new LandCenterAppView(this);
                        companionBanner.bind(videoData.companionAd,
                                b -> NMVideoActivity.this.onCompanionClick(b));
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                        landContainer.addView(companionBanner, layoutParams);
                    }

                } else if (null != videoData.coverImage && !TextUtils.isEmpty(videoData.coverImage.url)) {
                    // The request keeps only a SoftReference to the ImageView, so it does not keep
                    // the view strongly reachable; no callback is set, and it runs through
                    // MainThread.execute.
                    ImageView imageView = new ImageView(this);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    MediaRequest imageRequest = ImageLoader.with(context)
                            .load(videoData.coverImage.url);
                    imageRequest.callback = null;
                    imageRequest.imageView = new SoftReference<>(imageView);
                    MainThread.execute(imageRequest);
                    landContainer.addView(imageView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        } catch (Exception e) {
            // A failure anywhere in setup is only logged, which can leave later views unbound or
            // the landing view unbuilt.
            Logger2.logErrorException(e);
        }
    }

    /* 根据视频的属性适配视频的大小 */
    public final void preparePlayback() {
        // Scales the video to screen width. A 1280x720 video on a 1080x1920 screen gives
        // 720*1080/1280 = 607, so the player is set to 607 px. A 720x1280 video gives 1920, which
        // is not below 1920, so the layout stays as it is and videoHeight becomes 1920.
        // Non-numeric sizes or a zero width throw; this is caught, and the layout and videoHeight
        // are left unchanged.
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int mediaHeight = Integer.parseInt(videoData.mediaHeight);
            int mediaWidth = Integer.parseInt(videoData.mediaWidth);
            int height = mediaHeight * width / mediaWidth;

            ViewGroup.LayoutParams layoutParams = videoPlayer.getLayoutParams();
            if (height < screenHeight) {
                layoutParams.height = height;
                videoPlayer.setLayoutParams(layoutParams);
                videoHeight = height;
            } else {
                videoHeight = screenHeight;
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }

        boolean fromNetwork = false;
        String videoPath = null;
        try {
            // The cache file path is derived from mediaFile. If the file exists, the video plays
            // locally; otherwise the remote URL is used and fromNetwork marks it for the loading
            // dialog and timeout.
            MediaRequest request = new MediaRequest(ContextSingleton.getInstance(this).context, videoData.mediaFile, false);
            File file = request.buildCacheFile(this);
            if (file.exists()) {
                Logger2.logInfoMessage("load video by cache");
                videoPath = file.getPath();
            } else {
                Logger2.logInfoMessage("load video by network");
                videoPath = videoData.mediaFile;
                fromNetwork = true;
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }

        // Only paths containing ".mp4" in any letter case play. Anything else, including an empty
        // path when both lookups failed, goes straight to the landing view and the listener gets
        // the path in its failure message.
        if (TextUtils.isEmpty(videoPath) || !videoPath.toLowerCase().contains(".mp4")) {
            stopPlayback();
            // 视频不支持
            if (null != adListener) {
                adListener.onVideoAdPlayFailed(NMAdError.ERR_VIDEO_PLAY_FAIL, "mimetype unsupport:" + videoPath);
            }
            return;
        }

        try {
            videoPlayer.setVideoPath(videoPath, new VideoAdCallbackAdapter(this));
            videoPlayer.start();
            // Only a network source starts the 10 s timeout and the dialog; a cached file plays
            // with neither.
            if (fromNetwork && null != loadingView) {
                this.resetTimeout();
                loadingView.show();
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
    }

    /* 结束播放并展示落地页 */
    public final void stopPlayback() {
        // The dialog is destroyed, not just hidden, so setLoadingVisible and later calls on it
        // find a destroyed dialog.
        try {
            if (null != loadingView) {
                loadingView.hide();
                loadingView.destroy();
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }

        try {
            if (null != videoPlayer) {
                videoPlayer.stop();
            }

            timeView.setVisibility(View.GONE);
            voiceButton.setVisibility(View.GONE);

            // Shows whichever landing view initViews built and replays the bounce animation on the
            // card's action view.
            landContainer.setVisibility(View.VISIBLE);
            if (null != companionView) {
                Animation jumpAnim = AnimationUtils.loadAnimation(companionView.getContext(), R.anim.nm_bounce);
                companionView.actionView.startAnimation(jumpAnim);
            }
            if (companionBanner != null) {
                Animation jumpAnim = AnimationUtils.loadAnimation(companionBanner.getContext(), R.anim.nm_bounce);
                companionBanner.actionView.startAnimation(jumpAnim);
            }
            companionContainer.setVisibility(View.GONE);
            videoPlayer.setVisibility(View.GONE);

            // The close button shows 1000 ms after playback stops. A later resetTimeout would
            // remove this task, because it clears the whole handler.
            handler.postDelayed(NMVideoActivity.this::showCloseButton, 1000L);

            if (null != adListener) {
                adListener.onVideoAdPlayStop();
            }
        } catch (Exception e) {
            // Errors here are logged at info level, unlike the rest of the class.
            Logger2.logInfoException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // The close and ad-click branches leave type empty and the list empty, and still reach the
        // track call at the end. Only the unmatched branch returns early.
        String type = "";
        List<String> eventUrls = new ArrayList<>();
        // Toggles sound from the player's soundOn flag, swaps the icon, and picks the mute or
        // unmute tracking urls.
        if (v.getId() == R.id.nm_voice) {
            if (videoPlayer != null) {
                if (videoPlayer.soundOn) {
                    videoPlayer.setVolume(false);
                    voiceButton.setImageDrawable(getResources().getDrawable(R.drawable.nm_voice_off));
                    if (null != videoData) {
                        type = "mute";
                        eventUrls = videoData.muteUrls;
                    }
                } else {
                    videoPlayer.setVolume(true);
                    voiceButton.setImageDrawable(getResources().getDrawable(R.drawable.nm_voice_on));
                    if (null != videoData) {
                        type = "unmute";
                        eventUrls = videoData.unmuteUrls;
                    }
                }
            }

        } else if (v.getId() == R.id.nm_ad_close) {
            finish();

        } else if (v.getId() == R.id.fl_land_container
                || v.getId() == R.id.nm_companion
                || v.getId() == R.id.nm_action
                || v.getId() == R.id.nm_video_view
                || v.getId() == R.id.nm_video_container) {
            handleAdClick();

        } else if (v.getId() == R.id.nm_video_time && skipEnabled) {
            stopPlayback();
            if (null != videoData) {
                type = "skip";
                eventUrls = videoData.skipUrls;
            }
        } else {
            return;
        }

        EventTracker.getInstance().track(type, eventUrls);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initViews, since preparePlayback and ImageLoader read it.
        context = this;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.nm_activity_video);
        // Created before initViews because preparePlayback's resetTimeout and stopPlayback both
        // post to it.
        handler = new Handler(context.getMainLooper());

        boolean ready = false;
        try {
            Intent intent = getIntent();
            if (intent != null) {
                videoData = intent.getParcelableExtra("videoData");
                notReward = !intent.getBooleanExtra("isReward", false);
                // mediaFile and adId are required; the listener is looked up whenever adId is
                // present, so a missing mediaFile is reported to it.
                if (videoData != null && !TextUtils.isEmpty(videoData.adId)) {
                    adListener = AdManager.getInstance().get(videoData.adId);
                    ready = !TextUtils.isEmpty(videoData.mediaFile);
                }
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }

        // The failure path finishes without building views; onDestroy will still send
        // onVideoAdClosed after onVideoAdPlayFailed.
        if (!ready) {
            if (null != adListener) {
                adListener.onVideoAdPlayFailed(NMAdError.ERR_VIDEO_PLAY_FAIL, "play failure");
            }
            finish();
            return;
        }

        if (null != adListener) {
            adListener.onVideoAdPlayShow();
        }

        initViews();
    }

    /**
     * Clears every pending callback, including a queued close-button task, and then arms a fresh
     * 10000 ms timeout. Calling it again restarts the window.
     */
    public final void resetTimeout() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(NMVideoActivity.this::onLoadTimeout, 10000L);
        }
    }

    private void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * These setters return the value they store, so callers can set a flag and use it in one
     * expression.
     */
    public static boolean setEnded(NMVideoActivity activity, boolean ended) {
        activity.ended = ended;
        return ended;
    }

    public static boolean setResumePending(NMVideoActivity activity, boolean resumePending) {
        activity.resumePending = resumePending;
        return resumePending;
    }

    public static boolean setSkipEnabled(NMVideoActivity activity, boolean skipEnabled) {
        activity.skipEnabled = skipEnabled;
        return skipEnabled;
    }

    /**
     * Each timeout stops playback and shows the landing view, but the timedOut flag lets the
     * failure reach the listener only the first time.
     */
    private void onLoadTimeout() {
        stopPlayback();

        if (!timedOut) {
            timedOut = true;
            if (null != adListener) {
                adListener.onVideoAdPlayFailed(NMAdError.ERR_VIDEO_PLAY_FAIL, "video loading timeout");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Acts on the player held by PlayerManager, not the videoPlayer field. paused is set
        // before pause() here and cleared before resume() in onResume. A playing video is
        // tracked as resumed when it comes back.
        NMVideoPlayer videoPlayer = PlayerManager.getInstance().owner;
        if (videoPlayer != null) {
            videoPlayer.paused = true;
            // The tracking this sets up happens once, in onResume.
            if (videoPlayer.playState == 2) {
                setResumePending(this, true);
            }
            videoPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // One-shot: a pending resume is tracked once with resumeUrls, then cleared.
        if (resumePending) {
            resumePending = false;
            if (videoData != null) {
                EventTracker.getInstance().track("resume", videoData.resumeUrls);
            }
        }

        NMVideoPlayer videoPlayer = PlayerManager.getInstance().owner;
        if (videoPlayer != null) {
            videoPlayer.paused = false;
            videoPlayer.resume();
        }
    }

    /**
     * All players are released first, then the same cleanup as on close: the ad entry is removed,
     * the listener is notified and dropped, and handler tasks and the dialog are cleared.
     */
    @Override
    public void onDestroy() {
        try {
            NMVideoPlayer.releaseAllVideos();
            if (videoData != null && !TextUtils.isEmpty(videoData.adId)) {
                AdManager.getInstance().remove(videoData.adId);
            }
            if (null != adListener) {
                adListener.onVideoAdClosed();
                adListener = null;
            }
            if (null != handler) {
                handler.removeCallbacksAndMessages(null);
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
        // Both keys are consumed, so leaving goes through the close button or a skip.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) { //返回键和HOME键
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Notifies the listener first, then opens the first clickThroughUrls entry through
     * openDeeplinkOrMarket; the url is null when the list is null or empty. A deep-link failure is
     * tracked with packageName merged into the failure urls.
     */
    public final void handleAdClick() {
        List<String> urls;
        if (null != this.adListener) {
            this.adListener.onVideoAdPlayClicked();
        }

        if (null != videoData) {
            urls = videoData.clickThroughUrls;
            String clickUrl = null;
            if (null != urls && urls.size() > 0) {
                clickUrl = videoData.clickThroughUrls.get(0);
            }

            // The deep link, the first click-through url and the package name are passed together.
            // Only the deep-link outcome is tracked, while the open result is only logged.
            PrefsUtil.openDeeplinkOrMarket(this, videoData.deepLink, clickUrl, videoData.packageName,
                    new DeepLinkCallback() {
                        @Override
                        public void onDeepLinkResult(boolean isSucceed, String packageName) {
                            if (isSucceed) {
                                EventTracker.getInstance().track("deepLink success", videoData.deepLinkSuccessUrls);
                            } else {
                                EventTracker.getInstance().track("deepLink failure", EventTracker.getInstance().merge(videoData.deepLinkFailureUrls, packageName));
                            }
                        }

                        @Override
                        public void onOpenResult(boolean isSucceed, int type) {
                            Logger2.logInfoMessage("Ad link open is " + isSucceed);
                        }
                    });
        }
    }

    /**
     * Adapter so the banner's click lambda can reuse handleAdClick.
     */
    private void onCompanionClick(View v) {
        handleAdClick();
    }

    /**
     * Adapter so the image card's click lambda can reuse handleAdClick.
     */
    private void onAdClick(View v) {
        handleAdClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus gain, because dialogs or system UI can clear the immersive
        // flags.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
