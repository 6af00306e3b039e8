/*
 * Shows the signed-in user's cloud folder of images or videos as a grid of thumbnails, and lets
 * the user add, view, select, restore, share and delete files. ftp_GET_Thumbnails lists the tab's
 * folder over FTP and keeps the names containing ".thumb", newest first. Each grid cell loads its
 * thumbnail over HTTPS, and getFileAttribute later probes candidate extensions with HEAD requests
 * to fill parallel arrays of names, extensions, dates and sizes, which the adapter and its popup
 * read by position. Uploads start from the picker result: each picked file gets a local thumbnail,
 * both are sent over FTP unless a file with the same name is already listed remotely, and then the
 * grid is reloaded. Nearly all state lives in activity fields shared by the UI thread, AsyncTasks
 * and raw threads: spinnerItem picks the folder and layouts, btnActionFrom picks the download or
 * delete mode, and fileName_abs carries the current file between handlers, so each handler sets
 * these before calling the shared methods.
 */
package com.melroto.phonecloud;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.erikagtierrez.multiple_media_picker.Gallery;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.wang.avi.AVLoadingIndicatorView;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPFile;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Single activity that owns all views, FTP clients and selection lists; its inner tasks, listeners
 * and adapter read and write these fields directly instead of receiving values as arguments, so
 * the order in which handlers set fields matters.
 */
public class CloudSky extends AppCompatActivity {

    // Other
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Launcher label, read once in onCreate and used in the share subject and in the toast shown
     * when a file is ready to share.
     */
    String appName;
    /**
     * username and password come from preferences in onCreate and are empty strings when nothing
     * was saved; username is lowercased wherever it becomes part of a remote path.
     */
    String username, password, msg, copyrite, jsonResult, isLoggedIn;
    int getSizeRun, currentYear, checkIMEI_permission;
    Boolean isUp;

    Intent shareIntent;

