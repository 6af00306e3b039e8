// Stand-in for ExoPlayer 2's DefaultExtractorsFactory, written from this app's caller ActivityFullScreenVideo: carries nothing.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
