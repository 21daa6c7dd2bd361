package com.welvatia;

import java.util.HashMap;
import java.util.Map;

/**
 * The listeners of the ads being shown, by ad id: the loader registers before it starts an
 * activity, and the activity looks its listener up and removes it when it closes.
 */
public class AdManager {

    public static volatile AdManager instance;

    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    public final Map<String, VideoAdListener> listeners = new HashMap<>();

    public synchronized void register(String adId, VideoAdListener listener) {
        listeners.put(adId, listener);
    }

    public synchronized VideoAdListener get(String adId) {
        return listeners.get(adId);
    }

    public synchronized void remove(String adId) {
        listeners.remove(adId);
    }
}
