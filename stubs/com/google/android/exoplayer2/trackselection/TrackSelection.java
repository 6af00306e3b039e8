// Stand-in for ExoPlayer 2's TrackSelection, written from this app's caller ActivityFullScreenVideo.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
