// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory, written from this app's caller ActivityFullScreenVideo: carries the user agent.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory {
    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }
}
