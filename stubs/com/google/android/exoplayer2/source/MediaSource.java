// Stand-in for ExoPlayer 2's MediaSource, written from this app's caller ActivityFullScreenVideo.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
