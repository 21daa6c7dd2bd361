/*
 * Keeps one shared holder of a Context, created lazily under a class lock.
 */
package com.welvatia;

import android.content.Context;

public class ContextSingleton {

    public static volatile ContextSingleton instance;

    /**
     * Only the first caller's context is kept; later calls get the same holder, whatever context
     * they pass.
     */
    public static ContextSingleton getInstance(Context context) {
        if (instance == null) {
            synchronized (ContextSingleton.class) {
                if (instance == null) {
                    instance = new ContextSingleton(context);
                }
            }
        }
        return instance;
    }

    public final Context context;

    public ContextSingleton(Context context) {
        this.context = context;
    }
}
