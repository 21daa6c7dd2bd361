/*
 * Marker type with no methods; PlayerWrapper implements it around a video player.
 */
package com.welvatia;

public interface PlayerHolder {
}
