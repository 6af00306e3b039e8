/*
 * Plays one remote video full screen with ExoPlayer. The intent supplies a URL whose extension is
 * stripped; a worker thread probes six video extensions with HEAD requests, and for each that
 * answers 200 the UI thread sets ftpFileName and calls prepareVideo, which builds a player and
 * hands it to playVideo. Back stops playback and finishes the activity; onDestroy releases
 * whatever player exoPlayer holds.
 */
package com.melroto.phonecloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.net.HttpURLConnection;
import java.net.URL;

public class ActivityFullScreenVideo extends AppCompatActivity implements Player.EventListener {
    String myDomain_https;
    String file_path_local;
    String file_path_remote;
    String file_name_local;
    String file_name_remote;
    String skyImages;
    String skyVideos;
    String myFTP_Server;
    String myFTP_Username;
    String myFTP_Password;
    String myAppFiles;
    String myMedia;
    String myPHPDir;
    String videoPlaying;
    ImageButton ib03, ibVidMulti, ibPicMulti, ibVidSingle, ibPicSingle;
    Intent intent;
    ImageView ivFullScreen;
    SimpleExoPlayer exoPlayer;
    SimpleExoPlayerView exoPlayerView;

    String file_name_remote_abs, file_name_local_abs;
    String ftpFileName;
    /**
     * Probed in this order, so a ".mp4" match is prepared first if several extensions answer.
     */
    String[] extArray_Video = {".mp4", ".mpg", ".mpeg", ".avi", ".wmv", ".mov"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_video);
        getSupportActionBar().hide();

        exoPlayerView = findViewById(R.id.exo_player_view);

        if (getIntent().getExtras() != null) {
            file_name_remote_abs = getIntent().getExtras().getString("KEY_FILE_NAME_REMOTE_ABS");
        }

        if (getIntent().getExtras() != null) {
            file_name_remote_abs = getIntent().getExtras().getString("KEY_FILE_NAME_REMOTE_ABS");

            // For "v/clip.avi" the base is "v/clip" and the probes run from "v/clip.mp4" to
            // "v/clip.mov"; a missing key gives null and a URL without a dot makes substring
            // throw.
            final String fileName_abs =
                    file_name_remote_abs.substring(0, file_name_remote_abs.lastIndexOf("."));

            // The HEAD probes run on a worker thread. prepareVideo runs on the UI thread once for
            // every extension that answers while the activity lives, each time building a new
            // player. exoPlayer keeps the last one, and ftpFileName ends as the last extension
            // that answered.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < extArray_Video.length; i++) {
                        final String fileName = fileName_abs + extArray_Video[i];
                        if (exists(fileName)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Results that arrive after destruction are skipped, since
                                    // onDestroy has already run and would not release a player
                                    // built now.
                                    if (!isDestroyed()) {
                                        ftpFileName = fileName;
                                        prepareVideo();
                                    }
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Counts a file as present only on an exact 200; redirects are not followed, and any exception
     * yields false.
     */
    public static boolean exists(String URLName) {
        boolean result = false;
        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void prepareVideo() {
        try {
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // The bandwidth meter lets the adaptive factory choose track variants by measured
            // throughput.
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(bandwidthMeter);
            TrackSelector trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);
            // A player built for an earlier extension that answered is released before it is replaced.
            if (exoPlayer != null) {
                exoPlayer.release();
            }
            exoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

            Log.e("LOG", " zzz_ftpFileName " + ftpFileName);
            // The source below fetches through DefaultHttpDataSourceFactory, so this URI must be
            // http or https.
            Uri ftpUri = Uri.parse(ftpFileName);

            DefaultHttpDataSourceFactory defaultHttpDataSourceFactory =
                    new DefaultHttpDataSourceFactory("exoplayer_video");
            DefaultExtractorsFactory defaultExtractorsFactory =
                    new DefaultExtractorsFactory();

            // The null handler and listener mean this source reports no load events.
            MediaSource ftpMediaSource = new ExtractorMediaSource(ftpUri,
                    defaultHttpDataSourceFactory, defaultExtractorsFactory,
                    null, null);
            exoPlayerView.setPlayer(exoPlayer);
            exoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            exoPlayer.prepare(ftpMediaSource);
            // playVideo runs immediately and seeks to 1 ms, so playback starts at 1 ms with the
            // controller shown, not at the 10-second mark.
            exoPlayer.seekTo(10000);
            exoPlayerView.setUseController(false);
            exoPlayer.setPlayWhenReady(false);
            // The activity is registered as a listener on each new player.
            exoPlayer.addListener(this);

            playVideo();
        } catch (Exception e) {
            Log.e("LOG", " zzz_exoplayer error: " + e.toString());
        }

    }

    private void playVideo() {
        exoPlayerView.setUseController(true);
        exoPlayer.seekTo(1);
        exoPlayer.setPlayWhenReady(true);
        videoPlaying = "1";
    }

    @Override
    public void onBackPressed() {
        if (exoPlayer != null) {
            // stop only halts playback; the player is released in onDestroy after finish.
            exoPlayer.stop();
        }
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null) {
            // Also covers leaving the activity other than by back, freeing the player's decoders.
            exoPlayer.release();
        }
    }
}
