package com.welvatia;

/**
 * Told how an ad's deep link, and then its store or web link, opened.
 */
public interface DeepLinkCallback {

    void onDeepLinkResult(boolean isSucceed, String message);

    /**
     * type is PrefsUtil.resolveLinkType's: 1 store, 2 deep link, 3 browser.
     */
    void onOpenResult(boolean isSucceed, int type);
}
