// Stand-in for ExoPlayer 2's SimpleExoPlayer, written from this app's caller ActivityFullScreenVideo. A player renders, so this one only keeps its state:
// the prepared media source (getMediaSource(), e.g. ((ExtractorMediaSource) getMediaSource()).getUri()), the position,
// play-when-ready, its listeners and whether it was stopped (or released).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private MediaSource mediaSource;
    private long position;
    private boolean playWhenReady;
    private boolean stopped;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        stopped = false;
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
    }

    public long getCurrentPosition() {
        return position;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        stopped = true;
    }

    public int getPlaybackState() {
        return mediaSource == null || stopped ? STATE_IDLE : STATE_READY;
    }
}
