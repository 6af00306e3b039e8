// Stand-in for ExoPlayer 2's BandwidthMeter, written from this app's caller ActivityFullScreenVideo.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
