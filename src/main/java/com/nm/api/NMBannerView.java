/*
 * Container view that loads a banner ad. Whichever of setPlacementId and setBannerAdListener runs
 * first creates a single BannerAdLoader, which holds the context, the placement ID and the
 * listener. loadAd checks the SDK state and the parameters, builds an AdConfig and passes an
 * OfferLoader to MainThread, with that BannerAdLoader as the OfferLoader's listener. Parameter and
 * init errors go out through BannerAdLoader.notifyError. An ad that is already ready is reported
 * straight to the listener without a new request.
 */
package com.nm.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.welvatia.AdContainerView;
import com.welvatia.AdSdkImpl;
import com.welvatia.BannerAdLoader;
import com.welvatia.OfferLoader;
import com.welvatia.MainThread;
import com.welvatia.AdConfig;

public final class NMBannerView extends AdContainerView {

    /**
     * Stays null until one of the two setters runs, so until then loadAd does nothing, isReady
     * returns false and getPlacementId returns null.
     */
    private BannerAdLoader mViewAdControl;

    public void destroy() {
    }

    /**
     * 获取广告唯一ID
     */
    public String getPlacementId() {
        if (mViewAdControl == null) {
            return null;
        }
        return mViewAdControl.placementId;
    }

    public void loadAd() {
        // With no loader there is no listener to reach either, so this case fails silently rather
        // than reporting an error.
        if (mViewAdControl != null) {
            if (AdSdkImpl.getInstance().initialized) {
                // A ready ad is not fetched again; the listener just receives onAdLoaded once more
                // with the current placement ID.
                if (mViewAdControl.isAdReady()) {
                    NMBannerAdListener listener = mViewAdControl.listener;
                    if (listener != null) {
                        listener.onAdLoaded(mViewAdControl.placementId);
                    }
                } else {
                    String errorMsg;
                    // appId is checked before placementId, so if both are empty the error message
                    // is "appId is empty" with code 1003.
                    if (TextUtils.isEmpty(AdSdkImpl.getInstance().appId)) {
                        errorMsg = "appId is empty";
                    } else {
                        if (!TextUtils.isEmpty(mViewAdControl.placementId)) {
                            String appId = AdSdkImpl.getInstance().appId;
                            String channel = AdSdkImpl.getInstance().channel;
                            String placementId = mViewAdControl.placementId;
                            boolean adDebug = AdSdkImpl.getInstance().adDebug;
                            // Every request takes appId, channel and the debug flag from the SDK
                            // object at call time, so changes made after initialize apply to the
                            // next loadAd.
                            AdConfig.Builder builder = new AdConfig.Builder();
                            builder.appId = appId;
                            builder.channel = channel;
                            builder.placementId = placementId;
                            builder.sdkVersionCode = 19;
                            builder.sdkVersion = "2.5.0";
                            builder.debug = adDebug;
                            builder.adType = 2;
                            AdConfig config = new AdConfig(builder);
                            OfferLoader loader = new OfferLoader(mViewAdControl.context, config);
                            // The BannerAdLoader becomes the OfferLoader's listener, so request
                            // results come back to the same object that isReady and getPlacementId
                            // query.
                            loader.listener = mViewAdControl;
                            // The request runs through MainThread, so loadAd returns before any
                            // result arrives.
                            MainThread.execute(loader);
                            // Returning here skips the parameter-error report below; all outcomes
                            // of the request are delivered later and asynchronously.
                            return;
                        }
                        errorMsg = "placementId is empty";
                    }
                    // Reached only when appId or placementId is empty; reported as
                    // ERR_PARAMS_ERROR (1003).
                    mViewAdControl.notifyError(NMAdError.ERR_PARAMS_ERROR, errorMsg);
                }
            } else {
                // Loading before the SDK's initialized flag is set reports ERR_SDK_NO_INIT (1004)
                // and sends no request.
                mViewAdControl.notifyError(NMAdError.ERR_SDK_NO_INIT, "sdk is not initialized");
            }
        }
    }

    /**
     * 设置广告事件监听回调
     * <p>
     * 在设置监听回调后，调用 {@link NMBannerView#loadAd()} 方法进行广告加载请求
     * @param listener 广告事件回调
     * */
    public void setBannerAdListener(NMBannerAdListener listener) {
        // Either setter may be called first; both reuse the one loader, so the listener and the
        // placement ID end up on the same object.
        if (mViewAdControl == null) {
            // The loader keeps the view's own context and a reference to this view.
            mViewAdControl = new BannerAdLoader(getContext(), this);
        }
        mViewAdControl.listener = listener;
    }

    /**
     * 设置广告唯一 ID
     * <p>
     * 必须在调用 {@link NMBannerView#loadAd()} 方法前设置！
     * @param placementId 广告唯一ID
     * */
    public void setPlacementId(String placementId) {
        if (mViewAdControl == null) {
            mViewAdControl = new BannerAdLoader(getContext(), this);
        }
        mViewAdControl.placementId = placementId;
    }

    public NMBannerView(Context context) {
        // The one- and two-argument constructors chain down with a null AttributeSet and a
        // defStyleAttr of 0.
        this(context, null);
    }

    public NMBannerView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public NMBannerView(Context context, AttributeSet attr, int i) {
        super(context, attr, i);
    }

    public NMBannerView(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
    }

    /**
     * Banner 广告视图是否已经加载完毕准备就绪
     * @return true 已经加载完毕，广告可展示
     *         false 广告未加载、加载失败
     * */
    public boolean isReady() {
        // False when neither setter has been called, as well as when no ad has loaded yet.
        return mViewAdControl != null && mViewAdControl.isAdReady();
    }
}
