// Stand-in for ExoPlayer 2's AspectRatioFrameLayout, written from this app's caller ActivityFullScreenVideo: only its resize mode constant is used.
package com.google.android.exoplayer2.ui;

public final class AspectRatioFrameLayout {
    public static final int RESIZE_MODE_FIT = 0;

    private AspectRatioFrameLayout() {
    }
}
