/*
 * Resolves SharedPreferences.Editor.apply by reflection once, when the class loads, for shared
 * use.
 */
package com.welvatia;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

public class ApplyMethodHolder {

    /**
     * Null when the lookup failed, so callers must check it before invoking.
     */
    public final static Method applyMethod;

    static {
        Method method = null;
        try {
            method = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            Logger2.logErrorException(e);
        }
        applyMethod = method;
    }

}