    // Arrays
    public static String[] stringArr_File, stringArr_FileNoExt, stringArr_FileExt, stringArr_Date,stringArr_Size, stringArr_Files_Checked, stringArr_Pin;
    /**
     * Full-size extensions tried, in this order, against a thumbnail's base URL when the Images
     * tab is active; a thumbnail IMG_1.thumb is matched to IMG_1.jpg, IMG_1.jpeg and so on by HEAD
     * requests.
     */
    String[] extArray_Image = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".tiff"};
    /**
     * Video counterpart. extArray_Type is assigned only inside the loop of getFileAttribute, so it
     * stays null until at least one thumbnail has been processed, and multiSelection and the grid
     * click handlers read it.
     */
    String[] extArray_Video = {".mp4", ".mpg", ".mpeg", ".avi", ".wmv", ".mov"}, extArray_Type;

    // ImageButtons
    ImageButton ibSnap, ibImages, ibVideos, ibPicSingle, ibPicMulti, ibVidSingle, ibVidMulti;
    ImageButton ibArrow, ibDownload, ibMultiSelection, ibInfo, ibDelete, ibDocuments, ibAudio;

    // ImageViews
    ImageView ivSafehandle, tv_star_1, tv_star_2, tv_star_3, tv_star_4;

    // Strings
    String Camera_Images, Camera_Videos, WhatsApp_Images, WhatsApp_Videos, Cloud_Images, Cloud_Videos, strFileSize_ALL,strFileSize_CHECKED;
    String WhatsAppBusiness_Images, WhatsAppBusiness_Videos;
    String str_Used, str_Package;
    String from_activity;
    String ftp_FilePath;
    String file_path_local;
    String file_name_local,file_name_local_no_ext, file_name_local_ext, file_name_local_abs;
    String file_path_remote;
    String file_name_remote_no_ext, file_name_remote_ext;
    String video_thumbnail_name_local, video_thumbnail_name_local_abs;
    String video_thumbnail_name_remote, video_thumbnail_name_remote_abs;
    String folder_name_remote;
    String str_Thumbnail_URL;
    String str_Title;
    String str_Desc;
    String str_Owner;
    String str_MemberWhoUploadedFile;
    String str_Member;
    String str_Premium;
    String str_Mode;
    String strClass;
    String fromActivity;

    String APPS_cloud_active_audio, APPS_cloud_active_documents, APPS_cloud_active_images, APPS_cloud_active_videos;
    String APPS_cloud_deleted_audio, APPS_cloud_deleted_documents, APPS_cloud_deleted_images, APPS_cloud_deleted_videos;
    String APPS_private_active_audio, APPS_private_active_documents, APPS_private_active_images, APPS_private_active_snap, APPS_private_active_videos;
    String APPS_private_deleted_audio, APPS_private_deleted_documents, APPS_private_deleted_images, APPS_private_deleted_snap, APPS_private_deleted_videos;
    String APPS_public_active_audio, APPS_public_active_documents, APPS_public_active_images, APPS_public_active_videos;
    String APPS_public_deleted_audio, APPS_public_deleted_documents, APPS_public_deleted_images, APPS_public_deleted_videos;

    // SharedPreferences
    SharedPreferences sharedPref;

    /**
     * Current tab, either "Images" or "Videos". It is also the last segment of every remote folder
     * path, so the literal must match the server folder name. It also chooses the cell layout, the
     * extension list, the picker mode and the restore directory.
     */
    String spinnerItem = "Images";

    // TextView
    TextView tvPercentage, tvFileName, tvCount,tvInvisibleDate;
    TextView tvLineImages, tvLineVideos, tvLineAudio, tvLineDocuments;

    // Spinners
    Spinner spinnerCamera, spinnerWhatsApp, spinnerWhatsAppBusiness;

    // Handler
    Handler handler = new Handler();

    // LinearLayout
    LinearLayout ll_C,ll_progress;
    LinearLayout ll_0, ll_1, ll_2, ll_3, ll_4, ll_5, ll_6, ll_7, ll_8, ll_9, ll_erase;
    LinearLayout ll_public, ll_RequestPermissionsBtn;

    // Directory
    File dirRoot;
    File dirRestore, dirRestore_cloud, dirRestore_private, dirRestore_public;
    File dirRestoredAudio_cloud, dirRestoredAudio_public, dirRestoredAudio_pvt;
    File dirRestoredDocument_cloud, dirRestoredDocument_public, dirRestoredDocument_pvt;
    File dirRestoredImage_cloud, dirRestoredImage_public, dirRestoredImage_pvt;
    File dirRestoredSnap_pvt;
    File dirRestoredVideo_cloud, dirRestoredVideo_public, dirRestoredVideo_pvt;

    // Buttons
    Button btnRequestPermissions;

    // Arraylist
    ArrayList<String> arrListStr_File = new ArrayList<>(), arrListStr_FileNoExt = new ArrayList<>(), arrListStr_FileExt = new ArrayList<>(),
            arrListStr_Date = new ArrayList<>(), arrListStr_Size = new ArrayList<>(), arrListStr_Checkbox = new ArrayList<>(),
            arrListStr_Files_Checked = new ArrayList<>(), arrListStr_Pin = new ArrayList<>();
    List<File> listFileArray_Directories = new ArrayList<File>();

    // Variables
    String str_intCloudImageThumbnail,str_intCloudVideoThumbnail,str_intWhatsAppImageThumbnail,str_intWhatsAppVideoThumbnail,
            str_intWhatsAppBusinessImageThumbnail,str_intWhatsAppBusinessVideoThumbnail;
    String str_extRestore_CloudImageRestore,str_extRestore_CloudVideoRestore,str_extRestore_PrivateImageRestore,str_extRestore_PrivateVideoRestore;
    String str_intShare,isPrivatePasswordAccess,isCloudPasswordAccess;

    // GridView
    GridView gv;

    // GridView CustomAdapter
    CustomAdapter_GridViewMainFile custom_adapter_gv;
    /**
     * Last Holder created by getView. Many handlers reuse it only as scratch to hold views found
     * with findViewById, and its popup reference is tried first when a popup has to be dismissed.
     */
    CustomAdapter_GridViewMainFile.Holder holder;

    // Dialogs
    Dialog dialog,dialogPercentage;

    // PopUp Window
    PopupWindow myPopupWindow_GLOBAL;

    // Buttons
    Button btnSignIn, btnSignUp,btnOK;

    String btnActionFrom,btnPermissionRequester;

    /**
     * URL of the file currently acted on. Grid clicks and popup actions set it, and
     * downloadFTP_Files, DownloadFileFromFTP and ftp_DeleteFiles read it later, so it must be set
     * before those calls.
     */
    String fileName_abs;

    // Integers
    int gvClickMode, intMultipleSelection, totalFilesChecked, i_filesCheckedCount, progressPercentage, ALL_fileCount, SELECTED_fileCount, max_files, backButtonCount;

    //ProgressBar
    ProgressBar progressBarCircle, progressBarPercentage;

    // Animations
    AnimationDrawable drawableFlash;

    // Intent
    Intent intent;

    // FileName Attributes
    String ftp_dir, fileName, fileName_Ext, fileName_NoExt, fileName_Date, fileName_Size;
    /**
     * Byte totals filled by getFileSizeForInfo: ALL is the sum of the cached size list, and
     * CHECKED is the sum of the HTTP lengths of the selected files.
     */
    double totalFilesSize, totalFilesSize_ALL, totalFilesSize_CHECKED;
    String totalFilesSize_Unit;

    // Layout
    LinearLayout ll_Images, ll_Videos, ll_cloud, ll_private;
    LinearLayout ll_underline_videosbusiness, ll_underline_images, ll_underline_videos;
    LinearLayout ll_slideView;

    // SharedPreferences
    SharedPreferences.Editor sharedPrefEditor;

    // NavigationView
    private NavigationView nv;
    private DrawerLayout dl;
    private ActionBarDrawerToggle t;

    // Extras
    String ftp_fileName, fileNameCameraImageData_abs,fileNameCameraVideoData_abs, fileNameExtension, fileNameThumbnail,fileNameCameraImageThumbnail_Int_abs;
    String fileNameCameraVideoThumbnail_Int_abs, fileName_NoExt_abs;

    String insertedPinStatic,insertedPin;

    int pinSize;

    // FFmpegMediaMetadataRetriever
    FFmpegMediaMetadataRetriever mmr;

    // File Directory
    File sdCard,dirTemp,dirShare;

    /**
     * Apache Commons Net client used for the folder listing in ftp_GET_Thumbnails; the uploads use
     * the ftp4j FTPClient type declared below.
     */
    org.apache.commons.net.ftp.FTPClient ftpClient_Thumb;

    // FTPClient
    FTPClient client,client_CameraImage,client_CameraVideo,client_WhatsAppImage,client_WhatsAppVideo,
            client_WhatsAppBusinessImage,client_WhatsAppBusinessVideo;

    TextView tvCopyrite,tvCameraProgress;

    /**
     * Upload progress in percent for each source, recomputed after every upload in a batch and
     * shown by the transfer listener when a file completes.
     */
    int progressCountPercentageInt_CameraImage,progressCountPercentageInt_CameraVideo,progressCountPercentageInt_WhatsAppImage,
            progressCountPercentageInt_WhatsAppVideo,progressCountPercentageInt_WhatsAppBusinessImage,progressCountPercentageInt_WhatsAppBusinessVideo;

    Boolean isRunning_ftp_UPLOAD_CameraImage = false,isRunning_ftp_UPLOAD_WhatsAppImage = false,isRunning_ftp_UPLOAD_WhatsAppBusinessImage = false,
            isRunning_ftp_UPLOAD_CameraVideo = false,isRunning_ftp_UPLOAD_WhatsAppVideo = false,isRunning_ftp_UPLOAD_WhatsAppBusinessVideo = false;

    /**
     * Request code for the media picker, checked in onActivityResult. It has the same value as
     * PERMISSION_REQUEST_CODE, but that code arrives through onRequestPermissionsResult, a
     * different callback, so the two do not collide.
     */
    static final int OPEN_MEDIA_PICKER = 1;  // The request code

    FloatingActionButton fab;

    /**
     * Paths returned by the picker while the Images tab is active. onActivityResult appends to it,
     * and ftp_UPLOAD_CameraImage skips names already listed on the server, so a path that stays in
     * the list after its upload is not sent again.
     */
    ArrayList<String> sdCameraImage = new ArrayList<>();
    ArrayList<String> sdWhatsAppImage = new ArrayList<>();
    ArrayList<String> sdWhatsAppBusinessImage = new ArrayList<>();
    /**
     * Rebuilt on every upload run: for each new file, its local thumbnail path followed by the
     * file's own path, so uploads go out as thumbnail-then-file pairs.
     */
    ArrayList<String> sdCameraImage_NotExistsOnFTP = new ArrayList<>();
    ArrayList<String> sdWhatsAppImage_NotExistsOnFTP = new ArrayList<>();
    ArrayList<String> sdWhatsAppBusinessImage_NotExistsOnFTP = new ArrayList<>();

    /**
     * Video counterparts of the image lists, filled from the picker and consumed by
     * ftp_UPLOAD_CameraVideo in the same thumbnail-then-file order.
     */
    ArrayList<String> sdCameraVideo = new ArrayList<>();
    ArrayList<String> sdWhatsAppVideo = new ArrayList<>();
    ArrayList<String> sdWhatsAppBusinessVideo = new ArrayList<>();
    ArrayList<String> sdCameraVideo_NotExistsOnFTP = new ArrayList<>();
    ArrayList<String> sdWhatsAppVideo_NotExistsOnFTP = new ArrayList<>();
    ArrayList<String> sdWhatsAppBusinessVideo_NotExistsOnFTP = new ArrayList<>();


    // --------------------------------BODY
    // ---------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Zero animation resources turn off the enter and exit transition, so restarting this
        // activity from its own menu shows no animation.
        overridePendingTransition(0, 0);
        setContentView(R.layout.cloudsky);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Allows network calls on the UI thread. exists(), getFileSizeForInfo and ftp_DeleteFiles
        // make HTTP or FTP requests straight from click handlers and would otherwise throw
        // NetworkOnMainThreadException.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // A VM policy built with nothing enabled detects nothing and replaces any VM policy set
        // earlier.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Runs after setContentView because it looks up the drawer, its navigation view and the
        // support action bar.
        setNavDrawer();

        appName = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();

        // SD Card
        sdCard = Environment.getExternalStorageDirectory();

        // Editor and reader point at the same private preferences file, so values written with
        // apply() are visible through sharedPref afterwards.
        sharedPrefEditor = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE).edit();
        sharedPref = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);
        username = sharedPref.getString("SharedPref_username", "");
        password = sharedPref.getString("SharedPref_password", "");
        isCloudPasswordAccess = sharedPref.getString("SharedPref_isCloudPasswordAccess", "");
        isPrivatePasswordAccess = sharedPref.getString("SharedPref_isPrivatePasswordAccess", "");

        fromActivity = "MainActivityCloud";

        // Restore targets: DownloadFileFromFTP writes restored files into the image or video
        // directory for the current tab, and str_intShare is the folder used for files fetched for
        // sharing.
        str_extRestore_CloudImageRestore = sharedPref.getString("SharedPref_str_extRestore_CloudImageRestore", "");
        str_extRestore_CloudVideoRestore = sharedPref.getString("SharedPref_str_extRestore_CloudVideoRestore", "");
        str_extRestore_PrivateImageRestore = sharedPref.getString("SharedPref_str_extRestore_PrivateImageRestore", "");
        str_extRestore_PrivateVideoRestore = sharedPref.getString("SharedPref_str_extRestore_PrivateVideoRestore", "");
        str_intShare = sharedPref.getString("SharedPref_str_intShare", "");

        // Local folders where upload thumbnails are written before being sent; the upload methods
        // here use the cloud image and cloud video folders.
        str_intCloudImageThumbnail = sharedPref.getString("SharedPref_str_intCloudImageThumbnail", "");
        str_intCloudVideoThumbnail = sharedPref.getString("SharedPref_str_intCloudVideoThumbnail", "");

        str_intWhatsAppImageThumbnail = sharedPref.getString("SharedPref_str_intWhatsAppImageThumbnail", "");
        str_intWhatsAppVideoThumbnail = sharedPref.getString("SharedPref_str_intWhatsAppVideoThumbnail", "");

        str_intWhatsAppBusinessImageThumbnail = sharedPref.getString("SharedPref_str_intWhatsAppBusinessImageThumbnail", "");
        str_intWhatsAppBusinessVideoThumbnail = sharedPref.getString("SharedPref_str_intWhatsAppBusinessVideoThumbnail", "");

        Log.d("LOG","str_intCloudImageThumbnail: "+str_intCloudImageThumbnail);

        // Usage and limit are reset on every create and saved back to preferences. The upload
        // paths parse both strings as numbers and stop sending once Used reaches Package, so both
        // must stay numeric.
        str_Used = "0";
        str_Package = "5368709120";
        sharedPrefEditor.putString("SharedPref_str_Used", str_Used).putString("SharedPref_str_Package", str_Package).apply();

        // Binds the views and immediately starts the first thumbnail listing for the default
        // Images tab, so the grid begins loading before the click listeners below are installed.
        setViewById();

        // Local lookup of the navigation view to reach its header for the greeting; it finds the
        // same view that setNavDrawer stored in the nv field.
        NavigationView nv = findViewById(R.id.nv);
        View headerView = nv.getHeaderView(0);
        TextView tvUsername =  headerView.findViewById(R.id.tvUsername);

        String text = "Welcome, " + username.toLowerCase();
        tvUsername.setText(text);

        // Highlight Images
        ll_underline_images.setBackgroundColor(Color.parseColor("#D81B60"));

        ImageView backgroundOne = (ImageView) findViewById(R.id.background_one);
        ImageView backgroundTwo = (ImageView) findViewById(R.id.background_two);

        backgroundOne.setAlpha(0.5f);
        backgroundTwo.setAlpha(0.5f);

        // Scrolls two half-transparent copies of the background side by side. At progress p and
        // view width w the first sits at p*w and the second at p*w - w, so the second fills the
        // gap the first leaves; with w = 1000 and p = 0.25 they sit at 250 and -750. One pass
        // takes 400000 ms and restarts at 0, which looks seamless because at p = 1 the second copy
        // stands where the first started.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(400000L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                final float width = backgroundOne.getWidth();
                final float translationX = width * progress;
                backgroundOne.setTranslationX(translationX);
                backgroundTwo.setTranslationX(translationX - width);
            }
        });
        animator.start();

        // Switching to Images moves the underline, clears the grid, leaves selection mode if it
        // was on, and then lists the remote folder again for the new tab.
        ll_Images.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ll_underline_images.setAlpha(1f);
                ll_underline_videos.setAlpha(0f);

                ll_underline_images.setBackgroundColor(Color.parseColor("#D81B60"));
                spinnerItem = "Images";

                // Emptying the adapter removes the old tab's cells at once, so they are not shown
                // while the new listing loads in the background.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gv.setAdapter(null);
                    }
                });

                // Leaving selection mode here follows the same steps as onBackPressed: both
                // selection lists are emptied and every attached cell loses its checkbox; cells
                // not attached are redrawn from gvClickMode by the adapter.
                if (gvClickMode == 1) {
                    fab.show();
                    gvClickMode = 0;
                    backButtonCount = 0;

                    // removeAll with the list itself as argument empties it in place, so other
                    // references to the same list object see it empty too.
                    arrListStr_Files_Checked.removeAll(arrListStr_Files_Checked);
                    arrListStr_Checkbox.removeAll(arrListStr_Checkbox);

                    ibMultiSelection.setImageResource(R.drawable.ic_check_box_fill_black_24dp);
                    intMultipleSelection = 0;

                    for (int i = 0; i < gv.getChildCount(); i++) {
                        View singleRowView = gv.getChildAt(i);

                        holder.ivCheckbox = (ImageView) singleRowView.findViewById(R.id.ivCheckbox);
                        holder.ivImage = (ImageView) singleRowView.findViewById(R.id.ivImage);

                        holder.ivCheckbox.setVisibility(View.INVISIBLE);
                        holder.ivCheckbox.setImageResource(R.drawable.ic_check_box_empty_black_24dp);
                        holder.ivImage.setAlpha(1f);
                    }
                }

                // FTP
                ftp_GET_Thumbnails task = new ftp_GET_Thumbnails(CloudSky.this);
                task.execute();
            }
        });

        // Same steps as the Images handler for the Videos tab; only the underline, spinnerItem and
        // therefore the remote folder and extension list differ.
        ll_Videos.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ll_underline_images.setAlpha(0f);
                ll_underline_videos.setAlpha(1f);

                ll_underline_videos.setBackgroundColor(Color.parseColor("#D81B60"));
                spinnerItem = "Videos";

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gv.setAdapter(null);
                    }
                });

                if (gvClickMode == 1) {
                    fab.show();
                    gvClickMode = 0;
                    backButtonCount = 0;

                    arrListStr_Files_Checked.removeAll(arrListStr_Files_Checked);
                    arrListStr_Checkbox.removeAll(arrListStr_Checkbox);

                    ibMultiSelection.setImageResource(R.drawable.ic_check_box_fill_black_24dp);
                    intMultipleSelection = 0;

                    for (int i = 0; i < gv.getChildCount(); i++) {
                        View singleRowView = gv.getChildAt(i);

                        holder.ivCheckbox = (ImageView) singleRowView.findViewById(R.id.ivCheckbox);
                        holder.ivImage = (ImageView) singleRowView.findViewById(R.id.ivImage);

                        holder.ivCheckbox.setVisibility(View.INVISIBLE);
                        holder.ivCheckbox.setImageResource(R.drawable.ic_check_box_empty_black_24dp);
                        holder.ivImage.setAlpha(1f);
                    }
                }

                // FTP
                ftp_GET_Thumbnails task = new ftp_GET_Thumbnails(CloudSky.this);
                task.execute();
            }
        });

        // Restores the current selection. Work starts only if something is checked. btnActionFrom
        // "main" makes the download task use the whole stringArr_Files_Checked array, and the
        // permission check either downloads right away or waits for onRequestPermissionsResult.
        ibDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btnActionFrom = "main";
                int checkedFileListSize = arrListStr_Files_Checked.size();
                if (checkedFileListSize != 0) {
                    btnPermissionRequester = "ibDownload";
                    isStoragePermissionGranted();
                } else {
                    // The hint depends on selection mode: with gvClickMode 0 nothing can be
                    // checked yet, so the user is told to long press first.
                    if (gvClickMode == 0) {
                        Toast.makeText(getApplicationContext(), "Long press a image to start selecting files", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please select at least one image to restore", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        ibMultiSelection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                multiSelection();
            }
        });

        ibInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The size of all files comes from the cached list, while each checked file's size
                // is fetched over HTTP on this thread, so the dialog appears only after those
                // requests finish.
                getFileSizeForInfo();
            }
        });

        // Bulk delete of the checked files after confirmation; btnActionFrom "main" sends
        // ftp_DeleteFiles down its multi-file branch.
        ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                btnActionFrom = "main";
                int checkedFileListSize = arrListStr_Files_Checked.size();

                if (checkedFileListSize != 0) {
                    // Create a dialog box to warn the user about deleting the file.
                    new AlertDialog.Builder(CloudSky.this)

                            .setTitle("Delete")
                            .setMessage("Are you sure you want to delete the selected files(" + arrListStr_Files_Checked.size() + ") from your Cloud Space?")

                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Delete File
                                    ftp_DeleteFiles();
                                }
                            })

                            .setNegativeButton(android.R.string.no, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    if (gvClickMode == 0) {
                        Toast.makeText(getApplicationContext(), "Long press an image to start selecting files", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please select at least one image to delete", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The add button opens the picker; the chosen paths come back through onActivityResult,
        // which starts the uploads.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }

            private void alertHideFilesOnDeviceNotification() {
                // Tell the user that uploaded files will be hidden from the device
                new androidx.appcompat.app.AlertDialog.Builder(CloudSky.this)

                        .setTitle("Notice")
                        .setMessage("Cloud Cloud acts like a Vault for your device and will hide these files from your device")

                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openFilePicker();
                            }
                        })

                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

            // The picker mode follows the current tab, 2 for Images and 3 for Videos, and at most
            // 30 items can be chosen; with any other spinnerItem value no mode extra is sent.
            private void openFilePicker() {

                Intent intent = new Intent(CloudSky.this, Gallery.class);
                intent.putExtra("title", "Select media");

                if (spinnerItem.equals("Images")) {
                    intent.putExtra("mode", 2);
                } else if (spinnerItem.equals("Videos")) {
                    intent.putExtra("mode", 3);
                }
                intent.putExtra("maxSelection", 30);

                startActivityForResult(intent, OPEN_MEDIA_PICKER);
            }
        });

    }

    /**
     * Looks up the views that later code uses, hides the upload progress row and starts the first
     * listing; it must run before any handler touches gv, fab, ibMultiSelection or ll_progress.
     */
    private void setViewById() {

        // GridView
        gv = (GridView) findViewById(R.id.gvFiles);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        // ImageButtons
        ibDownload = findViewById(R.id.ibDownload);
        ibMultiSelection = findViewById(R.id.ibMultiSelection);
        ibInfo = findViewById(R.id.ibInfo);
        ibDelete = findViewById(R.id.ibDelete);

        // ProgressBar
        progressBarCircle = (ProgressBar) findViewById(R.id.progressBarCircle);

        // --- Layouts ---
        ll_underline_images = (LinearLayout) findViewById(R.id.ll_underline_images);
        ll_underline_videos = (LinearLayout) findViewById(R.id.ll_underline_videos);
        ll_progress = (LinearLayout) findViewById(R.id.ll_progress);

        ll_Images = (LinearLayout) findViewById(R.id.ll_Images);
        ll_Videos = (LinearLayout) findViewById(R.id.ll_Videos);

        ll_progress.setVisibility(View.GONE);

        tvCameraProgress = findViewById(R.id.tvCameraProgress);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                gv.setAdapter(null);
            }
        });

        // ------------------------------------------------------------------ FTP

        ftp_GET_Thumbnails task = new ftp_GET_Thumbnails(CloudSky.this);
        task.execute();
    }

    /**
     * Runs on a worker through ftp_GET_FileAttributes and fills the per-file lists in the order of
     * stringArr_File. For a thumbnail URL .../IMG_1.thumb it strips the extension to .../IMG_1 and
     * HEAD-probes .../IMG_1.jpg, .../IMG_1.jpeg and so on. For each match it adds a date, a size,
     * the name without extension and the upper-cased extension, and it republishes the matching
     * static array after every add so the popup can read entries while the loop is still running.
     * A thumbnail whose full-size file is missing adds nothing.
     */
    private void getFileAttribute() {

        // New lists instead of cleared ones, so the static arrays from the previous run stay as
        // they were until the first add in this run replaces them.
        arrListStr_FileNoExt = new ArrayList<String>();
        arrListStr_FileExt = new ArrayList<String>();
        arrListStr_Date = new ArrayList<>();
        arrListStr_Size = new ArrayList<>();

        for (String strFilePath_ALL : stringArr_File) {

            // Reassigned on every iteration, but the value changes only with the tab.
            if (spinnerItem.equals("Images")) {

                extArray_Type = extArray_Image;

            } else if (spinnerItem.equals("Videos")) {

                extArray_Type = extArray_Video;

            }

            // Drops everything after the last dot, so .../IMG_1.thumb becomes .../IMG_1; every
            // listed name contains ".thumb", so a dot is always found.
            fileName_NoExt_abs = strFilePath_ALL.substring(0, strFilePath_ALL.lastIndexOf("."));

            for (int i = 0; i < extArray_Type.length; i++) {

                String fileUrl = fileName_NoExt_abs + extArray_Type[i];

                // Check if the full-size file exists on the server
                if (exists(fileUrl)) {

                    // -------------------------------------------------------- Date Start

                    try {
                        // The date comes from the Last-Modified header in milliseconds; when the
                        // header is missing, getLastModified returns 0, the start of the epoch.
                        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
                        long modificationTime = connection.getLastModified();
                        connection.disconnect();

                        // Converted in GMT and kept as the ISO year-month-day text that
                        // LocalDate.toString() produces.
                        fileName_Date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(modificationTime), ZoneId.of("GMT")).toLocalDate().toString();

                        arrListStr_Date.add(fileName_Date);

                        stringArr_Date = new String[arrListStr_Date.size()];
                        stringArr_Date = arrListStr_Date.toArray(stringArr_Date);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // -------------------------------------------------------- Date End

                    // -------------------------------------------------------- Size Start

                    try {

                        // Open a connection to that URL.
                        URLConnection ucon = new URL(fileUrl).openConnection();

                        // A second connection is opened for the size. getContentLength gives the
                        // byte count as an int, or -1 when no length is sent, and that number is
                        // what the list keeps. fileName_Size is only a scratch display value here.
                        ucon.connect();
                        int file_size = ucon.getContentLength();
                        fileName_Size = humanReadableByteCountBin(file_size);

                        arrListStr_Size.add("" + file_size);

                        stringArr_Size = new String[arrListStr_Size.size()];
                        stringArr_Size = arrListStr_Size.toArray(stringArr_Size);

                    } catch (IOException e) {
                        e.printStackTrace();
                        fileName_Size = "?";
                    }

                    // -------------------------------------------------------- Size End

                    fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);

                    // The bare file name without extension, such as IMG_1 from .../IMG_1.jpg, is
                    // what the popup title shows for this position.
                    fileName_NoExt = fileName.substring(0, fileName.lastIndexOf("."));
                    arrListStr_FileNoExt.add(fileName_NoExt);

                    stringArr_FileNoExt = new String[arrListStr_FileNoExt.size()];
                    stringArr_FileNoExt = arrListStr_FileNoExt.toArray(stringArr_FileNoExt);

                    // -----------------------------------------------------------------------------------------    File Ext

                    String img = fileUrl.substring(0, fileUrl.lastIndexOf("."));

                    // Probes the same base again and records the extension of each file found,
                    // upper-cased, for example JPG for .../IMG_1.jpg.
                    for (int j = 0; j < extArray_Type.length; j++) {

                        String ftp_fileNameExt = img + extArray_Type[j];

                        // Check if the file exists on the server
                        if (exists(ftp_fileNameExt)) {

                            fileName_Ext = FilenameUtils.getExtension(ftp_fileNameExt);

                            arrListStr_FileExt.add(fileName_Ext.toUpperCase());

                            stringArr_FileExt = new String[arrListStr_FileExt.size()];
                            stringArr_FileExt = arrListStr_FileExt.toArray(stringArr_FileExt);
                        }
                    }

                }
            }
        }
    }

    /**
     * Lists the tab's remote folder over FTP, keeps the entries whose name contains ".thumb",
     * newest first, as HTTPS URLs in arrListStr_File and stringArr_File, and then hands off to
     * initializeGV. It runs on the thumbnail task's worker thread and replaces the checked list,
     * so a reload starts with no stale selection. When nothing is found or the connection fails,
     * the per-file lists are replaced by empty ones and the grid is cleared.
     */
    private void ftp_GET_Thumbnails() {

        arrListStr_File = new ArrayList<>();

        arrListStr_Files_Checked = new ArrayList<>();

        // FTP path of the folder. The HTTPS base built below differs only in its prefix,
        // public_html versus myDomain_https, which is what lets ftp_DeleteFiles turn a grid URL
        // back into an FTP path with a string replace.
        ftp_FilePath = Variables.public_html + Variables.myAccounts + "/" + CloudSky.this.username.toLowerCase() + "/CloudSky/" + spinnerItem;

        ftpClient_Thumb = new org.apache.commons.net.ftp.FTPClient();

        try {

            ftpClient_Thumb.connect(Variables.myFTP_Server);
            // In passive mode the client opens the data connection to the server, which works when
            // the phone sits behind NAT.
            ftpClient_Thumb.enterLocalPassiveMode();
            ftpClient_Thumb.login(Variables.myFTP_Username, Variables.myFTP_Password);

            // Get the list of files, newest first.
            FTPFile[] files = ftpClient_Thumb.listFiles(ftp_FilePath);

            // Sorts by server timestamp, newest first; Comparator.comparing throws
            // NullPointerException if any entry has a null timestamp.
            Arrays.sort(files, Comparator.comparing(FTPFile::getTimestamp).reversed());

            // Collect the URLs of the thumbnails
            file_path_remote = Variables.myDomain_https + Variables.myAccounts + "/" + CloudSky.this.username.toLowerCase() + "/CloudSky/" + spinnerItem;

            // Both tab branches filter the same way; only the Images branch also stores the URL in
            // fileName_abs, which leaves it pointing at the last thumbnail listed.
            for (FTPFile ftpFile : files) {

                if (spinnerItem.equals("Images")) {
                    //  Image Thumbnails
                    if ((ftpFile.getName()).contains(".thumb")) {
                        fileName = ftpFile.getName();
                        fileName_abs = file_path_remote + "/" + fileName;
                        arrListStr_File.add(fileName_abs);
                        // The array is rebuilt after every add so it always matches the list, and
                        // ALL_fileCount follows the list size.
                        stringArr_File = new String[arrListStr_File.size()];
                        stringArr_File = arrListStr_File.toArray(stringArr_File);
                        ALL_fileCount = arrListStr_File.size();
                    }
                } else if (spinnerItem.equals("Videos")) {
                    //  Video Thumbnails
                    if ((ftpFile.getName()).contains(".thumb")) {
                        fileName = ftpFile.getName();
                        arrListStr_File.add(file_path_remote + "/" + fileName);
                        stringArr_File = new String[arrListStr_File.size()];
                        stringArr_File = arrListStr_File.toArray(stringArr_File);
                        ALL_fileCount = arrListStr_File.size();
                    }
                }
            }

            // Disconnects before the grid is built; the finally block disconnects again only if
            // still connected, which covers the failure path.
            ftpClient_Thumb.disconnect();

            // initializeGV posts its work to the UI thread, so this worker returns while the
            // adapter may still be waiting to be set.
            initializeGV();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ftpClient_Thumb.isConnected()) {
                    ftpClient_Thumb.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Empty result: the add button comes back in case selection mode had hidden it, selection
        // mode ends, the per-file lists are replaced and the grid is emptied on the UI thread.
        if (arrListStr_File.size() == 0) {

            gvClickMode = 0;

            runOnUiThread(() -> fab.show());

            arrListStr_File = new ArrayList<String>();
            arrListStr_File.clear();

            arrListStr_FileNoExt = new ArrayList<String>();
            arrListStr_FileNoExt.clear();

            arrListStr_FileExt = new ArrayList<String>();
            arrListStr_FileExt.clear();

            arrListStr_Date = new ArrayList<String>();
            arrListStr_Date.clear();

            arrListStr_Size = new ArrayList<String>();
            arrListStr_Size.clear();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gv.setAdapter(null);
                }
            });
        }
    }

    /**
     * Builds the size texts for the info dialog. With nothing checked it formats the sum of
     * arrListStr_Size; with a selection it sums the HTTP lengths of the checked URLs and formats
     * that instead. Cloud_Images or Cloud_Videos always receives the full sum, which dialogInfo
     * shows as the tab total.
     */
    private void getFileSizeForInfo() {

        totalFilesSize_ALL = 0;
        totalFilesSize_CHECKED = 0;

        // ALL ------------------------------------------------------- Server file sizes
        for (String fileSize : arrListStr_Size) {
            // Each entry is the text of an int byte count written by getFileAttribute.
            totalFilesSize_ALL = totalFilesSize_ALL + Double.parseDouble(fileSize);
        }

        if (spinnerItem.equals("Images")) {
            Cloud_Images = "" + totalFilesSize_ALL;
        } else if (spinnerItem.equals("Videos")) {
            Cloud_Videos = "" + totalFilesSize_ALL;
        }

        // CHECKED ------------------------------------------------------- Server file sizes
        for (String imageFilePathAndroid : arrListStr_Files_Checked) {
            double imageSize = 0;
            URL url = null;
            try {
                url = new URL(imageFilePathAndroid);

                HttpURLConnection connecrion = (HttpURLConnection) url.openConnection();

                // Asks for identity encoding so the reported length is that of the raw file and
                // not of a compressed transfer; only the headers are needed, and the body is never
                // read.
                connecrion.setRequestProperty("Accept-Encoding", "identity");
                imageSize = connecrion.getContentLength();
                totalFilesSize_CHECKED = totalFilesSize_CHECKED + imageSize;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        double totalFilesSize_NEW = 0;

        if (arrListStr_Files_Checked.size() != 0) {

            totalFilesSize_NEW = totalFilesSize_CHECKED;

        } else {

            totalFilesSize_NEW = totalFilesSize_ALL;

        }

        // The unit is the largest divisor that still gives a value of at least 1, and the value is
        // rounded with %.0f. For 3,500,000 bytes, k is about 3418, m about 3.34 and g below 1, so
        // the text is "3 MB".
        double k = (totalFilesSize_NEW / 1024);
        double m = ((totalFilesSize_NEW / 1024) / 1024);
        double g = (((totalFilesSize_NEW / 1024) / 1024) / 1024);
        double t = ((((totalFilesSize_NEW / 1024) / 1024) / 1024) / 1024);
        double p = (((((totalFilesSize_NEW / 1024) / 1024) / 1024) / 1024) / 1024);

        if (p < 1) {
            if (t < 1) {
                if (g < 1) {
                    if (m < 1) {
                        if (k < 1) {
                            totalFilesSize_Unit = String.format("%.0f", (totalFilesSize_NEW)) + " B";
                        } else {
                            totalFilesSize_Unit = String.format("%.0f", (k)) + " KB";
                        }
                    } else {
                        totalFilesSize_Unit = String.format("%.0f", (m)) + " MB";
                    }
                } else {
                    totalFilesSize_Unit = String.format("%.0f", (g)) + " GB";
                }
            } else {
                totalFilesSize_Unit = String.format("%.0f", t) + " TB";
            }
        } else {
            totalFilesSize_Unit = String.format("%.0f", p) + " PB";
        }

        if (arrListStr_Files_Checked.size() != 0) {
            strFileSize_CHECKED = totalFilesSize_Unit;
            if (strFileSize_CHECKED.equals(null)) {
                strFileSize_CHECKED = "0 byes";
            }
        } else {
            strFileSize_ALL = totalFilesSize_Unit;
        }

        // This count picks the dialog text: zero selects the all-files message.
        SELECTED_fileCount = arrListStr_Files_Checked.size();

        dialogInfo();
    }

    /**
     * Shows a dialog that can be closed only with its button. With a selection it reports the
     * counts, the selection's size and the tab total; without one it reports the formatted size of
     * all files.
     */
    private void dialogInfo() {

        final Dialog dialog = new Dialog(CloudSky.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_info);

        TextView tvInfoDetails = (TextView) dialog.findViewById(R.id.tvInfoDetails);
        ImageButton IBClose = (ImageButton) dialog.findViewById(R.id.ibClose);

        String file = "";

        if (SELECTED_fileCount != 0) {

            String fileText = "";

            if (spinnerItem.equals("Images")) {
                file = Cloud_Images;
                fileText = "image(s)";

            } else if (spinnerItem.equals("Videos")) {
                file = Cloud_Videos;
                fileText = "video(s)";

            }

            // Double.parseDouble(file) needs getFileSizeForInfo to have stored the tab total
            // first, and the cast to long drops any fraction before formatting.
            tvInfoDetails.setText(SELECTED_fileCount + " " + fileText + " selected out of a total of " + ALL_fileCount + "." +
                    "\n\nThe selected file(s) have a total size of " + strFileSize_CHECKED + "." +
                    "\n\nA total size of " + humanReadableByteCountBin((long) Double.parseDouble(file)) + " has been used by " + spinnerItem + " in your Privae Space.");

        } else {

            tvInfoDetails.setText(SELECTED_fileCount + "  selected out of a total of " + ALL_fileCount + "." +
                    "\n\nA total size of " + strFileSize_ALL + " has been used by images in your Cloud Space.");

        }

        IBClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Formats a byte count in binary units without decimals. Below 1024 it returns the raw count
     * with "B". Above that, each loop step shifts value right by ten bits and advances the unit
     * letter through K, M, G, T, P and E, and the result is value/1024 in the unit reached. For
     * 1536 bytes the loop does not run, and 1536/1024.0 = 1.5 is printed with %.0f as "2KB".
     */
    public static String humanReadableByteCountBin(long bytes) {
        // Long.MIN_VALUE has no positive counterpart, so it is mapped to Long.MAX_VALUE before
        // comparing; the sign is restored afterwards with Long.signum.
        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (absB < 1024) {
            return bytes + "B";
        }
        long value = absB;
        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
        for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        value *= Long.signum(bytes);
        return String.format("%.0f%cB", value / 1024.0, ci.current());
    }

    /**
     * Starts the download task according to btnActionFrom. "main" passes every checked URL at
     * once. "dots" probes each extension on the current file's base and starts one task per URL
     * that exists. "share" passes fileName_abs for the FTP share path. Any other value does
     * nothing.
     */
    public void downloadFTP_Files() {

        if (btnActionFrom.equals("main")) {

            new DownloadFileFromFTP(CloudSky.this).execute(stringArr_Files_Checked);

        } else if (btnActionFrom.equals("dots")) {

            if (spinnerItem.equals("Images")) {

                // Here fileName_abs holds a thumbnail URL, so its base is combined with each image
                // extension in turn and every existing variant is downloaded.
                fileName_NoExt_abs = fileName_abs.substring(0, fileName_abs.lastIndexOf("."));

                for (int i = 0; i < extArray_Image.length; i++) {

                    fileName_abs = fileName_NoExt_abs + extArray_Image[i];

                    if (exists(fileName_abs)) {
                        new DownloadFileFromFTP(CloudSky.this).execute(fileName_abs);
                    }
                }


            } else if (spinnerItem.equals("Videos")) {

                fileName_NoExt_abs = fileName_abs.substring(0, fileName_abs.lastIndexOf("."));

                for (int i = 0; i < extArray_Video.length; i++) {

                    fileName_abs = fileName_NoExt_abs + extArray_Video[i];

                    if (exists(fileName_abs)) {
                        new DownloadFileFromFTP(CloudSky.this).execute(fileName_abs);
                    }
                }

            }
        } else if (btnActionFrom.equals("share")) {

            new DownloadFileFromFTP(CloudSky.this).execute(fileName_abs);

        }
    }

    /**
     * Deletes over FTP and then updates the in-memory lists and the grid; it runs on the UI thread
     * from the confirm dialogs. Mode "main" walks the checked full-size URLs, and any other mode
     * deletes the single file in fileName_abs together with its variants. Remote paths are grid
     * URLs with the HTTPS prefix swapped for the FTP root, so myDomain_https + /x/IMG_1.jpg
     * becomes public_html + /x/IMG_1.jpg.
     */
    private void ftp_DeleteFiles() {

        org.apache.commons.net.ftp.FTPClient ftpClient = new org.apache.commons.net.ftp.FTPClient();

        try {

            // Connect to the ftp server
            ftpClient.connect(Variables.myFTP_Server);
            ftpClient.enterLocalPassiveMode();
            ftpClient.login(Variables.myFTP_Username, Variables.myFTP_Password);
            ftpClient.changeWorkingDirectory(ftp_FilePath);
            ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);

            if (btnActionFrom.equals("main")) {

                // Delete multiple files
                for (String filePathRemote : arrListStr_Files_Checked) {

                    if (spinnerItem.equals("Images")) {

                        // Deletes the checked full-size file itself; the URL-to-path swap relies
                        // on the two prefixes set up in ftp_GET_Thumbnails.
                        ftpClient.deleteFile(filePathRemote.replace(Variables.myDomain_https, Variables.public_html));

                        fileName = filePathRemote.substring(filePathRemote.lastIndexOf('/') + 1);

                        fileName_NoExt_abs = filePathRemote.substring(0, filePathRemote.lastIndexOf("."));

                        for (int i = 0; i < extArray_Image.length; i++) {

                            ftp_fileName = fileName_NoExt_abs + ".thumb";

                            // Check if the thumbnail exists on the server
                            if (exists(ftp_fileName)) {

                                ftpClient.deleteFile(ftp_fileName.replace(Variables.myDomain_https, Variables.public_html));
                            }
                        }

                        // The thumbnail URL is the key into the parallel lists, and the same index
                        // is removed from the file, date, size, name and extension lists, so
                        // position i keeps describing one file in each.
                        int index_StrThumbnail = arrListStr_File.indexOf(fileName_NoExt_abs + ".thumb");

                        // A thumbnail missing from the list gives index -1; the first remove then
                        // throws IndexOutOfBoundsException, which is caught here, so the lists
                        // stay as they were.
                        try {

                            // Remove the entry from the list
                            arrListStr_File.remove(index_StrThumbnail);

                            // Convert to String[] array
                            stringArr_File = new String[arrListStr_File.size()];
                            stringArr_File = arrListStr_File.toArray(stringArr_File);

                            arrListStr_Date.remove(index_StrThumbnail);

                            // Convert to String[] array
                            stringArr_Date = new String[arrListStr_Date.size()];
                            stringArr_Date = arrListStr_Date.toArray(stringArr_Date);

                            arrListStr_Size.remove(index_StrThumbnail);

                            // Convert to String[] array
                            stringArr_Size = new String[arrListStr_Size.size()];
                            stringArr_Size = arrListStr_Size.toArray(stringArr_Size);

                            arrListStr_FileNoExt.remove(index_StrThumbnail);
                            stringArr_FileNoExt = new String[arrListStr_FileNoExt.size()];
                            stringArr_FileNoExt = arrListStr_FileNoExt.toArray(stringArr_FileNoExt);

                            arrListStr_FileExt.remove(index_StrThumbnail);
                            stringArr_FileExt = new String[arrListStr_FileExt.size()];
                            stringArr_FileExt = arrListStr_FileExt.toArray(stringArr_FileExt);

                        } catch (IndexOutOfBoundsException e) {
                        }

                    } else if (spinnerItem.equals("Videos")) {

                        ftpClient.deleteFile(filePathRemote.replace(Variables.myDomain_https, Variables.public_html));

                        fileName = filePathRemote.substring(filePathRemote.lastIndexOf('/') + 1);

                        fileName_NoExt_abs = filePathRemote.substring(0, filePathRemote.lastIndexOf("."));

                        for (int i = 0; i < extArray_Image.length; i++) {

                            ftp_fileName = fileName_NoExt_abs + ".thumb";

                            // Check if the thumbnail exists on the server
                            if (exists(ftp_fileName)) {

                                ftpClient.deleteFile(ftp_fileName.replace(Variables.myDomain_https, Variables.public_html));
                            }
                        }

                        int index_StrThumbnail = arrListStr_File.indexOf(fileName_NoExt_abs + ".thumb");

                        // Remove the entry from the list
                        arrListStr_File.remove(index_StrThumbnail);

                        // Convert to String[] array
                        stringArr_File = new String[arrListStr_File.size()];
                        stringArr_File = arrListStr_File.toArray(stringArr_File);

                        arrListStr_Date.remove(index_StrThumbnail);

                        // Convert to String[] array
                        stringArr_Date = new String[arrListStr_Date.size()];
                        stringArr_Date = arrListStr_Date.toArray(stringArr_Date);

                        arrListStr_Size.remove(index_StrThumbnail);

                        // Convert to String[] array
                        stringArr_Size = new String[arrListStr_Size.size()];
                        stringArr_Size = arrListStr_Size.toArray(stringArr_Size);

                        arrListStr_FileNoExt.remove(index_StrThumbnail);
                        stringArr_FileNoExt = new String[arrListStr_FileNoExt.size()];
                        stringArr_FileNoExt = arrListStr_FileNoExt.toArray(stringArr_FileNoExt);

                        arrListStr_FileExt.remove(index_StrThumbnail);
                        stringArr_FileExt = new String[arrListStr_FileExt.size()];
                        stringArr_FileExt = arrListStr_FileExt.toArray(stringArr_FileExt);
                    }
                    ALL_fileCount = ALL_fileCount - 1;
                }

            } else {

                // Delete single file

                int index_Remove = arrListStr_File.indexOf(fileName_abs);

                // Remove the entry from the lists
                arrListStr_File.remove(index_Remove);
                // Convert to String[] array
                stringArr_File = new String[arrListStr_File.size()];
                // Single-file mode: fileName_abs still holds the thumbnail URL set by the popup,
                // so it indexes the parallel lists directly.
                stringArr_File = arrListStr_File.toArray(stringArr_File);

                // The same index is removed from every parallel list, which keeps their positions
                // aligned with the thumbnail list.
                arrListStr_FileNoExt.remove(index_Remove);
                // Convert to String[] array
                stringArr_FileNoExt = new String[arrListStr_FileNoExt.size()];
                stringArr_FileNoExt = arrListStr_FileNoExt.toArray(stringArr_FileNoExt);

                arrListStr_FileExt.remove(index_Remove);
                // Convert to String[] array
                stringArr_FileExt = new String[arrListStr_FileExt.size()];
                stringArr_FileExt = arrListStr_FileExt.toArray(stringArr_FileExt);

                arrListStr_Date.remove(index_Remove);
                // Convert to String[] array
                stringArr_Date = new String[arrListStr_Date.size()];
                stringArr_Date = arrListStr_Date.toArray(stringArr_Date);

                arrListStr_Size.remove(index_Remove);
                // Convert to String[] array
                stringArr_Size = new String[arrListStr_Size.size()];
                stringArr_Size = arrListStr_Size.toArray(stringArr_Size);

                // Deletes the thumbnail URL first, then probes each extension of its base and
                // deletes every full-size file that exists.
                if (spinnerItem.equals("Images")) {

                    ftpClient.deleteFile(fileName_abs.replace(Variables.myDomain_https, Variables.public_html));

                    fileName_NoExt_abs = fileName_abs.substring(0, fileName_abs.lastIndexOf("."));

                    for (int i = 0; i < extArray_Image.length; i++) {

                        fileName_abs = fileName_NoExt_abs + extArray_Image[i];

                        // Check if the file exists on the server
                        if (exists(fileName_abs)) {

                            ftpClient.deleteFile(fileName_abs.replace(Variables.myDomain_https, Variables.public_html));
                        }
                    }

                } else if (spinnerItem.equals("Videos")) {

                    ftpClient.deleteFile(fileName_abs.replace(Variables.myDomain_https, Variables.public_html));

                    fileName_NoExt_abs = fileName_abs.substring(0, fileName_abs.lastIndexOf("."));

                    for (int i = 0; i < extArray_Video.length; i++) {

                        ftp_fileName = fileName_NoExt_abs + extArray_Video[i];

                        // Check if the file exists on the server
                        if (exists(ftp_fileName)) {

                            ftpClient.deleteFile(ftp_fileName.replace(Variables.myDomain_https, Variables.public_html));
                        }
                    }
                }

                ALL_fileCount = ALL_fileCount - 1;


                // The popup is dismissed through the last holder when it has one; otherwise
                // through the global copy stored when the popup was built.
                try {
                    // Dismiss popup window
                    holder.myPopupWindow.dismiss();

                } catch (java.lang.NullPointerException e) {
                    // Dismiss popup window
                    myPopupWindow_GLOBAL.dismiss();
                }
            }

            // Delete arrList items
            arrListStr_Files_Checked.removeAll(arrListStr_Files_Checked);
            // Both selection lists are emptied after any delete, and the grid gets a new adapter
            // over the rebuilt arrays.
            arrListStr_Checkbox.removeAll(arrListStr_Checkbox);

            // disconnect the ftp server
            ftpClient.disconnect();

            // Update grid view
            custom_adapter_gv = new CustomAdapter_GridViewMainFile(CloudSky.this, stringArr_File, stringArr_FileNoExt, stringArr_FileExt, stringArr_Date, stringArr_Size);
            // setAdapter touches views, which is why this method must be called on the UI thread.
            gv.setAdapter(custom_adapter_gv);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles select-all. On entry it hides the add button, empties both lists, probes each
     * thumbnail's extensions and checks every full-size file found, giving checkbox keys 0, 1, 2
     * in the order found; the keys equal grid positions when each thumbnail has exactly one match.
     * Attached cells are redrawn at once, and cells bound later follow the lists in getView. The
     * next call clears everything and returns to normal mode.
     */
    private void multiSelection() {

        if (intMultipleSelection == 0) {
            intMultipleSelection = 1;

            fab.hide();

            gvClickMode = 1;
            backButtonCount = 0;

            // Delete arrList items
            arrListStr_Files_Checked.removeAll(arrListStr_Files_Checked);
            arrListStr_Checkbox.removeAll(arrListStr_Checkbox);

            ibMultiSelection.setImageResource(R.drawable.ic_check_box_empty_black_24dp);

            int checkBoxCount = 0;

            for (String imageFilePath : arrListStr_File) {

                String fileAbsolute = imageFilePath.substring(0, imageFilePath.lastIndexOf("."));

                for (int i = 0; i < extArray_Type.length; i++) {

                    String fileWithExt = fileAbsolute + extArray_Type[i];

                    if (exists(fileWithExt)) {

                        arrListStr_Files_Checked.add(fileWithExt);

                        stringArr_Files_Checked = new String[arrListStr_Files_Checked.size()];
                        stringArr_Files_Checked = arrListStr_Files_Checked.toArray(stringArr_Files_Checked);

                        arrListStr_Checkbox.add(String.valueOf(checkBoxCount));

                        checkBoxCount++;
                    }

                }

            }

            // Only attached children are updated here; GridView recycles views, so the others are
            // styled by the adapter when they are bound.
            for (int i = 0; i < gv.getChildCount(); i++) {
                View singleRowView = gv.getChildAt(i);

                holder.ivCheckbox = (ImageView) singleRowView.findViewById(R.id.ivCheckbox);
                holder.ivImage = (ImageView) singleRowView.findViewById(R.id.ivImage);

                holder.ivCheckbox.setVisibility(View.VISIBLE);
                holder.ivCheckbox.setImageResource(R.drawable.ic_check_box_fill_black_24dp);
                holder.ivImage.setAlpha(1f);
            }

        } else {
            intMultipleSelection = 0;

            fab.show();

            gvClickMode = 0;
            backButtonCount = 0;

            // Delete arrList items
            arrListStr_Files_Checked.removeAll(arrListStr_Files_Checked);
            arrListStr_Checkbox.removeAll(arrListStr_Checkbox);

            ibMultiSelection.setImageResource(R.drawable.ic_check_box_fill_black_24dp);

            for (int i = 0; i < gv.getChildCount(); i++) {
                View singleRowView = gv.getChildAt(i);

                holder.ivCheckbox = (ImageView) singleRowView.findViewById(R.id.ivCheckbox);
                holder.ivImage = (ImageView) singleRowView.findViewById(R.id.ivImage);

                holder.ivCheckbox.setVisibility(View.INVISIBLE);
                holder.ivCheckbox.setImageResource(R.drawable.ic_check_box_empty_black_24dp);
                holder.ivImage.setAlpha(1f);

            }

        }
    }

    /**
     * Writes bmp as PNG to the app's external pictures folder under a fixed name, overwriting the
     * previous file, and returns a file Uri, or null when writing fails. PNG is lossless, so the
     * quality value 90 has no effect.
     */
    public Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;

        try {
            // Save the bitmap into the app's external pictures directory
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ss_share.png");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();

            bmpUri = Uri.fromFile(file);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return bmpUri;
    }

    /**
     * Runs the pending action when storage write permission is present; otherwise it asks for the
     * permission and returns false, and onRequestPermissionsResult later resumes the same action.
     * btnPermissionRequester must be set first because it picks the action. Below API 23 it
     * returns true without starting anything.
     */
    public boolean isStoragePermissionGranted() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                if (btnPermissionRequester.equals("ibDownload")) {
                    downloadFTP_Files();
                } else if (btnPermissionRequester.equals("fab")) {

                }

                return true;
            } else {
                ActivityCompat.requestPermissions(CloudSky.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                Toast.makeText(getApplicationContext(), "Please grant required permissions first", Toast.LENGTH_LONG).show();
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because one permission is requested; a denial, or an
        // empty result from an interrupted request, does nothing.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (btnPermissionRequester.equals("ibDownload")) {
                downloadFTP_Files();
            } else if (btnPermissionRequester.equals("fab")) {

            }

        }
    }

    /**
     * Sends a HEAD request and returns true only for a 200 reply. Redirects are not followed, so a
     * 301 or 302 counts as missing, and any exception gives false. setFollowRedirects is a
     * process-wide static, so it changes every HttpURLConnection created afterwards, including
     * those in getFileAttribute. Each call is a network round trip that blocks the calling thread.
     */
    public static boolean exists(String url) {
        try {
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection con =
                    (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("HEAD");
            return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts the grid setup to the UI thread. An empty list shows "No Files"; otherwise it binds an
     * adapter to the current arrays and starts ftp_GET_FileAttributes. The attribute arrays may
     * still be null or from the previous load at this point, and the popup copes by catching the
     * exceptions that causes.
     */
    private void initializeGV() {

        // All Files
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (CloudSky.this.arrListStr_File.size() == 0) {
                    TextView tvNoFiles = (TextView) findViewById(R.id.tvNoFiles);
                    tvNoFiles.setText("No Files");
                } else {

                    TextView tvNoFiles = (TextView) findViewById(R.id.tvNoFiles);
                    tvNoFiles.setText("");

                    // initialize and set the Adapter
                    custom_adapter_gv = new CustomAdapter_GridViewMainFile(CloudSky.this, stringArr_File, stringArr_FileNoExt, stringArr_FileExt, stringArr_Date, stringArr_Size);

                    gv.setAdapter(custom_adapter_gv);


                    ftp_GET_FileAttributes task_getFileInfo = new ftp_GET_FileAttributes(CloudSky.this);
                    task_getFileInfo.execute();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back only leaves that mode. Otherwise the first press shows a hint
        // and the second sends the user to the home screen with a HOME intent, so this activity is
        // not finished. Every change of selection mode resets the counter.
        if (gvClickMode == 1) {
            fab.show();
            gvClickMode = 0;
            backButtonCount = 0;

            // Delete arrList items
            arrListStr_Files_Checked.removeAll(arrListStr_Files_Checked);
            arrListStr_Checkbox.removeAll(arrListStr_Checkbox);

            ibMultiSelection.setImageResource(R.drawable.ic_check_box_fill_black_24dp);

            intMultipleSelection = 0;

            for (int i = 0; i < gv.getChildCount(); i++) {
                View singleRowView = gv.getChildAt(i);

                holder.ivCheckbox = (ImageView) singleRowView.findViewById(R.id.ivCheckbox);
                holder.ivImage = (ImageView) singleRowView.findViewById(R.id.ivImage);

                holder.ivCheckbox.setVisibility(View.INVISIBLE);
                holder.ivCheckbox.setImageResource(R.drawable.ic_check_box_empty_black_24dp);
                holder.ivImage.setAlpha(1f);

            }
        } else {

            if (backButtonCount >= 1) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Toast.makeText(this, "Press the back button once again to close the application.", Toast.LENGTH_SHORT).show();
                backButtonCount++;
            }
        }
    }

    // NavigationDrawer
    private void setNavDrawer() {
        dl = (DrawerLayout) findViewById(R.id.dl);
        // The toggle links the action bar's home button to the drawer, and syncState draws the
        // indicator for the drawer's current open or closed state.
        t = new ActionBarDrawerToggle(this, dl, R.string.Open, R.string.Close);

        dl.addDrawerListener(t);
        t.syncState();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nv = (NavigationView) findViewById(R.id.nv);

        // null keeps the menu icons in their own colours instead of applying a tint.
        nv.setItemIconTintList(null);

        nv.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.rate:
                        // Open the app page in the Play Store app, or in the browser as a fallback
                        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        }
                        dl.closeDrawer(Gravity.START, false);
                        break;

                    case R.id.share:

                        try {
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_SUBJECT, appName + "\u2122");
                            String sAux = "Let me recommend you this app\n\n";
                            sAux = sAux + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                            i.putExtra(Intent.EXTRA_TEXT, sAux);
                            startActivity(Intent.createChooser(i, "choose one"));
                        } catch (Exception e) {
                        }

                        dl.closeDrawer(Gravity.START, false);
                        break;

                    case R.id.policy: {
                        Intent intent = new Intent(getApplicationContext(), Policy.class);
                        intent.putExtra("KEY_touchID","3");
                        startActivity(intent);
                        dl.closeDrawer(Gravity.START, false);
                        break;
                    }

                    case R.id.upgrade: {
                        Intent intent = new Intent(getApplicationContext(), Upgrade.class);
                        startActivity(intent);
                        dl.closeDrawer(Gravity.START, false);
                        break;
                    }

                    case R.id.settings:
                        // Confirm password
                        Dialog_ConfirmSettingsPassword();
                        dl.closeDrawer(Gravity.START, false);
                        break;

                    case R.id.logout:

                        // Ask the user to confirm the logout
                        new androidx.appcompat.app.AlertDialog.Builder(CloudSky.this)

                                .setTitle("Logout")
                                .setMessage("Are you sure you want to logout?")

                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Only the login flag is set to "false"; the stored
                                        // username and password stay in preferences. The login
                                        // screen then opens and this activity finishes.
                                        isLoggedIn = "false";
                                        sharedPrefEditor.putString("SharedPref_isLoggedIn", isLoggedIn);
                                        sharedPrefEditor.apply();

                                        Intent intent = new Intent(getApplicationContext(), UserLogin.class);
                                        startActivity(intent);
                                        finish();

                                    }
                                })

                                .setNegativeButton(android.R.string.no, null)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        dl.closeDrawer(Gravity.START, false);
                        break;

                }
                return true;
            }
        });
    }

    // 2. CREATE OPTIONS MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cloud_highlight, menu);
        return true;
    }

    // 3. SELECTED TOOLBAR MENU ITEM
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The cloud item reopens this screen, going through CloudSkyLogin when cloud password
        // access is "ON"; the private item opens the private area, going through CloudPrivateLogin
        // when its password access is "ON".
        int id = item.getItemId();

        if (id == R.id.action_cloud) {

            if (isCloudPasswordAccess.equals("ON")) {
                strClass = "CloudSkyLogin";
                intentPutExtra(intent);
            } else {
                strClass = "CloudSky";
                intentPutExtra(intent);
            }

        } else if (id == R.id.action_private) {

            if (isPrivatePasswordAccess.equals("ON")) {

                intent = new Intent(getApplicationContext(), CloudPrivateLogin.class);
                startActivity(intent);
            } else {
                intent = new Intent(getApplicationContext(), ActivityAccessPrivate.class);
                startActivity(intent);
            }
        }

        // The drawer toggle handles the home button by opening or closing the drawer; other items
        // fall through to the superclass.
        if (t.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the destination from strClass, replacing the passed intent, attaches the usage and
     * per-source size extras, and starts it. Only a restart of CloudSky also finishes this
     * instance, so going to CloudSkyLogin keeps this screen on the back stack.
     */
    private void intentPutExtra(Intent intent) {

        if (strClass.equals("MainActivity")) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
        }
        if (strClass.equals("CloudSky")) {
            intent = new Intent(getApplicationContext(), CloudSky.class);
        }
        if (strClass.equals("CloudSkyLogin")) {
            intent = new Intent(getApplicationContext(), CloudSkyLogin.class);
        }

        if (strClass.equals("CloudSky")) {
            intent = new Intent(getApplicationContext(), CloudSky.class);
        }
        if (strClass.equals("CloudSkyLogin")) {
            intent = new Intent(getApplicationContext(), CloudSkyLogin.class);
        }

        if (strClass.equals("ActivityAccessPrivate")) {
            intent = new Intent(getApplicationContext(), ActivityAccessPrivate.class);
        }

        // Extras that were never assigned are sent as null; of the size values, only Cloud_Images
        // and Cloud_Videos are set in this class, by getFileSizeForInfo.
        intent.putExtra("KEY_fromActivity", fromActivity);
        intent.putExtra("KEY_Used", str_Used);
        intent.putExtra("KEY_Package", str_Package);
        intent.putExtra("KEY_CameraImages", Camera_Images);
        intent.putExtra("KEY_CameraVideos", Camera_Videos);
        intent.putExtra("KEY_WhatsAppImages", WhatsApp_Images);
        intent.putExtra("KEY_WhatsAppVideos", WhatsApp_Videos);
        intent.putExtra("KEY_WhatsAppBusinessImages", WhatsAppBusiness_Images);
        intent.putExtra("KEY_WhatsAppBusinessVideos", WhatsAppBusiness_Videos);
        intent.putExtra("KEY_CloudImages", Cloud_Images);
        intent.putExtra("KEY_CloudVideos", Cloud_Videos);

        startActivity(intent);

        if (strClass.equals("CloudSky") || strClass.equals("CloudSky")) {
            finish();
        }
    }

    /**
     * Password gate for Settings. The typed text is checked with UserLogin.checkPassword against
     * the stored password; on success Settings opens with the usage extras and this activity
     * finishes, otherwise a toast appears and the dialog stays open. Cancel only closes the
     * dialog.
     */
    private void Dialog_ConfirmSettingsPassword() {

        dialog = new Dialog(CloudSky.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_settings);

        ImageButton ibOK = (ImageButton) dialog.findViewById(R.id.ibOK);
        ibOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EditText edConfirmPassword = (EditText) dialog.findViewById(R.id.edConfirmPassword);
                String edPass = edConfirmPassword.getText().toString();

                if ((!edPass.isEmpty())
                        && (UserLogin.checkPassword(edPass, password))) {

                    Intent intent = new Intent(getApplicationContext(), Settings.class);
                    fromActivity = "MainActivityCloud";
                    intent.putExtra("KEY_fromActivity", fromActivity);
                    intent.putExtra("KEY_Used", str_Used);
                    intent.putExtra("KEY_Package", str_Package);
                    intent.putExtra("KEY_CameraImages", Camera_Images);
                    intent.putExtra("KEY_CameraVideos", Camera_Videos);
                    intent.putExtra("KEY_WhatsAppImages", WhatsApp_Images);
                    intent.putExtra("KEY_WhatsAppVideos", WhatsApp_Videos);
                    intent.putExtra("KEY_WhatsAppBusinessImages", WhatsAppBusiness_Images);
                    intent.putExtra("KEY_WhatsAppBusinessVideos", WhatsAppBusiness_Videos);
                    startActivity(intent);
                    finish();
                    dialog.dismiss();

                } else {

                    Toast.makeText(getApplicationContext(), "Incorrect Password", Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton ibCancel = (ImageButton) dialog.findViewById(R.id.ibCancel);
        ibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Restores or shares files. doInBackground branches on btnActionFrom as read when it runs, so
     * the field must not change while a task is running. "main" and "dots" stream HTTP downloads
     * into the restore folder for the tab behind a percentage dialog, and "share" fetches one file
     * over FTP into the share folder and opens the share sheet.
     */
    class DownloadFileFromFTP extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;
        private Context context;

        public DownloadFileFromFTP(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(CloudSky.this);
            progressDialog.setCancelable(true);

            if (btnActionFrom.equals("share")) {
                progressDialog.setMessage("Preparing image...");
            } else {
                progressDialog.setMessage("Please wait...");
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The percentage dialog and its views are stored in activity fields, which the
            // progress runnables posted from doInBackground read when they run.
            CloudSky.this.dialogPercentage = new Dialog(context);
            CloudSky.this.dialogPercentage.requestWindowFeature(Window.FEATURE_NO_TITLE);
            CloudSky.this.dialogPercentage.setCancelable(false);
            CloudSky.this.dialogPercentage.setContentView(R.layout.progress_dialog);
            CloudSky.this.progressBarPercentage = (ProgressBar) CloudSky.this.dialogPercentage.findViewById(R.id.progress_horizontal);
            CloudSky.this.tvPercentage = (TextView) CloudSky.this.dialogPercentage.findViewById(R.id.tvPercentage);
            CloudSky.this.tvFileName = (TextView) CloudSky.this.dialogPercentage.findViewById(R.id.tvFileName);
            CloudSky.this.tvCount = (TextView) CloudSky.this.dialogPercentage.findViewById(R.id.tvCount);


            // Only restores show the percentage dialog; sharing signals with a toast once the file
            // is ready.
            if (btnActionFrom.equals("main") || btnActionFrom.equals("dots")) {
                CloudSky.this.dialogPercentage.show();
            } else if (btnActionFrom.equals("share")) {
                progressDialog.setMessage("Preparing image...");
            }

            dialogPercentage.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected String doInBackground(String... strFile_FTP_Download) {
            int count;

            // Multi-file restore. It loops over the checked list's size but reads URLs from the
            // array argument, so the two must hold the same entries; the selection handlers
            // rebuild stringArr_Files_Checked after every change to keep that true.
            if (btnActionFrom.equals("main")) {
                totalFilesChecked = arrListStr_Files_Checked.size();

                for (i_filesCheckedCount = 0; i_filesCheckedCount < totalFilesChecked; i_filesCheckedCount++) {
                    try {
                        URL url = new URL(strFile_FTP_Download[i_filesCheckedCount]);
                        URLConnection connection = url.openConnection();
                        connection.connect();
                        // this will be useful so that you can show a typical 0-100% progress bar
                        int lengthOfFile = connection.getContentLength();
                        // download the file
                        InputStream input = new BufferedInputStream(url.openStream(), 8192);

                        // Output stream
                        fileName_abs = stringArr_Files_Checked[i_filesCheckedCount];
                        // The local name is the last URL segment, such as IMG_1.jpg, written under
                        // the restore folder for the current tab; an existing file with that name
                        // is overwritten.
                        fileName = fileName_abs.substring(fileName_abs.lastIndexOf('/') + 1);

                        String strExtRestore = "";

                        if (spinnerItem.equals("Images")) {
                            strExtRestore = str_extRestore_CloudImageRestore;
                        } else if (spinnerItem.equals("Videos")) {
                            strExtRestore = str_extRestore_CloudVideoRestore;
                        }

                        OutputStream output = new FileOutputStream(strExtRestore + "/" + fileName);

                        byte data[] = new byte[1024];

                        long total = 0;

                        // Copies in 1 KB blocks. The percentage is total*100/length in integer
                        // arithmetic, so for a 2048-byte file the first block gives 50 and the
                        // second 100.
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            // publishing the progress....
                            // After this onProgressUpdate will be called
                            publishProgress("" + (int) ((total * 100) / lengthOfFile));

                            progressPercentage = Integer.parseInt(String.valueOf((total * 100) / lengthOfFile));

                            // The file index is captured, but progressPercentage and fileName are
                            // read from fields when the runnable runs on the main thread, so a
                            // runnable may show a later value than the block that posted it.
                            final int fileIndex = i_filesCheckedCount;
                            handler.post(new Runnable() {
                                public void run() {

                                    progressBarPercentage.setProgress(progressPercentage);
                                    tvPercentage.setText(String.valueOf(progressPercentage));
                                    tvFileName.setText(fileName);
                                    if (i_filesCheckedCount < totalFilesChecked) {
                                        tvCount.setText("(" + (i_filesCheckedCount + 1) + "/" + totalFilesChecked + ")");
                                    }

                                    // The dialogs close only when a runnable sees 100 percent for
                                    // the last file; with three files, indexes 0 to 2, that
                                    // happens at fileIndex 2.
                                    if (progressPercentage == 100 && fileIndex + 1 >= totalFilesChecked) {

                                        progressDialog.dismiss();

                                        CloudSky.this.dialogPercentage.dismiss();

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(getApplicationContext(), "Selected Files Restored", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });

                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();

                        // closing streams
                        output.close();
                        input.close();

                    } catch (Exception e) {
                        // A failure reports the file name and closes the percentage dialog, and
                        // the loop then moves on to the next file.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Failed To Restore: " + fileName, Toast.LENGTH_LONG).show();

                                if (dialogPercentage != null) {
                                    CloudSky.this.dialogPercentage.dismiss();
                                }
                            }
                        });

                    }
                }


            } else if (btnActionFrom.equals("dots")) {

                // Single-file restore of the one URL passed in, with the same copy and progress
                // steps as the multi-file branch.
                try {
                    URL url = new URL(strFile_FTP_Download[0]);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // this will be useful so that you can show a typical 0-100% progress bar
                    int lengthOfFile = connection.getContentLength();

                    // download the file
                    InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    // Output stream
                    fileName = strFile_FTP_Download[0].substring(strFile_FTP_Download[0].lastIndexOf('/') + 1);

                    String strExtRestore = "";

                    if (spinnerItem.equals("Images")) {
                        strExtRestore = str_extRestore_CloudImageRestore;
                    } else if (spinnerItem.equals("Videos")) {
                        strExtRestore = str_extRestore_CloudVideoRestore;
                    }

                    OutputStream output = new FileOutputStream(strExtRestore + "/" + fileName);

                    byte data[] = new byte[1024];

                    long total = 0;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lengthOfFile));

                        progressPercentage = Integer.parseInt(String.valueOf((total * 100) / lengthOfFile));

                        handler.post(new Runnable() {
                            public void run() {

                                progressBarPercentage.setProgress(progressPercentage);
                                tvPercentage.setText(String.valueOf(progressPercentage));
                                tvFileName.setText(fileName);

                                if (progressPercentage == 100 && i_filesCheckedCount >= totalFilesChecked) {

                                    progressDialog.dismiss();
                                    CloudSky.this.dialogPercentage.dismiss();

                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Selected Files Restored", Toast.LENGTH_LONG).show();
                                        }
                                    });

                                }

                            }
                        });
                        // writing data to file
                        output.write(data, 0, count);
                    }
                    // This toast is posted after the copy loop, once the last block has been read.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "File Restored: " + fileName, Toast.LENGTH_LONG).show();
                        }
                    });

                    // flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Failed To Restore: " + fileName, Toast.LENGTH_LONG).show();

                            if (dialogPercentage != null) {
                                CloudSky.this.dialogPercentage.dismiss();
                            }
                        }
                    });

                }
            } else if (btnActionFrom.equals("share")) {

                // Share mode opens its own FTP connection and retrieves the last segment of
                // fileName_abs relative to ftp_FilePath after changeWorkingDirectory; fileName_abs
                // is the grid URL, so only its final segment is used.
                org.apache.commons.net.ftp.FTPClient ftpClient = new org.apache.commons.net.ftp.FTPClient();

                try {
                    // Connect to the ftp server
                    ftpClient.connect(Variables.myFTP_Server);
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.login(Variables.myFTP_Username, Variables.myFTP_Password);
                    ftpClient.changeWorkingDirectory(ftp_FilePath);
                    // Binary type keeps the bytes unchanged; ASCII mode could alter line-ending
                    // bytes in image data.
                    ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);

                    fileName = fileName_abs.substring(fileName_abs.lastIndexOf('/') + 1);

                    File outputFile = new File(str_intShare + File.separator + fileName);

                    // Creates the share folder the first time it is needed.
                    if (!outputFile.getParentFile().exists()) {
                        outputFile.getParentFile().mkdirs();
                    }

                    OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile));
                    // retrieveFile returns false when the server refuses the transfer, and then
                    // nothing is shown or shared.
                    boolean success = ftpClient.retrieveFile(fileName, os);
                    os.close();

                    if (success) {
                        runOnUiThread(() -> {
                            Toast.makeText(getApplicationContext(), fileName + " prepared for sharing " + appName, Toast.LENGTH_LONG).show();

                            try {
                                // Dismiss popup window
                                holder.myPopupWindow.dismiss();
                            } catch (java.lang.NullPointerException e) {
                                // Dismiss popup window
                                myPopupWindow_GLOBAL.dismiss();
                            }
                            // Sharing starts after the popup is closed and uses the path of the
                            // local copy.
                            shareDownloadedFile("ShareImage", str_intShare + File.separator + fileName);
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Logout from the FTP Server and disconnect
                    try {
                        if (ftpClient.isConnected()) {
                            ftpClient.logout();
                            ftpClient.disconnect();
                        }
                    } catch (IOException f) {
                        f.printStackTrace();
                    }
                }

            }
            return null;
        }

        /**
         * Scans the file into the media store first; the scan callback supplies a content Uri for
         * the file, and that Uri is what the share intent streams.
         */
        private void shareDownloadedFile(final String title, final String sharePath) {
            MediaScannerConnection.scanFile(CloudSky.this,
                    new String[]{sharePath},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/*");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                            shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
                        }
                    });
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            progressDialog.setProgress(Integer.parseInt(progress[0]));
            progressPercentage = Integer.parseInt(progress[0]);
        }

        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the file was downloaded
            progressDialog.dismiss();
        }
    }

    /**
     * Grid adapter over parallel arrays passed in when it is created. The thumbnail array decides
     * the count, and the other arrays are read by position when a cell's popup opens. getView also
     * installs the grid's click and long-click listeners and the per-cell popup menu with share,
     * restore and remove.
     */
    public class CustomAdapter_GridViewMainFile extends BaseAdapter {

        private LayoutInflater inflater = null;
        Context context;

        String[] strArr_File, strArr_FileNoExtData, strArr_FileExtData, strArr_DateData, strArr_SizeData;

        public CustomAdapter_GridViewMainFile(CloudSky context, String[] strFileList, String[] strFileNoExtList, String[] strFileExtList, String[] strDateList, String[] strSizeList) {
            this.context = context;

            this.strArr_File = strFileList;
            this.strArr_FileNoExtData = strFileNoExtList;
            this.strArr_FileExtData = strFileExtList;
            this.strArr_DateData = strDateList;
            this.strArr_SizeData = strSizeList;

            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {

            // A null array gives an empty grid.
            if (strArr_File != null)
                return strArr_File.length;
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by position only; their URLs are read from the arrays.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class Holder {
            TextView tvFileName, tvInvisibleDate, tvSize;
            ImageView ivImage, ivCheckbox;
            ImageButton ibDots;
            PopupWindow myPopupWindow;
            ProgressBar progressBarCircle;
            AVLoadingIndicatorView avi;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new Holder for every bind, stored in the activity field, so holder always refers
            // to the most recently bound cell.
            holder = new Holder();

            // A recycled view is reused as it is; new views get the image or video cell layout for
            // the current tab.
            if (convertView == null) {

                if (spinnerItem.equals("Images")) {

                    convertView = inflater.inflate(R.layout.activity_image_gridview_single_checkbox_sky, null);

                } else if (spinnerItem.equals("Videos")) {

                    convertView = inflater.inflate(R.layout.activity_video_gridview_single_checkbox_sky, null);

                }
            }

            holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
            holder.ivCheckbox = (ImageView) convertView.findViewById(R.id.ivCheckbox);

            holder.ibDots = (ImageButton) convertView.findViewById(R.id.ibDots);

            holder.myPopupWindow = null;

            fileName_abs = strArr_File[position];
            fileName = fileName_abs.substring(fileName_abs.lastIndexOf('/') + 1);

            // Glide first shows the thumbnail URL scaled to 5 percent and then the full thumbnail
            // once it loads.
            Glide.with(getBaseContext()).load(strArr_File[position]).thumbnail(0.05f).into(holder.ivImage);

            if (fileName.indexOf(".") > 0) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            }

            // Hidden by default. In selection mode every cell shows a box: filled and fully opaque
            // when its position is in arrListStr_Checkbox, empty and dimmed to half alpha
            // otherwise.
            holder.ivCheckbox.setVisibility(View.GONE);

            if (gvClickMode == 1) {

                if (arrListStr_Checkbox.contains(String.valueOf(position))) {
                    holder.ivCheckbox.setVisibility(View.VISIBLE);
                    holder.ivCheckbox.setImageResource(R.drawable.ic_check_box_fill_black_24dp);
                    holder.ivImage.setAlpha(1f);
                } else {
                    holder.ivCheckbox.setVisibility(View.VISIBLE);
                    holder.ivCheckbox.setImageResource(R.drawable.ic_check_box_empty_black_24dp);
                    holder.ivImage.setAlpha(0.5f);
                }

            }

            holder.ibDots.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View v) {
                    // Opening the popup reads this position from the attribute arrays; until
                    // getFileAttribute has filled them, a null or short array throws, and the
                    // catch turns that into a please-wait message.
                    try {
                        setPopUpWindow();

                        holder.myPopupWindow.showAsDropDown(v, -153, 0);
                    } catch (java.lang.ArrayIndexOutOfBoundsException | java.lang.NullPointerException e) {
                        Toast.makeText(getApplicationContext(), "Please Wait, Getting File Attribute", Toast.LENGTH_LONG).show();
                    }
                }

                // Builds the popup for this cell, stores it on the holder and in
                // myPopupWindow_GLOBAL so it can be dismissed later, and fills the title and an
                // "EXT • date • size" line from the attribute arrays at this position.
                private void setPopUpWindow() {

                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popUp_layout = inflater.inflate(R.layout.dots_menu_layout, null);

                    final TextView tvFileName = popUp_layout.findViewById(R.id.tvFileName);
                    final TextView tvFileAttribute = popUp_layout.findViewById(R.id.tvFileAttribute);

                    LinearLayout ll_share = popUp_layout.findViewById(R.id.ll_share);
                    LinearLayout ll_restore = popUp_layout.findViewById(R.id.ll_restore);
                    LinearLayout ll_remove = popUp_layout.findViewById(R.id.ll_remove);

                    holder.myPopupWindow = new PopupWindow(popUp_layout, 560, 740, true);

                    myPopupWindow_GLOBAL = holder.myPopupWindow;

                    fileName_NoExt = stringArr_FileNoExt[position];
                    fileName_Ext = stringArr_FileExt[position];
                    fileName_Date = stringArr_Date[position];
                    fileName_Size = stringArr_Size[position];

                    tvFileName.setText(fileName_NoExt);
                    tvFileName.setSelected(true);

                    String text = "";
                    // The size arrives as a decimal string and is shown in binary units, so "1536"
                    // is displayed as "2KB".
                    text = fileName_Ext + " \u2022 " + fileName_Date + " \u2022 " + humanReadableByteCountBin((long) Double.parseDouble(fileName_Size));

                    tvFileAttribute.setText(text);

                    // Share: the download task's "share" mode fetches, over FTP, the file named by
                    // the last segment of this cell's URL.
                    ll_share.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            fileName_abs = stringArr_File[position];
                            downloadFileForShare();
                        }

                        private void downloadFileForShare() {
                            btnActionFrom = "share";

                            downloadFTP_Files();
                        }
                    });

                    // Restore of one file: "dots" mode makes downloadFTP_Files probe the full-size
                    // URLs from this thumbnail's base once storage permission is present.
                    ll_restore.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            btnActionFrom = "dots";

                            fileName_abs = stringArr_File[position];
                            btnPermissionRequester = "ibDownload";
                            isStoragePermissionGranted();
                        }
                    });

                    // Remove: the confirmation shows the bare name, and ftp_DeleteFiles takes its
                    // single-file branch because btnActionFrom is not "main".
                    ll_remove.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            btnActionFrom = "dots";
                            fileName_abs = stringArr_File[position];
                            fileName = fileName_abs.substring(fileName_abs.lastIndexOf('/') + 1);
                            fileName_NoExt_abs = fileName_abs.substring(0, fileName_abs.lastIndexOf("."));
                            fileName_NoExt = fileName_NoExt_abs.substring(fileName_NoExt_abs.lastIndexOf('/') + 1);

                            // Create a dialog box to warn the user about deleting the file.
                            new AlertDialog.Builder(CloudSky.this)

                                    .setTitle("Delete")
                                    .setMessage("Are you sure you want to delete " + fileName_NoExt + " from your Cloud Space?")

                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Delete File
                                            ftp_DeleteFiles();
                                        }
                                    })

                                    .setNegativeButton(android.R.string.no, null)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    });
                }
            });

            // A tap in normal mode opens the full-screen viewer, passing the whole URL array and
            // the position for images and a single URL for videos. In selection mode it
            // HEAD-probes the extensions, takes the last one that exists as the full-size URL, and
            // toggles that URL and the position key in the selection lists.
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (gvClickMode == 0) {

                        if (spinnerItem.equals("Images")) {
                            intent = new Intent(getApplicationContext(), ActivityFullScreenImage.class);
                            intent.putExtra("KEY_ARR_LIST_STRING_FILE", stringArr_File);
                            intent.putExtra("KEY_POSITION", position);
                            startActivity(intent);

                        } else if (spinnerItem.equals("Videos")) {
                            fileName_abs = stringArr_File[position];
                            intent = new Intent(getApplicationContext(), ActivityFullScreenVideo.class);
                            intent.putExtra("KEY_FILE_NAME_REMOTE_ABS", fileName_abs);
                            startActivity(intent);
                        }

                    } else {

                        holder.ivCheckbox = (ImageView) view.findViewById(R.id.ivCheckbox);
                        holder.ivImage = (ImageView) view.findViewById(R.id.ivImage);

                        fileName_abs = stringArr_File[position];

                        // Find the full-size file that belongs to this thumbnail
                        String fileName = fileName_abs.substring(0, fileName_abs.lastIndexOf("."));

                        for (int i = 0; i < extArray_Type.length; i++) {

                            String ext = fileName + extArray_Type[i];

                            if (exists(ext)) {
                                fileName_abs = ext;
                            }
                        }

                        // The click already runs on the UI thread, so runOnUiThread executes this
                        // block immediately.
                        runOnUiThread(() -> {

                            if (!arrListStr_Checkbox.contains(String.valueOf(position))) {
                                arrListStr_Checkbox.add(String.valueOf(position));

                                if (spinnerItem.equals("Images")) {
                                    arrListStr_Files_Checked.add(fileName_abs);
                                } else if (spinnerItem.equals("Videos")) {
                                    arrListStr_Files_Checked.add(fileName_abs);
                                }

                                stringArr_Files_Checked = new String[arrListStr_Files_Checked.size()];
                                stringArr_Files_Checked = arrListStr_Files_Checked.toArray(stringArr_Files_Checked);
                                holder.ivCheckbox.setImageResource(R.drawable.ic_check_box_fill_black_24dp);

                                holder.ivImage.setAlpha(1f);

                            } else {

                                if (spinnerItem.equals("Images")) {
                                    // Removes the URL by value; only the first equal entry is
                                    // removed.
                                    arrListStr_Files_Checked.remove(fileName_abs);
                                } else if (spinnerItem.equals("Videos")) {
                                    arrListStr_Files_Checked.remove(fileName_abs);
                                }

                                stringArr_Files_Checked = new String[arrListStr_Files_Checked.size()];
                                stringArr_Files_Checked = arrListStr_Files_Checked.toArray(stringArr_Files_Checked);

                                // remove with a String argument resolves to remove(Object), so the
                                // key is removed by value and not treated as an index.
                                arrListStr_Checkbox.remove(String.valueOf(position));
                                holder.ivCheckbox.setImageResource(R.drawable.ic_check_box_empty_black_24dp);
                                holder.ivImage.setAlpha(0.5f);
                            }
                        });
                    }
                }
            });

            // A long press enters selection mode: all attached cells get a visible box and half
            // alpha, then the pressed cell's full-size URLs are added, or removed if it was
            // already checked, and its position key is toggled. Returning true consumes the press,
            // so no tap follows.
            gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    fab.hide();
                    gvClickMode = 1;
                    backButtonCount = 0;

                    fileName_abs = stringArr_File[position];

                    for (int i = 0; i < gv.getChildCount(); i++) {
                        View singleRowView = gv.getChildAt(i);

                        holder.ivCheckbox = (ImageView) singleRowView.findViewById(R.id.ivCheckbox);
                        holder.ivCheckbox.setVisibility(View.VISIBLE);

                        holder.ivImage = (ImageView) singleRowView.findViewById(R.id.ivImage);
                        holder.ivImage.setAlpha(0.5f);
                    }

                    runOnUiThread(() -> {

                        holder.ivCheckbox = (ImageView) view.findViewById(R.id.ivCheckbox);
                        holder.ivImage = (ImageView) view.findViewById(R.id.ivImage);

                        if (!arrListStr_Checkbox.contains(String.valueOf(position))) {
                            arrListStr_Checkbox.add(String.valueOf(position));

                            // Every existing extension variant is added, so a base with both .jpg
                            // and .png contributes two URLs under one checkbox key.
                            String imageFilePath = fileName_abs.substring(0, fileName_abs.lastIndexOf("."));

                            for (int i = 0; i < extArray_Type.length; i++) {

                                fileName_abs = imageFilePath + extArray_Type[i];

                                if (exists(fileName_abs)) {

                                    arrListStr_Files_Checked.add(fileName_abs);

                                    stringArr_Files_Checked = new String[arrListStr_Files_Checked.size()];
                                    stringArr_Files_Checked = arrListStr_Files_Checked.toArray(stringArr_Files_Checked);

                                    holder.ivCheckbox.setImageResource(R.drawable.ic_check_box_fill_black_24dp);
                                    holder.ivImage.setAlpha(1f);

                                }

                            }

                        } else {

                            arrListStr_Checkbox.remove(String.valueOf(position));

                            fileName_NoExt_abs = fileName_abs.substring(0, fileName_abs.lastIndexOf("."));

                            for (int i = 0; i < extArray_Type.length; i++) {

                                ftp_fileName = fileName_NoExt_abs + extArray_Type[i];

                                // Check if the file exists on the server
                                if (exists(ftp_fileName)) {
                                    arrListStr_Files_Checked.remove(ftp_fileName);
                                }
                            }

                            stringArr_Files_Checked = new String[arrListStr_Files_Checked.size()];
                            stringArr_Files_Checked = arrListStr_Files_Checked.toArray(stringArr_Files_Checked);

                            holder.ivCheckbox.setImageResource(R.drawable.ic_check_box_empty_black_24dp);
                            holder.ivImage.setAlpha(0.5f);

                        }

                    });
                    return true;
                }
            });

            return convertView;
        }
    }

    /**
     * Runs ftp_GET_Thumbnails off the UI thread behind a small transparent spinner shown from the
     * constructor, so the spinner appears even before execute is called. The spinner cannot be
     * cancelled and is dismissed in onPostExecute on the UI thread.
     */
    public class ftp_GET_Thumbnails extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private Context context;

        public ftp_GET_Thumbnails(Context context) {
            this.context = context;
            progressDialog = new ProgressDialog(CloudSky.this, R.style.MyGravity);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try {
                // show throws BadTokenException when the activity window is not available; the
                // task then runs without the spinner.
                progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            ftp_GET_Thumbnails();

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Background wrapper for getFileAttribute with no UI of its own; its constructor ignores the
     * context it is given.
     */
    public class ftp_GET_FileAttributes extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private Context context;

        public ftp_GET_FileAttributes(Context context) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... strings) {
            getFileAttribute();

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String file_url) {
        }
    }

    /**
     * Listener for ftp4j image uploads. started() aborts the transfer and shows the capacity
     * dialog once Used has reached Package. completed() shows the batch percentage and removes the
     * local temporary thumbnail, which exists only to be uploaded.
     */
    public class MyTransferListener_CameraImage implements FTPDataTransferListener {

        public void started() {
            isRunning_ftp_UPLOAD_CameraImage = true;

            // Abort the upload when the storage package is full
            if (Double.parseDouble(str_Used) >= Double.parseDouble(str_Package)) {
                try {
                    // true requests an immediate abort; the blocked upload call then ends with
                    // FTPAbortedException, which stops the rest of the batch in
                    // ftp_UPLOAD_CameraImage.
                    client_CameraImage.abortCurrentDataTransfer(true);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialog_CapacityReached();
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (FTPIllegalReplyException e) {
                    e.printStackTrace();
                }
            }
        }

        public void transferred(int i) {
        }

        public void completed() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvCameraProgress.setText(progressCountPercentageInt_CameraImage + "%");
                    tvCameraProgress.setTextColor(Color.GREEN);
                }
            });

            // The thumbnail path is set just before each upload and keeps its last value while a
            // full-size file uploads, so after that file completes it still names a thumbnail that
            // was already deleted, and the exists check prevents a second delete.
            File thumbnail = new File(fileNameCameraImageThumbnail_Int_abs);

            if (thumbnail.exists()) {
                if (fileNameCameraImageThumbnail_Int_abs.contains(".thumb")) {
                    thumbnail.delete();
                }
            }

            // Sets the "SharedPref_isGetStorageUpdate" flag to "1" after each completed upload.
            sharedPrefEditor.putString("SharedPref_isGetStorageUpdate", "1");
            sharedPrefEditor.apply();
        }

        public void aborted() {
        }

        public void failed() {
        }

    }

    /**
     * Video counterpart of the image listener, without the capacity check. When the video itself
     * completes, it also deletes the picked original and its media store entry, so the video then
     * exists only remotely.
     */
    public class MyTransferListener_CameraVideo implements FTPDataTransferListener {

        public void started() {
            isRunning_ftp_UPLOAD_CameraVideo = true;
        }

        public void transferred(int i) {
        }

        public void completed() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvCameraProgress.setText(progressCountPercentageInt_CameraVideo + "%");
                    tvCameraProgress.setTextColor(Color.GREEN);

                }
            });

            File thumbnail = new File(fileNameCameraVideoThumbnail_Int_abs);

            if (thumbnail.exists()) {

                if (fileNameCameraVideoThumbnail_Int_abs.contains(".thumb")) {
                    thumbnail.delete();
                }
            }

            // Remove the uploaded video from the device
            if (!fileNameCameraVideoData_abs.contains(".thumb")) {
                File file = new File(fileNameCameraVideoData_abs);
                if (file.exists()) {
                    file.delete();
                }

                // The media store row is removed by path even after the file is gone, so gallery
                // apps stop listing it.
                File dir = new File(fileNameCameraVideoData_abs);
                deleteUploadedFilesFromPicker(getApplicationContext(), dir);
            }

            sharedPrefEditor.putString("SharedPref_isGetStorageUpdate", "1");
            sharedPrefEditor.apply();

        }

        public void aborted() {
        }

        public void failed() {
        }

    }

    /**
     * Starts one raw thread per media type and returns at once, so onPostExecute runs before any
     * upload finishes. Each thread uploads only if its list has entries and the current tab
     * matches its type.
     */
    public class AsyncAll extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;

        public AsyncAll(Context context) {
        }

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected String doInBackground(String... strings) {

            Thread fotp_UPLOAD_CameraImage_thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    if ((sdCameraImage.size() != 0) && spinnerItem.equals("Images")) {


                        ftp_UPLOAD_CameraImage();

                    }
                }
            });
            fotp_UPLOAD_CameraImage_thread.start();



            Thread ftp_UPLOAD_CameraVideo_thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    if ((sdCameraVideo.size() != 0) && spinnerItem.equals("Videos")) {


                        ftp_UPLOAD_CameraVideo();
                    }
                }
            });
            ftp_UPLOAD_CameraVideo_thread.start();

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(String file_url) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Uploads the picked images that are not yet on the server. It lists the remote names, writes
     * a PNG thumbnail for each new file into the local thumbnail folder, queues thumbnail then
     * file, and uploads the queue in order with a capacity check before each item. Afterwards it
     * hides the progress row and reloads the grid. It runs on a raw thread started by AsyncAll,
     * and any FTP or I/O failure ends the batch and is logged.
     */
    private void ftp_UPLOAD_CameraImage() {

        File fileLocal;
        Bitmap bMap;

        double progressInt;

        sdCameraImage_NotExistsOnFTP.clear();
        progressCountPercentageInt_CameraImage = 0;

        client_CameraImage = new FTPClient();

        try {

            client_CameraImage.connect(Variables.myFTP_Server);
            client_CameraImage.login(Variables.myFTP_Username, Variables.myFTP_Password);
            client_CameraImage.setType(FTPClient.TYPE_BINARY);

            // The tab name is the folder name, the same folder the listing in ftp_GET_Thumbnails
            // reads.
            client_CameraImage.changeDirectory(Variables.public_html + "/apps/PhoneCloud/accounts/" + username.toLowerCase() + "/CloudSky/" + spinnerItem);
            String[] names = client_CameraImage.listNames();

            for (String sdCameraImagePath : sdCameraImage) {

                String cameraImageName = sdCameraImagePath.substring(sdCameraImagePath.lastIndexOf('/') + 1);

                // A file counts as new when no remote entry has the same file name; the check
                // compares names only.
                if (!Arrays.asList(names).contains(cameraImageName)) {

                    // Create Thumbnail
                    bMap = ThumbnailUtils.createImageThumbnail(sdCameraImagePath, MediaStore.Images.Thumbnails.MINI_KIND);
                    try {

                        fileNameExtension = FilenameUtils.getExtension(cameraImageName);
                        // The thumbnail name keeps the dot and replaces the extension: for
                        // IMG_1.jpg the extension is jpg, the cut leaves IMG_1., and appending
                        // thumb gives IMG_1.thumb, which is the name the grid listing looks for.
                        fileNameThumbnail = cameraImageName.substring(0, cameraImageName.length() - fileNameExtension.length()) + "thumb";

                        OutputStream os;
                        File file_Thumb = new File(str_intCloudImageThumbnail + "/" + fileNameThumbnail);
                        os = new FileOutputStream(file_Thumb);

                        // PNG is lossless, so the quality value 85 has no effect.
                        bMap.compress(Bitmap.CompressFormat.PNG, 85, os);

                        os.flush();
                        os.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The thumbnail path is queued before its file, so each pair uploads thumbnail
                    // first.
                    sdCameraImage_NotExistsOnFTP.add(str_intCloudImageThumbnail + "/" + fileNameThumbnail);
                    sdCameraImage_NotExistsOnFTP.add(sdCameraImagePath);
                }
            }

            double counter = 1;

            for (String sdCameraImage_FileNotExistsOnFTP : sdCameraImage_NotExistsOnFTP) {

                fileLocal = new File(sdCameraImage_FileNotExistsOnFTP);

                // Capacity is checked before each queued item; once it is reached, the dialog is
                // posted for each remaining item and nothing more is sent.
                if ((Double.parseDouble(str_Used) >= Double.parseDouble(str_Package))) {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            dialog_CapacityReached();
                        }
                    });


                } else {

                    // For a thumbnail, the thumbnail path field is set and the data path gets the
                    // ".thumb" marker; for a real file, the data path is set. The listener reads
                    // these fields.
                    if ((sdCameraImage_FileNotExistsOnFTP).contains(".thumb")) {
                        fileNameCameraImageThumbnail_Int_abs = sdCameraImage_FileNotExistsOnFTP;
                        fileNameCameraImageData_abs = ".thumb";
                    } else {
                        fileNameCameraImageData_abs = sdCameraImage_FileNotExistsOnFTP;
                    }

                    // upload blocks until the transfer ends and calls the listener's started and
                    // completed on this thread.
                    client_CameraImage.upload(fileLocal, new MyTransferListener_CameraImage());

                    // Progress counts every queued item, thumbnails included: two picked images
                    // make four items, giving 25, 50, 75 and 100.
                    progressInt = (counter / sdCameraImage_NotExistsOnFTP.size()) * 100;

                    progressCountPercentageInt_CameraImage = (int) (progressInt);

                    counter = counter + 1;
                }
            }


            // The nested runOnUiThread runs its body immediately because the outer runnable is
            // already on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            ll_progress.setVisibility(View.GONE);
                        }
                    });

                    // Update grid view
                    ftp_GET_Thumbnails task = new ftp_GET_Thumbnails(CloudSky.this);
                    task.execute();

                }
            });

            // disconnect(true) sends QUIT before the connection is closed.
            client_CameraImage.disconnect(true);
        } catch (SocketException e) {
            e.printStackTrace();
            Log.v("LOG", "zzz_camera_image_SocketException4: " + e);
        } catch (IOException e) {
            e.printStackTrace();
            Log.v("LOG", "zzz_camera_image_IOException4: " + e);
        } catch (FTPException e) {
            e.printStackTrace();
            Log.v("LOG", "zzz_camera_image_FTPException4: " + e);
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
            Log.v("LOG", "zzz_camera_image_FTPIllegalReplyException4: " + e);
        } catch (FTPAbortedException e) {
            e.printStackTrace();
            Log.v("LOG", "zzz_camera_image_FTPAbortedException4: " + e);
        } catch (FTPDataTransferException e) {
            e.printStackTrace();
            Log.v("LOG", "zzz_camera_image_FTPDataTransferException4: " + e);
        } catch (FTPListParseException e) {
            e.printStackTrace();
            Log.v("LOG", "zzz_camera_image_FTPListParseException4: " + e);
        }
    }

    /**
     * Same steps as ftp_UPLOAD_CameraImage for picked videos, with video thumbnails and the video
     * listener, which deletes each original after it uploads; the client here is a local variable.
     */
    private void ftp_UPLOAD_CameraVideo() {
        File fileLocal;
        Bitmap bMap;

        double progressInt;

        sdCameraVideo_NotExistsOnFTP.clear();
        progressCountPercentageInt_CameraVideo = 0;

        FTPClient client = new FTPClient();

        try {
            client.connect(Variables.myFTP_Server);
            client.login(Variables.myFTP_Username, Variables.myFTP_Password);
            client.setType(FTPClient.TYPE_BINARY);

            client.changeDirectory(Variables.public_html + "/apps/PhoneCloud/accounts/" + username.toLowerCase() + "/CloudSky/" + spinnerItem);
            String[] names = client.listNames();

            for (String sdCameraVideoPath : sdCameraVideo) {

                String cameraVideoName = sdCameraVideoPath.substring(sdCameraVideoPath.lastIndexOf('/') + 1);

                if (!Arrays.asList(names).contains(cameraVideoName)) {

                    // Create Thumbnail
                    bMap = ThumbnailUtils.createVideoThumbnail(sdCameraVideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                    try {

                        fileNameExtension = FilenameUtils.getExtension(cameraVideoName);
                        // Same naming rule as for images: VID_1.mp4 becomes VID_1.thumb.
                        fileNameThumbnail = cameraVideoName.substring(0, cameraVideoName.length() - fileNameExtension.length()) + "thumb";

                        OutputStream os;
                        File file_Thumb = new File(str_intCloudVideoThumbnail + "/" + fileNameThumbnail);
                        os = new FileOutputStream(file_Thumb);

                        bMap.compress(Bitmap.CompressFormat.PNG, 85, os);

                        os.flush();
                        os.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    sdCameraVideo_NotExistsOnFTP.add(str_intCloudVideoThumbnail + "/" + fileNameThumbnail);
                    sdCameraVideo_NotExistsOnFTP.add(sdCameraVideoPath);
                }
            }

            double counter = 1;

            for (String sdCameraVideo_NotExistsOnFTPPAth : sdCameraVideo_NotExistsOnFTP) {

                fileLocal = new File(sdCameraVideo_NotExistsOnFTPPAth);


                if ((Double.parseDouble(str_Used) >= Double.parseDouble(str_Package))) {
                    runOnUiThread(new Runnable() {
                        public void run() {

                            dialog_CapacityReached();
                        }
                    });


                } else {

                    if ((sdCameraVideo_NotExistsOnFTPPAth).contains(".thumb")) {
                        fileNameCameraVideoThumbnail_Int_abs = sdCameraVideo_NotExistsOnFTPPAth;
                        fileNameCameraVideoData_abs = ".thumb";
                    } else {
                        fileNameCameraVideoData_abs = sdCameraVideo_NotExistsOnFTPPAth;
                    }

                    client.upload(fileLocal, new MyTransferListener_CameraVideo());

                    // Same counting as for images: one picked video makes two items, giving 50 and
                    // then 100.
                    progressInt = (counter / sdCameraVideo_NotExistsOnFTP.size()) * 100;

                    progressCountPercentageInt_CameraVideo = (int) (progressInt);

                    counter = counter + 1;
                }
            }


            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            ll_progress.setVisibility(View.GONE);
                        }
                    });

                    // Update grid view
                    ftp_GET_Thumbnails task = new ftp_GET_Thumbnails(CloudSky.this);
                    task.execute();

                }
            });

            client.disconnect(true);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (FTPException e) {
            e.printStackTrace();
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
        } catch (FTPAbortedException e) {
            e.printStackTrace();
        } catch (FTPDataTransferException e) {
            e.printStackTrace();
        } catch (FTPListParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the media store rows whose DATA column equals the file's absolute path, tries once
     * more if the file is still present, and returns true when it no longer exists. The array
     * named projection is passed as the selection arguments for the single placeholder.
     */
    public static boolean deleteUploadedFilesFromPicker(Context context, File file) {
        String[] projection = {file.getAbsolutePath()};
        String selection = MediaStore.Files.FileColumns.DATA + "=?";
        ContentResolver contentResolver = context.getContentResolver();
        Uri filesUri = MediaStore.Files.getContentUri("external");
        contentResolver.delete(filesUri, selection, projection);

        if (file.exists()) {
            contentResolver.delete(filesUri, selection, projection);
        }
        return !file.exists();
    }

    /**
     * Dialog that cannot be cancelled; its only button opens Upgrade and finishes this activity.
     * The upload paths post it to the UI thread.
     */
    private void dialog_CapacityReached() {

        dialog = new Dialog(CloudSky.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_capacity_reached);

        ImageButton ibOK = (ImageButton) dialog.findViewById(R.id.ibOK);
        ibOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), com.melroto.phonecloud.Upgrade.class);
                startActivity(intent);
                finish();

            }
        });

        dialog.show();
    }

    /**
     * Picker result: the "result" extra lists the chosen file paths, which are appended to the
     * image or video list for the current tab, then the progress row is shown and AsyncAll starts
     * the uploads. A cancel, or any other request code, does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); // Always call the superclass method first

        if (requestCode == OPEN_MEDIA_PICKER) {
            if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                ArrayList<String> selectionResult = imageReturnedIntent.getStringArrayListExtra("result");

                for (String singleResult : selectionResult) {
                    if (spinnerItem.equals("Images")) {
                        sdCameraImage.add(singleResult);
                    } else if (spinnerItem.equals("Videos")) {
                        sdCameraVideo.add(singleResult);
                    }
                }

                ll_progress.setVisibility(View.VISIBLE);
                AsyncAll task = new AsyncAll(getApplicationContext());
                task.execute();
            }
        }
    }

}
