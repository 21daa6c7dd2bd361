/*
 * Wraps an NMVideoPlayer so it can be passed around as a PlayerHolder.
 */
package com.welvatia;

import com.nm.ad.widget.video.NMVideoPlayer;

public class PlayerWrapper implements PlayerHolder {

    public final NMVideoPlayer player;

    public PlayerWrapper(NMVideoPlayer player) {
        this.player = player;
    }

}
