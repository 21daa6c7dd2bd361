/*
 * Read-only accessors for an ad's size, text, label and count.
 */
package com.welvatia;

public interface AdMeta {

    int getSize();

    String getText();

    String getLabel();

    int getCount();
}
