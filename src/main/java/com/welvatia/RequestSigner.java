/*
 * Builds the parameter map for an ad request. buildHeader collects app, locale, device, network,
 * display, memory and install details into a JSON object, and buildSignedRequest nests that object
 * beside the ad type. It then encodes the JSON text with GzipXorCodec and signs it with an MD5 hex
 * digest. Each risky lookup has its own try block, so one failure leaves that field at a fallback
 * instead of stopping the request. An exception that reaches a method's outer catch returns
 * whatever was filled in before it.
 */
package com.welvatia;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builder for ad request parameters.
 */
public class RequestSigner {
    /**
     * Supplies adType, appId, channel, SDK version fields, placementId and the debug flag that
     * both builders read.
     */
    public final AdConfig config;
    public final Context context;

    public RequestSigner(Context context, AdConfig config, String oidMediaId, String oidExchangeId) {
        this.config = config;
        this.context = context;
    }

    /**
     * Builds and returns the request parameters.
     */
    public Map<String, Object> buildSignedRequest() {
        // Declared outside the try so the catch can fall through to the return; the map is created
        // first, so after a later failure the caller gets the entries added so far.
        HashMap paramData = null;

        try {
            paramData = new HashMap();
            JSONObject json = new JSONObject();
            json.put("phead", this.buildHeader());
            JSONObject vinfo = new JSONObject();

            // An adType failure is logged here alone, so "vinfos" is still added, possibly as an
            // empty object.
            try {
                vinfo.put("vtype", this.config.adType);
            } catch (Exception e) {
                Logger2.logErrorException(e);
            }

            json.put("vinfos", vinfo);

            // The "data" value is the encoded JSON; the signature below is taken over the plain
            // JSON text with the key string on both sides, and string concatenation calls
            // json.toString(), giving the same text that was encoded.
            String data = GzipXorCodec.xorGzipEncode(json.toString(), "YOUR_SECRET_KEY");
            String rawKey = "YOUR_SECRET_KEY" + json + "YOUR_SECRET_KEY";

            // Hashes the UTF-8 bytes of the wrapped JSON, and the loop below turns the 16 digest
            // bytes into a 32-character lowercase hex string.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(rawKey.getBytes(Charset.forName("UTF-8")));
            byte[] hashBytes = digest.digest();
            StringBuilder hashBuilder = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 255 maps the signed byte to 0..255, so byte -1 becomes 255 and
                // prints as "ff" instead of the "ffffffff" that Integer.toHexString would give for
                // a negative int.
                int value = b & 255;
                // A value below 16 has only one hex digit, so a zero is prepended: 10 becomes
                // "0a", and each byte always takes two characters.
                if (value < 16) {
                    hashBuilder.append("0");
                }

                hashBuilder.append(Integer.toHexString(value));
            }
            String hash = hashBuilder.toString();

            // The result has exactly three entries, "data", "pkey" and "sign", unless an exception
            // stopped the try first.
            paramData.put("data", data);
            paramData.put("pkey", "YOUR_PKEY");
            paramData.put("sign", hash);

        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
        return paramData;
    }

    /**
     * Builds and returns the req header data.
     */
    public final JSONObject buildHeader() {
        // Fields are put in order inside one outer try; an exception not caught by an inner block
        // stops filling at that point, and the partial header is returned.
        JSONObject header = new JSONObject();
        try {
            header.put("pv", 3);
            // Request time as a millisecond string, so each call produces a different header and
            // therefore a different signature.
            header.put("rqd", String.valueOf(System.currentTimeMillis()));
            header.put("pk", this.config.appId);
            header.put("ch", this.config.channel);
            header.put("ua", DeviceInfo.getUserAgent(this.context));
            header.put("gd", DeviceInfo.getGaid(this.context));

            String country = "";
            String nt = null;

            try {
                // The SIM country is tried first and upper-cased; a missing service or any
                // Throwable leaves country empty.
                TelephonyManager telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephony != null) {
                    country = telephony.getSimCountryIso().toUpperCase();
                }
            } catch (Throwable ex) {
                Logger2.logInfoException(ex);
            }

            // An empty SIM country falls back to the default locale's country, so a device without
            // a SIM on locale en_US sends "US".
            header.put("co", TextUtils.isEmpty(country) ? Locale.getDefault().getCountry().toUpperCase() : country);

            header.put("ln", Locale.getDefault().getLanguage());
            header.put("sn", android.os.Build.VERSION.RELEASE);
            header.put("sc", String.valueOf(android.os.Build.VERSION.SDK_INT));   // os version

            String appPkgName;
            // The package lookup runs while holding the PrefsUtil class lock, so it is serialised
            // with other code that synchronizes on that class.
            synchronized (PrefsUtil.class) {
                try {
                    appPkgName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).packageName;
                } catch (Exception e) {
                    Logger2.logErrorException(e);
                    // org.json removes a key whose put value is null, so after a failed lookup
                    // "pn" is absent from the header, not present with a null value.
                    appPkgName = null;
                }
            }
            header.put("pn", appPkgName);

            int versionCode;
            try {
                versionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                Logger2.logErrorException(e);
                // A failed lookup sends "0" for "cv".
                versionCode = 0;
            }
            header.put("cv", String.valueOf(versionCode));

            // Starts empty so a failed lookup sends ""; a lookup that succeeds with a null
            // versionName drops "cn", because a null put removes the key.
            String versionName = "";
            try {
                versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                Logger2.logErrorException(e);
            }
            header.put("cn", versionName);

