/*
 * Uploads camera files from DCIM/Camera that are not yet in the user's FTP folder, each together
 * with a PNG thumbnail. AsyncAll.doInBackground runs ftp_UPLOAD_Camera for images and then for
 * videos, each only when its auto-backup value is "1" and the running flag passed in is not "1".
 * ftp_UPLOAD_Camera sets that kind's running flag in "SharedPrefFile" to "1" for its whole run and
 * resets it to "0" in finally. A caller that reads those flags before building a new AsyncAll
 * therefore skips a kind that is already uploading. The activity itself only shows an empty
 * layout; AsyncAll reads its two extension arrays.
 */
package com.melroto.phonecloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

/**
 * Holds AsyncAll, the camera auto-backup run that MyService starts on an instance made with new,
 * so AsyncAll works with the context it is given.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Extensions are matched case-sensitively with endsWith, so a name such as "IMG.JPG" matches
     * none of these.
     */
    String[] extArray_Image = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".tiff"};
    String[] extArray_Video = {".mp4", ".mpg", ".mpeg", ".avi", ".wmv", ".mov"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);
    }

    /**
     * Uploads the camera folder's images and/or videos (switched on with "1") that are not yet in the
     * account's CloudSky folders, each with its "<name>.thumb" PNG made as CloudSky makes it. The
     * camera originals stay on the device.
     */
    public class AsyncAll extends AsyncTask<String, Void, String> {

        /**
         * Used only to open the shared preferences in the constructor.
         */
        private Context context;
        SharedPreferences sharedPref;
        SharedPreferences.Editor sharedPrefEditor;

        Boolean isExecutedByService;
        String autoBackupSelected_Images, autoBackupSelected_Videos, username, str_Package, str_Used;
        String isRunning_ftp_UPLOAD_CameraImage_Service, isRunning_ftp_UPLOAD_CameraVideo_Service;

        public AsyncAll(Context context, Boolean isExecutedByService, String autoBackupSelected_Images, String autoBackupSelected_Videos,
                        String username, String str_Package, String str_Used,
                        String isRunning_ftp_UPLOAD_CameraImage_Service, String isRunning_ftp_UPLOAD_CameraVideo_Service) {
            this.context = context;
            this.isExecutedByService = isExecutedByService;
            this.autoBackupSelected_Images = autoBackupSelected_Images;
            this.autoBackupSelected_Videos = autoBackupSelected_Videos;
            this.username = username;
            this.str_Package = str_Package;
            this.str_Used = str_Used;
            this.isRunning_ftp_UPLOAD_CameraImage_Service = isRunning_ftp_UPLOAD_CameraImage_Service;
            this.isRunning_ftp_UPLOAD_CameraVideo_Service = isRunning_ftp_UPLOAD_CameraVideo_Service;

            // zzz Initializing Shared Preferences
            sharedPrefEditor = context.getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE).edit();
            sharedPref = context.getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);
        }

        @Override
        protected String doInBackground(String... strings) {

            // The running flags come from the constructor rather than from preferences, so they
            // reflect what the caller read when it built the task.
            if ("1".equals(autoBackupSelected_Images) && !"1".equals(isRunning_ftp_UPLOAD_CameraImage_Service)) {
                ftp_UPLOAD_Camera("Image", extArray_Image);
            }

            if ("1".equals(autoBackupSelected_Videos) && !"1".equals(isRunning_ftp_UPLOAD_CameraVideo_Service)) {
                ftp_UPLOAD_Camera("Video", extArray_Video);
            }

            return null;
        }

        /**
         * kind is "Image" or "Video": it names the FTP folder (CloudSky/Images or CloudSky/Videos), the
         * thumbnail folder pref, the running flag pref and the thumbnail maker.
         */
        private void ftp_UPLOAD_Camera(String kind, String[] extArray_Type) {

            String isRunning = "SharedPref_isRunning_ftp_UPLOAD_Camera" + kind + "_Service";
            // Thumbnails are written into the local folder stored under
            // SharedPref_str_intCloudImageThumbnail or SharedPref_str_intCloudVideoThumbnail
            // before they are uploaded.
            String str_intCloudThumbnail = sharedPref.getString("SharedPref_str_intCloud" + kind + "Thumbnail", "");
            ArrayList<String> sdCamera_NotExistsOnFTP = new ArrayList<>();

            // Set before the storage check, so the flag is "1" even on the early return; finally
            // resets it on that path too.
            sharedPrefEditor.putString(isRunning, "1");
            sharedPrefEditor.apply();

            FTPClient client = new FTPClient();

            // The storage check sits inside the try, so a non-numeric Used or Package value is
            // caught and logged, and finally still clears the flag; Used "1000" with Package
            // "1000" already stops the upload, because the test is >=.
            try {
                // Nothing is uploaded once the storage package is full
                if (Double.parseDouble(str_Used) >= Double.parseDouble(str_Package)) {
                    return;
                }

                client.connect(Variables.myFTP_Server);
                client.login(Variables.myFTP_Username, Variables.myFTP_Password);
                client.setType(FTPClient.TYPE_BINARY);

                // The username is lowercased for the path, so "Known" uploads into
                // accounts/known/CloudSky/Images; kind plus "s" gives Images or Videos.
                client.changeDirectory(Variables.public_html + "/apps/PhoneCloud/accounts/" + username.toLowerCase() + "/CloudSky/" + kind + "s");
                // A camera file is skipped when its exact name is already among these remote
                // names.
                String[] names = client.listNames();

                File[] sdCamera = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera").listFiles();

                for (File sdCameraFile : sdCamera) {

                    String cameraName = sdCameraFile.getName();

                    // A name can end with at most one extension in either array (".jpg" is not a
                    // suffix of ".jpeg"), so each file is queued at most once.
                    for (String ext : extArray_Type) {

                        if (cameraName.endsWith(ext) && !Arrays.asList(names).contains(cameraName)) {

                            // Create Thumbnail
                            Bitmap bMap;
                            if (kind.equals("Image")) {
                                // MINI_KIND asks for the mid-size thumbnail; the quality of 85
                                // passed to compress below has no effect, because PNG is lossless.
                                bMap = ThumbnailUtils.createImageThumbnail(sdCameraFile.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                            } else {
                                bMap = ThumbnailUtils.createVideoThumbnail(sdCameraFile.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                            }

                            // Example: "IMG_1.jpg" gets the thumbnail "IMG_1.thumb", and both
                            // names end up in the remote folder.
                            String fileNameThumbnail = FilenameUtils.removeExtension(cameraName) + ".thumb";
                            File file_Thumb = new File(str_intCloudThumbnail + "/" + fileNameThumbnail);

                            // A failed thumbnail write is only logged, and its path is still
                            // queued below.
                            try {
                                OutputStream os = new FileOutputStream(file_Thumb);
                                bMap.compress(Bitmap.CompressFormat.PNG, 85, os);
                                os.flush();
                                os.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Each thumbnail is queued before its original, so every pair is
                            // uploaded thumbnail first.
                            sdCamera_NotExistsOnFTP.add(file_Thumb.getPath());
                            sdCamera_NotExistsOnFTP.add(sdCameraFile.getPath());
                        }
                    }
                }

                // ftp4j's upload blocks until the transfer ends, so files go up one after another
                // on this background thread; an exception on one file skips the rest and jumps to
                // the catch.
                for (String sdCamera_FileNotExistsOnFTP : sdCamera_NotExistsOnFTP) {

                    client.upload(new File(sdCamera_FileNotExistsOnFTP), new FTPDataTransferListener() {

                        public void started() {
                        }

                        public void transferred(int i) {
                        }

                        // Called once for each file that finishes, thumbnails and originals alike.
                        public void completed() {
                            // The thumbnail is removed after its upload; the camera original stays
                            File thumbnail = new File(sdCamera_FileNotExistsOnFTP);
                            // Only paths containing ".thumb" are deleted, so camera originals,
                            // whose names lack it, stay on the device.
                            if (thumbnail.exists() && sdCamera_FileNotExistsOnFTP.contains(".thumb")) {
                                thumbnail.delete();
                            }

                            // Written after every finished file, so a run with many files sets
                            // this key to "1" many times.
                            sharedPrefEditor.putString("SharedPref_isGetStorageUpdate", "1");
                            sharedPrefEditor.apply();
                        }

                        public void aborted() {
                        }

                        public void failed() {
                        }
                    });
                }

                // disconnect(true) sends QUIT before closing; an exception earlier in the try
                // skips this call.
                client.disconnect(true);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit path, so the flag is "0" whenever this method has returned.
                sharedPrefEditor.putString(isRunning, "0");
                sharedPrefEditor.apply();
            }
        }
    }
}
