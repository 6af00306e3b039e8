/*
 * Shows a swipeable full-screen gallery of image URLs passed in the launching intent, opening at
 * the given index. A toggle button waits 2 seconds, flips isQC and rebuilds the pager at its
 * current page. The adapter reads isQC as each page is created: off loads the URL with Picasso, on
 * strips the extension and probes six image extensions with HEAD requests on a worker thread,
 * loading every one that answers into the page with Glide. An arrow button slides a panel in and
 * out, with isUp tracking which slide comes next.
 */
package com.melroto.phonecloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.net.URL;

public class ActivityFullScreenImage extends AppCompatActivity {

    /**
     * position is the start index from the intent; position_new is the pager item read when a
     * delayed toggle fires, so the rebuilt adapter reopens on the same page.
     */
    int position, position_new;
    /**
     * Static, so the array belongs to the class rather than to one activity instance, and each
     * onCreate that finds extras overwrites it.
     */
    public static String[] stringArr_File;
    ViewPagerAdapter vp_adapter;
    ViewPager vp;
    ProgressBar progressBarCircle;
    ImageButton ibQC, ibArrow;
    Intent intent;
    LinearLayout ll_main;
    Boolean isUp = false;
    /**
     * Tried in this order in QC mode; each entry costs one blocking HEAD request per page.
     */
    String[] extArray_Image = {".jpg",
            ".jpeg",
            ".png",
            ".bmp",
            ".gif",
            ".tiff"};
    /**
     * Read only when a page is instantiated, so changing it affects later pages only; the toggle
     * rebuilds the adapter for that reason.
     */
    boolean isQC = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);
        getSupportActionBar().hide();

        progressBarCircle = findViewById(R.id.progressBarCircle);
        vp = findViewById(R.id.view_pager);
        ibQC = findViewById(R.id.ibQC);
        ibArrow = findViewById(R.id.ibArrow);
        ll_main = findViewById(R.id.ll_main);

        // Without extras no adapter is set, so the pager stays empty and stringArr_File keeps
        // whatever it held before.
        if (getIntent().getExtras() != null) {
            stringArr_File = getIntent().getExtras().getStringArray("KEY_ARR_LIST_STRING_FILE");
            position = getIntent().getExtras().getInt("KEY_POSITION");
            // With KEY_POSITION 3 and a ten-entry array, the pager opens on the fourth image.
            initiateVP(position);
        }

        ibQC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon changes at once, but isQC flips only when the delayed runnable runs, so
                // a second tap within 2 seconds still sees the old value and schedules the same
                // direction again.
                if (!isQC) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ibQC.setImageResource(R.drawable.qc_loading);
                        }
                    });

                    // A Handler built on the main thread posts back to it, so the delayed code may
                    // touch vp and rebuild the adapter.
                    final Handler handle = new Handler();
                    handle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Read when the delay ends, not at the tap, so a swipe made during the
                            // 2 seconds is kept.
                            position_new = vp.getCurrentItem();
                            isQC = true;
                            initiateVP(position_new);
                        }
                    }, 2000);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // qc_on is not set here; it appears only after a QC-mode Glide load
                            // succeeds, so qc_loading stays until then.
                            ibQC.setImageResource(R.drawable.qc_off);
                        }
                    });

                    final Handler handle = new Handler();
                    handle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            position_new = vp.getCurrentItem();
                            isQC = false;
                            initiateVP(position_new);
                        }
                    }, 2000);
                }
            }
        });

        // The panel starts hidden and isUp starts false, so the first tap runs slideUp.
        ll_main.setVisibility(View.GONE);
        ibArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isUp) {
                    slideDown(ll_main);
                    ibArrow.setImageResource(R.drawable.arrow_up_green);
                } else {
                    slideUp(ll_main);
                    ibArrow.setImageResource(R.drawable.arrow_down_green);
                }
                isUp = !isUp;
            }
        });
    }

    /**
     * A new adapter makes the pager create every page again under the current isQC; setCurrentItem
     * comes after setAdapter so the index is checked against the new count.
     */
    private void initiateVP(int position) {
        vp_adapter = new ViewPagerAdapter(ActivityFullScreenImage.this, stringArr_File);
        vp.setAdapter(vp_adapter);
        vp.setCurrentItem(position);
    }

    /**
     * An inner class, so its pages read the activity's isQC, extArray_Image, ibQC and
     * progressBarCircle directly.
     */
    class ViewPagerAdapter extends PagerAdapter {
        private Context context;
        View inflatedView;
        ImageView ivVP;
        LayoutInflater inflater;
        /**
         * Shadows the static array with the reference passed to the constructor.
         */
        private String[] stringArr_File;

        ViewPagerAdapter(Context context, String[] stringArr_File) {
            this.context = context;
            this.stringArr_File = stringArr_File;
        }

        @Override
        public int getCount() {
            return stringArr_File.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view as the page key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; it is attached to the container below.
            inflatedView = inflater.inflate(R.layout.activity_fullscreen_image_single, null);

            ivVP = inflatedView.findViewById(R.id.ivVP);
            // Kept for this page: the probes below finish after later pages have reassigned ivVP.
            final ImageView ivPage = ivVP;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isQC) {
                        Picasso.with(context).load(stringArr_File[position]).into(ivVP);
                    } else {
                        // For "a/b/pic.png" the base is "a/b/pic", and the loop probes
                        // "a/b/pic.jpg" through "a/b/pic.tiff"; a URL with no dot makes substring
                        // throw.
                        final String fileName_abs_temp =
                                stringArr_File[position].substring(0, stringArr_File[position].lastIndexOf("."));

                        // Each check is a blocking HEAD request, so there are up to six per page.
                        // They run on a worker thread, and each match is loaded on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < extArray_Image.length; i++) {
                                    final String fileName_abs = fileName_abs_temp + extArray_Image[i];
                                    // exists blocks until the server answers, which is why this
                                    // loop runs off the UI thread.
                                    if (exists(fileName_abs)) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                RequestOptions requestOptions = new RequestOptions();
                                                requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
                                                // thumbnail(0.05f) first shows a copy at 5% of full
                                                // size while the full image loads;
                                                // DiskCacheStrategy.ALL caches both the source and
                                                // the transformed result.
                                                Glide.with(getBaseContext()).load(fileName_abs).thumbnail(0.05f).apply(requestOptions).
                                                        listener(new RequestListener<Drawable>() {
                                                            @Override
                                                            public boolean onLoadFailed(
                                                                    GlideException e, Object
                                                                    model, Target<Drawable> target,
                                                                    boolean isFirstResource) {
                                                                Log.d("LOG", "zzz_onLoadFailed");
                                                                // Returning false leaves Glide to finish the failure
                                                                // on the target as usual.
                                                                return false;
                                                            }

                                                            @Override
                                                            public boolean onResourceReady(
                                                                    Drawable resource, Object model,
                                                                    Target<Drawable> target,
                                                                    DataSource dataSource, boolean isFirstResource) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Any successful QC-mode load, on any page, ends the
                                                                        // qc_loading icon.
                                                                        ibQC.setImageResource(R.drawable.qc_on);
                                                                    }
                                                                });

                                                                // Returning false lets Glide put the drawable into
                                                                // ivPage itself.
                                                                return false;
                                                            }
                                                        }).into(ivPage);
                                            }
                                        });
                                    }
                                }
                            }
                        }).start();
                    }
                }
            });

            container.addView(inflatedView);
            // The spinner hides as soon as a page is created, before its image has finished
            // loading.
            progressBarCircle.setVisibility(View.GONE);
            return inflatedView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * True only for an exact 200 response; any other status, or any exception such as a malformed
     * URL or an I/O failure, gives false. setFollowRedirects is static and applies to every
     * HttpURLConnection opened afterward in the process, so a 3xx reply counts as absent.
     */
    public static boolean exists(String URLName) {
        boolean result = false;
        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(URLName).openConnection();
            con.setRequestMethod("HEAD");
            // getResponseCode sends the request and blocks until the status line arrives.
            result = (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void slideUp(View view) {
        // Made visible first so the animation is drawn, since the panel starts as GONE.
        view.setVisibility(View.VISIBLE);
        // Offsets are absolute pixels: the view moves from 1500 px lower up to its place over 500 ms.
        // setFillAfter keeps it at the end position.
        TranslateAnimation animate = new TranslateAnimation(
                0, 0, 1500, 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Moves the panel 1500 px down over 500 ms and sets it INVISIBLE, which keeps its layout
     * space, unlike the GONE it starts with.
     */
    public void slideDown(View view) {
        TranslateAnimation animate = new TranslateAnimation(
                0, 0, 0, 1500);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        view.setVisibility(View.INVISIBLE);
    }
}