            header.put("dn", this.config.sdkVersionCode);
            header.put("so", this.config.sdkVersion);

            // Every path through this block assigns nt, giving "unknown" when there is no manager,
            // no connected active network, an unlisted type or subtype, or an exception.
            try {
                ConnectivityManager connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivity != null) {
                    NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                    // Only an available network in the CONNECTED state is classified; a network
                    // that is still connecting counts as unknown.
                    if (networkInfo != null && networkInfo.isAvailable() && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        switch (networkInfo.getType()) {
                            case ConnectivityManager.TYPE_MOBILE:
                                // Mobile networks are labelled by radio subtype; for example
                                // NETWORK_TYPE_LTE gives "LTE", and HSDPA and HSUPA both give
                                // "HSUPA".
                                switch (networkInfo.getSubtype())
                                {
                                    case TelephonyManager.NETWORK_TYPE_GPRS:
                                        nt = "GPRS";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_EDGE:
                                        nt = "EDGE";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_CDMA:
                                        nt = "CDMA";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                        nt = "EVDO0";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                        nt = "EVDOA";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                                        nt = "1xRTT";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_UMTS:
                                        nt = "UMTS";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                                        nt = "HSUPA";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_HSPA:
                                        nt = "HSPA";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_IDEN:
                                        nt = "IDEN";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                        nt = "EVDOB";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_LTE:
                                        nt = "LTE";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                                        nt = "EHRPD";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                                        nt = "HSPAP";
                                        break;
                                    case TelephonyManager.NETWORK_TYPE_GSM:
                                        nt = "GSM";
                                        break;
                                    default:
                                        nt = "unknown";
                                }

                                break;
                            case ConnectivityManager.TYPE_WIFI:
                                nt = "WIFI";
                                break;
                            default:
                                nt = "unknown";
                                break;
                        }
                    } else {
                        nt = "unknown";
                    }
                } else {
                    nt = "unknown";
                }
            } catch (Exception e) {
                nt = "unknown";
                Logger2.logInfoException(e);
            }
            header.put("nt", nt);

            DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // Pixel dimensions from the current display metrics joined as width*height, for
            // example "1080*2340".
            header.put("ss",  String.format("%s*%s", width, height));

            // firstInstallTime is used only by the fallback in the "tc" catch block further down.
            long firstInstallTime = 0L;
            long totalMemory = 0L;
            try {
                // Reads the first line of /proc/meminfo, for example "MemTotal:  3841236 kB",
                // which splits on whitespace so that values[1] is "3841236" kilobytes. Only
                // IOException is caught here; a parse error or a null line reaches the outer catch
                // and ends the header.
                FileReader streamIn = new FileReader("/proc/meminfo");
                BufferedReader in= new BufferedReader(streamIn, 8192);
                String firstLine = in.readLine();
                String[] values = firstLine.split("\\s+");
                totalMemory = Integer.parseInt(values[1]);
                in.close();
            } catch (IOException e){

            }

            // Masks the size bits of screenLayout: large and xlarge give 1, small and normal give
            // 0.
            int largeScreen = (this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0;
            // Integer division turns kilobytes into whole megabytes, for example 3841236 / 1024 =
            // 3751; if the read failed, it sends "0".
            header.put("rm", String.valueOf(totalMemory/1024)); //ram memory
            header.put("st", largeScreen); // large screen

            PackageManager pm = this.context.getPackageManager();
            // days since first install, starting at 1
            int installDays;
            try
            {
                String target = this.context.getPackageName();
                PackageInfo packageInfo = pm.getPackageInfo(target, 0);
                // Elapsed milliseconds are truncated to whole days before the plus one, so 10
                // hours gives 0 + 1 = 1 and 36 hours gives 1 + 1 = 2.
                installDays = (int)((System.currentTimeMillis()-packageInfo.firstInstallTime)/1000/60/60/24) + 1;
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
                installDays = 1;
            }
            header.put("cs", installDays);

            header.put("pd", this.config.placementId);

            header.put("af", "android");   // android
            header.put("gs", 1);
            header.put("igi", 0);
            header.put("irt", PrefsUtil.isDeviceRooted() ? 1 : 0);
            try {
                // A positive stored service_id from the pref_nm_lib_data preferences is sent as
                // "tc". A zero or negative value, which is also the default when absent, is
                // replaced by the first install time, or by 0 if the package is not found. If
                // reading or casting the preference throws, the catch block sends the first
                // install time, still 0 on a failed lookup.
                long tid = (long) PrefsUtil.getPreference(this.context, "service_id", 0L, "pref_nm_lib_data");
                if (tid > 0L) {
                    header.put("tc", tid);
                } else {

                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = pm.getPackageInfo(this.context.getPackageName(), 0);
                        tid = packageInfo.firstInstallTime;
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                        tid = 0L;
                    }

                    header.put("tc", tid);
                }
            } catch (Exception e) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = pm.getPackageInfo(this.context.getPackageName(), 0);
                    firstInstallTime = packageInfo.firstInstallTime;
                } catch (PackageManager.NameNotFoundException e1) {
                    e1.printStackTrace();
                }

                header.put("tc", firstInstallTime);
                Logger2.logErrorException(e);
            }

            // From here the values are fixed constants, except "dev", which is 1 only when
            // config.debug is set.
            header.put("sr", 8);
            header.put("smr", 0);
            header.put("shp", 0);
            header.put("smb", 0);
            header.put("dev", this.config.debug ? 1 : 0);
            header.put("nr", 0);
        } catch (Exception ex) {
            Logger2.logErrorException(ex);
        }
        return header;
    }

}
