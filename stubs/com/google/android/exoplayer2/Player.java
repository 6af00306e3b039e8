// Stand-in for ExoPlayer 2's Player, written from this app's caller ActivityFullScreenVideo (which implements Player.EventListener and overrides none of its events).
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_READY = 3;

    interface EventListener {
    }
}
