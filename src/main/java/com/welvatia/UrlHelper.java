package com.welvatia;

import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * helper class, parse the real url from the deep link
 */
public class UrlHelper {

  /**
   * Matches one brace-delimited placeholder such as {id}.
   */
  public static final Pattern placeholderPattern = Pattern.compile("\\{[^\\}]+\\}");
  /**
   * Group 1 of each pattern holds the target: an http or market link after a location assignment
   * or after a meta refresh.
   */
  public static final Pattern locationPattern = Pattern.compile("location.+[^'\"]?(http[^'\"\\s]+)", Pattern.CASE_INSENSITIVE);
  public static final Pattern marketLocationPattern = Pattern.compile("location.+[^'\"]?(market[^'\"\\s]+)", Pattern.CASE_INSENSITIVE);
  public static final Pattern refreshPattern = Pattern.compile("http-equiv=['|\"]?refresh['|\"]?.+(http[^'\"\\s]+)", Pattern.CASE_INSENSITIVE);
  public static final Pattern marketRefreshPattern = Pattern.compile("http-equiv=['|\"]?refresh['|\"]?.+(market[^'\"\\s]+)", Pattern.CASE_INSENSITIVE);


  public static volatile UrlHelper instance;

  /**
   * Double-checked lazy creation; volatile makes the published instance visible to other threads.
   */
  public static UrlHelper getInstance() {
    if (instance == null) {
      synchronized (UrlHelper.class) {
        if (instance == null) {
          instance = new UrlHelper();
        }
      }
    }
    return instance;
  }

  /**
   * @param url the target url.
   * @return the builder instance after build.
   */
  public Uri.Builder buildUri(String url) {
    try {
      return Uri.parse(url).buildUpon();
    } catch (Exception e) {
      // rebuild the query parameters one by one and strip {placeholders}
      int index = url.indexOf("?");
      if (index > 0) {
        String query = url.substring(index + 1);
        String[] params = query.split("&");
        if (params.length != 0) {
          String newQuery = null;
          String encryptedParam;

          Uri.Builder builder = Uri.parse(url.substring(0, index)).buildUpon();

          for (String param : params) {
            index = param.indexOf("=");
            // index > 0 skips pairs that have no "=" or an empty name. If decoding fails, the raw
            // value is kept.
            if (index > 0) {
              encryptedParam = param.substring(index + 1);
              try {
                encryptedParam = URLDecoder.decode(encryptedParam, "UTF-8");
              } catch (Exception e0) {
                Logger2.logInfoException(e0);
              }
              builder.appendQueryParameter(param.substring(0, index), encryptedParam);
            }
          }

          newQuery = builder.toString();

          Matcher matcher = placeholderPattern.matcher(newQuery);
          newQuery = matcher.replaceAll("");

          return Uri.parse(newQuery).buildUpon();
        }
      }

      return Uri.parse(url).buildUpon();
    }
  }

  /**
   * resolve real url.
   *
   * @param responseCode   the http status code.
   * @param url            the requested url.
   * @param locationHeader the value of location field in response header, it may be incomplete address.
   * @param html           the body of a 200 response, searched for a script or meta redirect.
   * @return the real url.
   */
  public String resolveRedirect(int responseCode, String url, String locationHeader, String html) {
    String trueUrl = "";
    if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
      if (TextUtils.isEmpty(locationHeader)) {
        trueUrl = "";
      } else {
        trueUrl = locationHeader;
        if (!trueUrl.startsWith("http")) {
          try {
            URL preUrl = new URL(url);
            trueUrl = new URL(preUrl, trueUrl).toString();
          } catch (MalformedURLException throwable) {
            Logger2.logErrorMessage(throwable.getMessage());
          }
        }
      }
    } else if (responseCode == HttpURLConnection.HTTP_OK) {
      Matcher m = null;
      // Patterns are tried in order and the first non-empty capture wins. With no match, the
      // Location header is used.
      for (Pattern p : new Pattern[]{locationPattern, marketLocationPattern, refreshPattern, marketRefreshPattern}) {
        m = p.matcher(html);
        if (m.find()) {
          trueUrl = m.group(1);
        }
        if (!TextUtils.isEmpty(trueUrl)) {
          break;
        }
      }
      if (TextUtils.isEmpty(trueUrl)) {
        trueUrl = locationHeader;
      }
    } else {
      // just return the location
      trueUrl = locationHeader;
    }

    int index = trueUrl == null ? -1 : trueUrl.indexOf("market://");
    if (index > -1 && index < 3) {
      trueUrl = trueUrl.substring(trueUrl.indexOf("market://"));
    }

    return trueUrl;
  }
}
