// Stand-in for ExoPlayer 2's TrackSelector, written from this app's caller ActivityFullScreenVideo.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
