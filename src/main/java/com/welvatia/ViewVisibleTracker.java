/*
 * Decides on the main thread whether tracked views are really visible, and records a banner
 * impression the first time an ad view qualifies. Pre-draw and global-layout listeners on the root
 * view's observer call scheduleCheck, which posts one VisibilityCheckTask 250 ms later. The task
 * runs each entry of trackedViews through ordered checks and sorts it into a visible map or a
 * hidden map. When a listener is set and its owner's ad is ready, a visible view whose static
 * identityTags entry matches that listener gets the ad web view attached. The owner is then
 * notified, the show URLs are tracked and the owner's tracker is torn down. The scheduled flag,
 * trackedViews and identityTags are the state that these steps share.
 */
package com.welvatia;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.nm.ad.view.AdChoiceView;
import com.nm.api.NMBannerAdListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class ViewVisibleTracker<T> {
    /**
     * run handles impressions only while this is non-null; it is cleared during teardown so no
     * second impression follows.
     */
    public VisibilityListener<T> listener;
    /**
     * Held weakly so the tracker does not keep a root view's observer reachable; attach reuses it
     * while it is still alive.
     */
    public WeakReference<ViewTreeObserver> observerRef;
    /**
     * Both listeners are kept as fields so the same instances can be passed to the remove calls
     * during teardown.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    public final ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * True from the moment the check task is posted until it starts running, so a burst of draw
     * and layout events posts only one task.
     */
    public boolean scheduled;
    public long lastRunTime = 0L;
    /**
     * Maps each tracked view to its payload and timestamp; run reads it and removeExpired prunes
     * it.
     */
    public final Map<View, TrackedView<T>> trackedViews;
    public final Handler handler;
    public final VisibilityCheckTask checkTask;
    /**
     * Scratch list for removeExpired, filled and then cleared on each call, so entries are not
     * removed from the map while its entries are being iterated.
     */
    public final ArrayList<View> staleViews;
    /**
     * Static and shared by all trackers: maps a view's System.identityHashCode to the identity
     * hash of the callback that may record that view's impression.
     */
    public static final SparseIntArray identityTags = new SparseIntArray();

    public static class TrackedView<B> {
        /**
         * Payload handed back in the visible and hidden maps; the impression path casts it to
         * AdResponse.
         */
        public B data;
        /**
         * Compared against the cutoff passed to removeExpired; an entry is stale when its
         * timestamp is strictly older.
         */
        public long timestamp;
    }

    /**
     * Returning true lets the pending draw go ahead; the listener only schedules a check.
     */
    private boolean onPreDraw() {
        this.scheduleCheck();
        return true;
    }

    public ViewVisibleTracker(Context context) {
        this.observerRef = new WeakReference(null);
        this.trackedViews = new HashMap(6);
        // Bound to the main looper, so the check task always runs on the UI thread where view
        // state can be read.
        this.handler = new Handler(Looper.getMainLooper());
        this.checkTask = new VisibilityCheckTask();
        this.staleViews = new ArrayList(50);
        this.preDrawListener = this::onPreDraw;
        this.globalLayoutListener = ()->this.scheduleCheck();
        // Passing a null view means only an Activity context can be attached here; any other
        // context registers nothing until attach is called again with a view.
        this.attach(context, null);
    }

    public final void attach(Context context, View view) {
        ViewTreeObserver observer = this.observerRef.get();
        // Does nothing while the stored observer is alive, so repeated calls do not register the
        // listeners twice on the same tree.
        if (observer != null && observer.isAlive()) {
            // already attached to a live observer
        } else {
            Activity activity = null;
            View content = null;
            View rootView = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
            }

            if (activity != null) {
                Window window = activity.getWindow();
                rootView = window.getDecorView().findViewById(android.R.id.content);
            }

            // The view's root supplies a fallback: its content view if one exists, otherwise the
            // root itself.
            if (view != null) {
                View root = view.getRootView();
                if (root != null) {
                    content = root.findViewById(android.R.id.content);
                    if (content == null) {
                        content = root;
                    }
                }
            }

            // The Activity's content view takes precedence; the view-derived root is used only
            // when there is no Activity or no content view.
            if (rootView == null) {
                rootView = content;
            }

            if (rootView != null) {
                ViewTreeObserver rootObserver = rootView.getViewTreeObserver();
                // An observer that is no longer alive throws on add, so registration and the weak
                // reference update happen only for a live one.
                if (rootObserver.isAlive()) {
                    this.observerRef = new WeakReference(rootObserver);
                    rootObserver.addOnPreDrawListener(this.preDrawListener);
                    rootObserver.addOnGlobalLayoutListener(this.globalLayoutListener);
                }
            }

        }
    }

    /**
     * Ten draws within 250 ms post the task once; further checks can be posted only after run
     * resets the flag.
     */
    public void scheduleCheck() {
        if (!this.scheduled) {
            this.scheduled = true;
            this.handler.postDelayed(this.checkTask, 250L);
        }
    }

    /**
     * Removes entries whose timestamp is strictly below current: with current 1000, timestamp 999
     * is removed and 1000 is kept. Collecting first and removing afterwards avoids a
     * ConcurrentModificationException, and any exception is logged and swallowed.
     */
    public final void removeExpired(long current) {
        try {
            Iterator<Map.Entry<View, TrackedView<T>>> entries = this.trackedViews.entrySet().iterator();

            while (entries.hasNext()) {
                Map.Entry<View, TrackedView<T>> entry = entries.next();
                if (entry.getValue().timestamp < current) {
                    this.staleViews.add(entry.getKey());
                }
            }

            Iterator<View> stale = this.staleViews.iterator();

            while (stale.hasNext()) {
                View view = stale.next();
                if (this.trackedViews != null) {
                    this.trackedViews.remove(view);
                }
            }

            this.staleViews.clear();
        } catch (Exception e2) {
            Logger2.logInfoException(e2);
        }

    }

    /**
     * The two result maps are reused across runs and cleared at the start of each one, so their
     * contents hold only until the next run.
     */
    public class VisibilityCheckTask implements Runnable {
        public final Map<View, T> hiddenViews;

        public final Map<View, T> visibleViews;

        public VisibilityCheckTask() {
            this.visibleViews = new HashMap();
            this.hiddenViews = new HashMap();
        }

        public void run() {

            // Cleared first so draws that happen during this pass can schedule the next one.
            ViewVisibleTracker.this.scheduled = false;
            this.visibleViews.clear();
            this.hiddenViews.clear();
            Iterator<Map.Entry<View, TrackedView<T>>> trackedIterator = ViewVisibleTracker.this.trackedViews.entrySet().iterator();

            //for each view in visibility tracker, check if view is visible or not.
            while (trackedIterator.hasNext()) {
                Map.Entry<View, TrackedView<T>> tracked = trackedIterator.next();
                View view = tracked.getKey();
                boolean visible = false;

                String reason = "";
                boolean hasVisibleRect;
                // Checks run in order, and the first one that fails sets reason and leaves visible
                // false; only a view that passes every check is counted as visible.
                if (view == null) {
                    reason = "adView is null.";
                } else if (view.getParent() == null) {
                    reason = "adView has no parent.";
                } else if (!view.isShown()) {
                    reason = "adView parent is not set to VISIBLE.";
                } else if (view.getWindowVisibility() != View.VISIBLE ) {
                    reason = "adView window is not set to VISIBLE.";
                } else if (view.getMeasuredWidth() <= 10 || view.getMeasuredHeight() <= 10) {
                    reason = "adView has invisible dimensions (w=" + view.getMeasuredWidth() + ", h=" + view.getMeasuredHeight();
                } else if (view.getAlpha() < 0.9F) {
                    reason = "adView is too transparent.";
                } else {
                    Rect visibleRect = new Rect();
                    hasVisibleRect = view.getGlobalVisibleRect(visibleRect);
                    if (!hasVisibleRect) {
                        reason = "getGlobalVisibleRect false.";
                    } else {
                        Context context = view.getContext();

                        // A non-Activity view context is replaced by the parent's context when
                        // possible, because the window flag checks below need an Activity; if that
                        // fails, the view's own context is kept.
                        if ( !(context instanceof Activity)) {
                            try {
                                context = ((ViewGroup)view.getParent()).getContext();
                            } catch (Throwable e) {
                                Logger2.logInfo("ViewVisibleUtil",e.getMessage(), null);
                            }

                        }

                        // The visible fraction is the increase in computeCoveredArea when the
                        // view's visible rect is added to its sibling rects, divided by the
                        // measured width times height. For example, 3000 before, 9000 after and a
                        // 100x100 view give (9000 - 3000) / 10000 = 0.6.
                        Vector<Rect> siblingRects = PrefsUtil.getSiblingRects(view);
                        int coveredArea = PrefsUtil.computeCoveredArea(siblingRects);
                        siblingRects.add(visibleRect);
                        int visibleArea = PrefsUtil.computeCoveredArea(siblingRects);
                        int judgeAreaPercent = 50;
                        float percentage = (float)(visibleArea - coveredArea) / (view.getMeasuredHeight() * view.getMeasuredWidth());
                        Logger2.logInfo("ViewVisibleUtil", "visibleAreaPercent:" + percentage,null);
                        Logger2.logInfo("ViewVisibleUtil", "judgeAreaPercent:" + judgeAreaPercent,null);
                        Logger2.logInfo("ViewVisibleUtil", "可见区域：" + (percentage * 100) + "%", null);

                        // The fraction is compared as a percentage: 0.6 gives 60, which passes the
                        // threshold of 50, while 0.49 gives 49 and fails.
                        if (percentage * 100 < judgeAreaPercent) {
                            reason = String.format(Locale.US, "adView visible area is too small [%.2f%% visible, current threshold %d%%]", (percentage * 100.0F), judgeAreaPercent);
                        } else if (!PrefsUtil.isScreenInteractive(context)) {
                            reason = "Screen is not interactive.";
                        } else {

                            // Collects "kgr" as "true" or "false", plus "wt", "wfdkg" and "wfswl"
                            // as "1" or "0" when an Activity window exists; an exception before
                            // "kgr" is put leaves the map empty.
                            HashMap<String, String> windowFlags = new HashMap<>();

                            boolean keyguardLocked = false;
                            try {
                                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

                                // Chooses the keyguard query by API level; a missing
                                // KeyguardManager counts as unlocked.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    keyguardLocked = keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
                                } else {
                                    keyguardLocked = keyguardManager != null && keyguardManager.isKeyguardLocked();
                                }
                                windowFlags.put("kgr", String.valueOf(keyguardLocked));

                                Window window;
                                if (context instanceof Activity) {
                                    window = ((Activity) context).getWindow();
                                    if (window != null) {
                                        int flags = window.getAttributes().flags;
                                        windowFlags.put("wt", Integer.toString(window.getAttributes().type));
                                        windowFlags.put("wfdkg", (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD & flags) > 0 ? "1" : "0");
                                        windowFlags.put("wfswl", (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED & flags) > 0 ? "1" : "0");
                                    } else {
                                        // This reason does not mark the view hidden; the keyguard
                                        // checks below still decide, and the reason is logged at
                                        // the end only if the view turns out hidden.
                                        reason = "Invalid window in window interactive check, assuming interactive.";
                                        Logger2.logInfo("ViewVisibleUtil",reason,null);
                                    }
                                } else {
                                    reason = "Invalid Activity context in window interactive check, assuming interactive.";
                                    Logger2.logInfo("ViewVisibleUtil",reason,null);
                                }
                            } catch (Exception e) {
                                Logger2.logInfo("ViewVisibleUtil",("Exception in window info check" + e.getMessage()),null);
                            }

                            // The view is obstructed only if the keyguard is locked and neither
                            // the dismiss-keyguard flag nor the show-when-locked flag is set. With
                            // a non-Activity context only "kgr" exists, so a locked keyguard alone
                            // hides the view.
                            boolean isAdObstructedByKeyguardEx = false;
                            if (!windowFlags.isEmpty()) {
                                String dismissKeyguard = windowFlags.get("wfdkg");
                                String swl = windowFlags.get("wfswl");
                                if ((dismissKeyguard != null && dismissKeyguard.equals("1")) || (swl != null && swl.equals("1"))) {
                                    isAdObstructedByKeyguardEx = false;
                                } else {
                                    String kgr = windowFlags.get("kgr");
                                    isAdObstructedByKeyguardEx = kgr != null && kgr.equals("true");
                                }
                            } else {
                                String message = "Invalid Window info in window interactive check, assuming not obstructed by Keyguard.";
                                Logger2.logInfo("ViewVisibleUtil",message,null);
                            }

                            if (isAdObstructedByKeyguardEx) {
                                reason = "Keyguard is obstructing view.";
                            } else {
                                // A lock-screen ad needs all three conditions: both window flags
                                // set and the keyguard locked. A locked keyguard with just one
                                // flag set is neither obstructed nor a lock screen, so the view
                                // counts as visible.
                                boolean isLockScreenAdEx = false;
                                if (!windowFlags.isEmpty()) {
                                    String dismissKeyguard = windowFlags.get("wfdkg");
                                    String swl = windowFlags.get("wfswl");
                                    String kgr = windowFlags.get("kgr");
                                    if (dismissKeyguard != null && dismissKeyguard.equals("1") && swl != null && swl.equals("1") && kgr != null && kgr.equals("true")) {
                                        isLockScreenAdEx = true;
                                    } else {
                                        isLockScreenAdEx = false;
                                    }
                                } else {
                                    String message = "Invalid Window info in window interactive check, assuming is not a Lockscreen.";
                                    Logger2.logInfo("ViewVisibleUtil",message,null);
                                }

                                if (isLockScreenAdEx) {
                                    reason = "Ad is on top of the Lockscreen.";
                                } else {
                                    visible = true;
                                    Logger2.logInfo("ViewVisibleUtil","adView is visible.", null);
                                }
                            }

                        }
                    }
                }

                // Only hidden views log their reason; a visible view's leftover informational
                // reason is not logged here.
                if (!visible) {
                    Logger2.logInfo("ViewVisibleUtil", reason,null);
                }

                if (visible) {
                    Logger2.logInfo("VisibleTracker","view is visible!",null);
                    // A null TrackedView is stored with null data, which the impression path then
                    // skips.
                    this.visibleViews.put(view, tracked.getValue() == null ? null : tracked.getValue().data);
                } else {
                    this.hiddenViews.put(view, tracked.getValue() == null ? null : tracked.getValue().data);
                    Logger2.logInfo("VisibleTracker", "visible:false", null);
                }
            }

            if (ViewVisibleTracker.this.listener != null) {
                Map<View, T> visible = this.visibleViews;
                VisibilityListener<T> callback = ViewVisibleTracker.this.listener;
                // The impression path needs a listener, an owner whose ad is ready and at least
                // one visible view.
                if (callback.getOwner().isAdReady() && visible != null && visible.size() > 0) {
                    for (View view : visible.keySet()) {
                        // only views registered for this callback are handled
                        if (identityTags.get(System.identityHashCode(view)) != System.identityHashCode(callback)) {
                            // A view whose tag is missing (SparseIntArray returns 0) or belongs to
                            // another callback ends this whole run, so later visible views are not
                            // handled in this pass.
                            return;
                        }
                        BannerAdLoader owner = callback.getOwner();
                        AdResponse ad = (AdResponse) visible.get(view);
                        // owner.impressedIds lets each ad key record at most one impression per
                        // owner.
                        if (ad != null && !owner.impressedIds.contains(ad.key)) {
                            owner.impressedIds.add(ad.key);
                            if (view instanceof ViewGroup) {
                                ViewGroup group = (ViewGroup) view;
                                // A cached web view for the key is reused unless it is absent or
                                // released; a new one loads the end card HTML.
                                AdWebView webView = WebViewCache.getInstance().get(ad.key);
                                if (webView == null || webView.released) {
                                    webView = new AdWebView(owner.context);
                                    webView.loadHtml(ad.endCardInfo.text);
                                }
                                // The web view is removed from any current parent first, because
                                // addView throws if the child already has a parent.
                                ViewGroup parent = (ViewGroup) webView.getParent();
                                if (parent != null) {
                                    parent.removeView(webView);
                                }
                                group.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                                webView.setWebViewHost(new BannerWebClient(owner));
                                if (ad.adChoice != null) {
                                    new AdChoiceView(owner.context).show(group, ad.adChoice);
                                }
                            }
                            // owner.adData, which need not be the same object as ad, is marked
                            // expired and its showUrls are sent to EventTracker under "show".
                            AdResponse currentAd = owner.adData;
                            if (currentAd != null) {
                                currentAd.expired = true;
                                EventTracker.getInstance().track("show", owner.adData.showUrls);
                            }
                            NMBannerAdListener bannerListener = owner.listener;
                            if (bannerListener != null) {
                                bannerListener.adImpression();
                            }
                            // Tears down the owner's tracker, which may be this tracker. It
                            // removes the view's identity tag, clears the tracked views, pending
                            // callbacks, observer listeners, observer reference and listener, so
                            // no further checks or impressions come from it.
                            if (owner.visibleTracker != null) {
                                identityTags.delete(System.identityHashCode(view));
                                ViewVisibleTracker<AdResponse> tracker = owner.visibleTracker;
                                // stop tracking once the impression is recorded
                                try {
                                    tracker.trackedViews.clear();
                                    tracker.handler.removeMessages(0);
                                    tracker.scheduled = false;
                                    ViewTreeObserver observer = tracker.observerRef.get();
                                    if (observer != null && observer.isAlive()) {
                                        observer.removeOnPreDrawListener(tracker.preDrawListener);
                                    }
                                    if (observer != null && observer.isAlive()) {
                                        observer.removeGlobalOnLayoutListener(tracker.globalLayoutListener);
                                    }
                                    tracker.observerRef.clear();
                                    tracker.listener = null;
                                    ViewVisibleTracker.VisibilityCheckTask task = tracker.checkTask;
                                    if (task != null) {
                                        Map hidden = task.hiddenViews;
                                        if (hidden != null) {
                                            hidden.clear();
                                        }
                                        Handler trackerHandler = tracker.handler;
                                        if (trackerHandler != null) {
                                            // Removes a check task that is still posted, so no
                                            // check task stays queued after teardown.
                                            trackerHandler.removeCallbacks(tracker.checkTask);
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger2.logInfoException(e);
                                }
                            }
                        }
                    }
                    return;
                }
            }

        }
    }

    /**
     * Gives run access to the BannerAdLoader whose readiness, impressedIds, context, adData,
     * listener and visibleTracker drive the impression path.
     */
    public interface VisibilityListener<A> {
        BannerAdLoader getOwner();
    }
}
