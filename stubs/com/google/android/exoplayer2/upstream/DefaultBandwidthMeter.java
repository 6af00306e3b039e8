// Stand-in for ExoPlayer 2's DefaultBandwidthMeter, written from this app's caller ActivityFullScreenVideo: carries nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
