/*
 * Static helpers for the ad library, grouped around four jobs. A VAST request loads the ad's VAST
 * XML and, in the load callback, parses it and reports success or an NMAdError code through the
 * ResponseCallback. Viewability helpers gather the on-screen rectangles of views drawn above a
 * given view and measure the union area they cover. Link helpers open an ad's click target as a
 * deep link, a store page or a browser page, reporting outcome through DeepLinkCallback. The rest
 * read device state (advertising ID, screen on, root) and store typed values in SharedPreferences.
 */
package com.welvatia;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.nm.api.NMAdError;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class PrefsUtil {

    /**
     * A null response ends at once with a no-fill result; otherwise parsing happens only after the
     * XML load invokes its callback, and any exception thrown while starting the load becomes a
     * VAST error.
     */
    public static void requestVast(Context context, AdResponse offerItem, String adId, ResponseCallback responseCallback) {
        try {
            if (offerItem == null) {
                responseCallback.onResult(false, null, "error:No fill, null response!", NMAdError.ERR_NO_FILL);
                return;
            }
            VastXml vastXml = new VastXml();
            vastXml.load(offerItem.vastXml, () -> parseVastAsync(vastXml, responseCallback, context, offerItem, adId));
        } catch (Exception e) {
            responseCallback.onResult(false, null, e.getMessage(), NMAdError.ERR_VAST_ERROR);
        }
    }

    /**
     * Reads the advertising ID by binding straight to the Google Play services identifier service
     * and making one raw binder call, with no client library.
     */
    public static String getAdvertisingId(Context context) throws PackageManager.NameNotFoundException, RemoteException, InterruptedException {
        String advertisingId;
        // The binder wait below blocks, so on the main thread an empty string is returned instead.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Logger2.logInfo("AdvertisingIdClient", "Cannot call in the main thread, You must call in the other thread", null);
            return "";
        }
        // Throws NameNotFoundException when the Play Store package is absent, ending the call
        // before any bind.
        context.getPackageManager().getPackageInfo("com.android.vending", 0);
        BinderConnection binderConnection = new BinderConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        // A failed bind yields an empty string rather than an exception.
        if (context.bindService(intent, binderConnection, Context.BIND_AUTO_CREATE)) {
            try {
                if (binderConnection.connected) {
                    throw new IllegalStateException();
                }
                binderConnection.connected = true;
                IBinder binder = binderConnection.binderQueue.take();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Interface token, then the first transaction code; readException rethrows a
                    // remote failure before the ID string is read.
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                    binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    advertisingId = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            } finally {
                // Unbinding in finally releases the service even when the transaction or read
                // throws.
                context.unbindService(binderConnection);
            }
        } else {
            advertisingId = "";
        }
        return advertisingId;
    }

    /**
     * Null context or any failure counts as interactive, so an uncertain screen state never blocks
     * visibility.
     */
    public static boolean isScreenInteractive(Context context) {
        if (context == null) {
            Logger2.logInfo("ViewVisibleUtil", "Invalid context in screen interactive check, assuming interactive.", null);
            return true;
        }
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isInteractive exists only from API 20; older devices fall back to isScreenOn.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
        } catch (Throwable th) {
            Logger2.logInfo("ViewVisibleUtil", "Exception in screen interactive check, assuming interactive." + th.getMessage(), null);
            return true;
        }
    }

    /**
     * Recursively collects global visible rectangles of what actually paints: hidden views and
     * views with zero alpha give nothing.
     */
    public static Vector<Rect> getVisibleRects(View view) {
        Vector<Rect> vector = new Vector<>();
        if (view.isShown() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || view.getAlpha() > 0.0f)) {
            // A leaf, or a group with a non-transparent background, counts as one rectangle; a
            // group without such a background contributes only its children.
            if (!(view instanceof ViewGroup) || (view.getBackground() != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || view.getBackground().getAlpha() > 0))) {
                Rect rect = new Rect();
                if (view.getGlobalVisibleRect(rect)) {
                    vector.add(rect);
                }
            } else {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    vector.addAll(getVisibleRects(viewGroup.getChildAt(i)));
                }
            }
        }
        return vector;
    }

    /**
     * Looks for an "su" file in five system directories, then, if none is found, runs "which su"
     * and counts any output line as rooted.
     */
    public static boolean isDeviceRooted() {
        boolean rooted = false;
        String[] paths = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        int i = 0;
        while (true) {
            if (i >= paths.length) {
                rooted = false;
                break;
            }
            try {
                if (new File(paths[i] + "su").exists()) {
                    rooted = true;
                    break;
                }
                i++;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        // An exception while probing a path also lands here with rooted still false, so the which
        // check still runs.
        if (!rooted) {
            String[] command = {"/system/xbin/which", "su"};
            ArrayList<String> lines = new ArrayList<>();
            Process process;
            try {
                process = Runtime.getRuntime().exec(command);
            } catch (Exception e) {
                return false;
            }
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    lines.add(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                process.destroy();
            }
            // Failure to start the process returns false earlier; a read error keeps whatever
            // lines were read.
            rooted = !lines.isEmpty();
        }
        return rooted;
    }

    /**
     * Three failure codes tell the paths apart: -1 no parsed document, -2 parser reported an error
     * (its own code is passed), -3 parser threw.
     */
    public static void parseVastAsync(VastXml vastXml, ResponseCallback responseCallback, Context context, AdResponse offerItem, String adId) {
        if (vastXml.document == null) {
            responseCallback.onResult(false, null, "Parse Vast xml error -1", NMAdError.ERR_VAST_ERROR);
            return;
        }
        VastParser parser = new VastParser(context);
        try {
            parser.parse(vastXml, offerItem, adId);
            if (parser.error != null) {
                responseCallback.onResult(false, null, "Parse Vast xml error -2", parser.errorCode);
            } else {
                // Success passes the parser's result with an empty message and code -1.
                responseCallback.onResult(true, parser.result, "", -1);
            }
        } catch (Exception unused) {
            responseCallback.onResult(false, null, "Parse Vast xml error -3", NMAdError.ERR_VAST_ERROR);
        }
    }

    /**
     * Writes to the fixed "pref_nm_lib_data" file; the value's runtime type picks the putter, and
     * any other type is stored via toString.
     */
    public static void putPreference(Context context, String str, Object obj) {
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences("pref_nm_lib_data", Context.MODE_PRIVATE).edit();
            if (obj instanceof String) {
                edit.putString(str, (String) obj);
            } else if (obj instanceof Integer) {
                edit.putInt(str, (Integer) obj);
            } else if (obj instanceof Boolean) {
                edit.putBoolean(str, (Boolean) obj);
            } else if (obj instanceof Float) {
                edit.putFloat(str, (Float) obj);
            } else if (obj instanceof Long) {
                edit.putLong(str, (Long) obj);
            } else {
                // A null value fails here with NullPointerException, which the outer catch logs,
                // so nothing is written.
                edit.putString(str, obj.toString());
            }

            // When ApplyMethodHolder supplies a method it is invoked on the editor; when it is
            // null or the reflective call fails, plain apply is used.
            Method method = ApplyMethodHolder.applyMethod;
            try {
                if (method != null) {
                    method.invoke(edit);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException illegalArgumentException) {
                Logger2.logErrorException(illegalArgumentException);
            }
            edit.apply();
        } catch (Exception e2) {
            Logger2.logErrorException(e2);
        }
    }

    /**
     * Union area of possibly overlapping rectangles by coordinate compression: all edges are
     * sorted, each rectangle marks the grid cells between its edges, and each marked cell adds its
     * width times height. Example: (0,0,10,10) and (5,5,15,15) give xs and ys of 0,5,10,15; seven
     * 5-by-5 cells get marked, total 175, which is 100 plus 100 minus the 25 overlap.
     */
    public static int computeCoveredArea(Vector<Rect> rects) {
        int count = rects.size();
        int edgeCount = count * 2;
        int[] xs = new int[edgeCount];
        int[] ys = new int[edgeCount];
        boolean[][] covered = new boolean[edgeCount][edgeCount];
        int xIndex = 0;
        int yIndex = 0;
        for (int i = 0; i < count; i++) {
            Rect rect = rects.elementAt(i);
            xs[xIndex++] = rect.left;
            xs[xIndex++] = rect.right;
            // Bottom and top enter in either order because ys is sorted next.
            ys[yIndex++] = rect.bottom;
            ys[yIndex++] = rect.top;
        }
        Arrays.sort(xs);
        Arrays.sort(ys);
        for (int i = 0; i < count; i++) {
            Rect rect = rects.elementAt(i);
            int left = PrefsUtil.binarySearchIndex(xs, rect.left);
            int right = PrefsUtil.binarySearchIndex(xs, rect.right);
            int top = PrefsUtil.binarySearchIndex(ys, rect.top);
            int bottom = PrefsUtil.binarySearchIndex(ys, rect.bottom);
            // Cell x spans xs[x-1] to xs[x], so marking starts at left+1; index 0 is never marked,
            // which keeps the sum below from ever reading xs[-1] or ys[-1].
            for (int x = left + 1; x <= right; x++) {
                for (int y = top + 1; y <= bottom; y++) {
                    covered[x][y] = true;
                }
            }
        }
        int area = 0;
        for (int x = 0; x < edgeCount; x++) {
            for (int y = 0; y < edgeCount; y++) {
                // The conditional skips the width and height lookups for unmarked cells, including
                // all of row and column 0.
                area += covered[x][y] ? (xs[x] - xs[x - 1]) * (ys[y] - ys[y - 1]) : 0;
            }
        }
        return area;
    }

    /**
     * Binary search over a sorted array with a half-open range; returns an index holding the value
     * or -1. When the value appears more than once, whichever copy the search lands on is
     * returned.
     */
    public static int binarySearchIndex(int[] values, int value) {
        int high = values.length;
        int low = 0;
        while (low < high) {
            int mid = ((high - low) / 2) + low;
            if (values[mid] == value) {
                return mid;
            }
            if (values[mid] > value) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return -1;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; null or a non-wrapper non-activity
     * context gives null.
     */
    public static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /**
     * The default's type selects the getter and is returned on a missing key; an unsupported
     * default type or any exception gives null. putPreference writes to "pref_nm_lib_data", so
     * reading those values back needs that file name.
     */
    public static Object getPreference(Context context, String str, Object obj, String str2) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(str2, Context.MODE_PRIVATE);
            if (obj instanceof String) {
                return sharedPreferences.getString(str, (String) obj);
            }
            if (obj instanceof Integer) {
                return sharedPreferences.getInt(str, (Integer) obj);
            }
            if (obj instanceof Boolean) {
                return sharedPreferences.getBoolean(str, (Boolean) obj);
            }
            if (obj instanceof Float) {
                return sharedPreferences.getFloat(str, (Float) obj);
            }
            if (obj instanceof Long) {
                return sharedPreferences.getLong(str, (Long) obj);
            }
            return null;
        } catch (Exception e) {
            Logger2.logErrorException(e);
            return null;
        }
    }

    /**
     * Opens the link through resolveLinkType and reports (true, link type) only when the open
     * succeeded, otherwise (false, 0); exceptions are only logged.
     */
    public static void resolveMarketLink(Context context, String str, String str2, DeepLinkCallback deepLinkCallback) {
        try {
            int[] linkType = resolveLinkType(context, str);
            if (linkType[1] != 1) {
                if (deepLinkCallback != null) {
                    deepLinkCallback.onOpenResult(false, 0);
                }
            } else if (deepLinkCallback != null) {
                deepLinkCallback.onOpenResult(true, linkType[0]);
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
    }

    /**
     * Tries the deep link first; success reports "ok" and stops, while failure reports the error
     * and falls through to the market link. An empty deep link goes straight to the market link.
     */
    public static void openDeeplinkOrMarket(Context context, String deepUrl, String marketUrl, String str, DeepLinkCallback deepLinkCallback) {
        if (context == null) {
            return;
        }
        String errorMsg;
        if (!TextUtils.isEmpty(deepUrl)) {
            errorMsg = openDeeplink(context, deepUrl);
            if (TextUtils.isEmpty(errorMsg)) {
                deepLinkCallback.onDeepLinkResult(true, "ok");
                return;
            }
            deepLinkCallback.onDeepLinkResult(false, errorMsg);
        }
        resolveMarketLink(context, marketUrl, str, deepLinkCallback);
    }

    /**
     * Builds a NEW_TASK ACTION_VIEW intent for the URL with a store package chosen by marketType
     * (1, 2, 3 or other); returns true when the start call does not throw.
     */
    public static boolean openMarketApp(Context context, String url, int marketType) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String manufacturer;
            switch (marketType) {
                case 1:
                    intent.setPackage("com.huawei.appmarket");
                    break;
                case 2:
                    // The package is set only when the sensor service is present.
                    if (hasSensorService(context)) {
                        intent.setPackage("com.sec.android.app.samsungapps");
                    }
                    break;
                case 3:
                    intent.setPackage("com.android.vending");
                    break;
                default:
                    if (!hasSensorService(context)) {
                        manufacturer = Build.MANUFACTURER;
                        if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                            if (hasSensorService(context)) {
                                intent.setPackage("com.xiaomi.market");
                            }
                        } else if ("huawei".equalsIgnoreCase(manufacturer)) {
                            // no store package for Huawei devices
                        } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                            if (hasSensorService(context)) {
                                intent.setPackage("com.oppo.market");
                            }
                        } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                            if (hasSensorService(context)) {
                                intent.setPackage("com.bbk.appstore");
                            }
                        }
                    }
                    intent.setPackage("com.android.vending");
            }
            intent.setData(Uri.parse(url));
            startActivitySafely(context, intent);
            // Returns false when startActivity throws, because the PrefsUtil startActivitySafely
            // used here does not catch ActivityNotFoundException.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @param str 链接
     * @return D[0]:1=跳转market 2=执行deepLing 3=在浏览器打开
     * D[1]:0=跳转失败，1跳转成功
     */
    public static int[] resolveLinkType(Context context, String str) {
        // Empty input returns {0, 0}.
        int[] result = {0, 0};
        boolean isOpenSuccess = false;
        if (TextUtils.isEmpty(str)) {
            result[1] = 0;
            return result;
        }
        String downLowUrl = str.toLowerCase();
        // 判断是否使用HMS应用市场打开
        if (downLowUrl.contains("appmarket://details?")
                || downLowUrl.contains("market://com.huawei.appmarket.applink?")
                || downLowUrl.contains("hiapplink://com.huawei.appmarket?")) {
            isOpenSuccess = PrefsUtil.openMarketApp(context, str, 1);
            result[0] = 1;
            result[1] = isOpenSuccess ? 1 : 0;
        } else if (downLowUrl.startsWith("http://www.samsungapps.com/appquery/appdetail.as?") ||
                downLowUrl.startsWith("http://apps.samsung.com/appquery/appdetail.as?")) {
            isOpenSuccess = PrefsUtil.openMarketApp(context, str, 2);
            result[0] = 1;
            result[1] = isOpenSuccess ? 1 : 0;
        } else if (downLowUrl.startsWith("https://play.google.com/store/apps/details?") ||
                downLowUrl.startsWith("http://play.google.com/store/apps/details?")) {
            isOpenSuccess = PrefsUtil.openMarketApp(context, str, 3);
            result[0] = 1;
            result[1] = isOpenSuccess ? 1 : 0;
        } else if (downLowUrl.contains("market://details?")) {
            isOpenSuccess = PrefsUtil.openMarketApp(context, str, 0);
            result[0] = 1;
            result[1] = isOpenSuccess ? 1 : 0;
        } else if (downLowUrl.startsWith("https://") ||
                downLowUrl.startsWith("http://")) {
            // isOpenSuccess is forced true so the fallback below does not open the same URL a
            // second time.
            isOpenSuccess = true;
            result[0] = 3;
            result[1] = PrefsUtil.openUrlInBrowser(context, str) ? 1 : 0;
        } else {
            // openDeeplink signals success with null; on failure the string is retried as a
            // browser URL, replacing type 2 with 3.
            isOpenSuccess = PrefsUtil.openDeeplink(context, str) == null;
            result[0] = 2;
            result[1] = isOpenSuccess ? 1 : 0;
            if (!isOpenSuccess) {
                result[0] = 3;
                result[1] = PrefsUtil.openUrlInBrowser(context, str) ? 1 : 0;
            }
        }
        if (!isOpenSuccess && (downLowUrl.startsWith("https://") ||
                downLowUrl.startsWith("http://"))) {
            result[0] = 3;
            result[1] = PrefsUtil.openUrlInBrowser(context, str) ? 1 : 0;
        }
        return result;
    }

    /**
     * Returns null on success or an error message; callers test for null or emptiness.
     */
    public static String openDeeplink(Context context, String deepUrl) {
        if (TextUtils.isEmpty(deepUrl)) {
            return "deeplink is empty";
        }
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            if (packageManager == null) {
                return "package is empty";
            }
            // parseUri accepts intent: URIs as well as plain ones.
            Intent intent = Intent.parseUri(deepUrl, 0);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing component and selector and adding BROWSABLE keep the parsed intent from
            // naming a target directly, leaving resolution to activities that accept browsable
            // links.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivitySafely(context, intent);
            return null;
        } catch (Exception e) {
            Logger2.logErrorMessage("deeplink is failure");
            return e.getMessage();
        }
    }

    /**
     * Gathers rectangles of views that draw after this one: later siblings at each ancestor level,
     * walking up until a parent is not a ViewGroup. Its result is what computeCoveredArea
     * measures.
     */
    public static Vector<Rect> getSiblingRects(View view) {
        Vector<Rect> vector = new Vector<>();
        if (!(view.getParent() instanceof ViewGroup)) {
            return vector;
        }
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        // Children after this view's index draw above it, so only those can cover it.
        for (int indexOfChild = viewGroup.indexOfChild(view) + 1; indexOfChild < viewGroup.getChildCount(); indexOfChild++) {
            vector.addAll(getVisibleRects(viewGroup.getChildAt(indexOfChild)));
        }
        vector.addAll(getSiblingRects(viewGroup));
        return vector;
    }

    /**
     * Any exception counts as no sensor service.
     */
    public static boolean hasSensorService(Context context) {
        try {
            return context.getSystemService(Context.SENSOR_SERVICE) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false and logs when startActivity throws, for example with no activity to handle the
     * URL.
     */
    public static boolean openUrlInBrowser(Context context, String str) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(str));
            startActivitySafely(context, intent);
            return true;
        } catch (Exception e) {
            Logger2.logErrorException(e);
            return false;
        }
    }

    /**
     * Only an Activity that is neither finishing nor destroyed counts; any other context,
     * including null, is false.
     */
    public static boolean isActivityAlive(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null intents are ignored; ActivityNotFoundException is not caught here and reaches the
     * caller's catch block.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
