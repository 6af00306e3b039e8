/*
 * Gatekeeper activity run before the rest of the app. It makes sure both external-storage
 * permissions are held and builds a fixed folder tree under external storage and under the app's
 * private files directory. It records those paths, a network-interface hardware address and the
 * login flag in "SharedPrefFile", then opens ServiceInitializer and finishes. Control goes from
 * onCreate to checkAndRequestPermissions, then either straight on or, when a request was needed,
 * through onRequestPermissionsResult. The folder steps chain mkdirExternal → mkdirInternal →
 * callNextActivity, so the activity finishes only at the end of that chain.
 */
package com.melroto.phonecloud;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckPermission extends AppCompatActivity {

    String TAG = "TAG";

    /**
     * Reader and editor both use the same file, and apply updates the in-memory values at once, so
     * later reads through sharedPref see what the editor put.
     */
    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;

    /**
     * Set in onCreate. It names the top folder under both roots, so every stored path follows this
     * label.
     */
    String appName;

    /**
     * Request code for requestPermissions. onRequestPermissionsResult ignores results that carry
     * any other code.
     */
    public final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * The initial "false" is replaced in onCreate by the stored value, or "" when none is stored.
     * callNextActivity writes that value back unchanged.
     */
    String isLoggedIn = "false";
    String isCloudPasswordAccess;

    Boolean isInternetOnline;

    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);

        appName = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();

        // zzz Initializing Shared Preferences
        sharedPrefEditor = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE).edit();
        sharedPref = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);

        isLoggedIn = sharedPref.getString("SharedPref_isLoggedIn", "");
        isCloudPasswordAccess = sharedPref.getString("SharedPref_isCloudPasswordAccess", "");

        // The network check runs only when both permissions are already held. Otherwise this call
        // starts the system request, and the flow resumes in onRequestPermissionsResult, which
        // does not check the network.
        if (CheckPermission.this.checkAndRequestPermissions()) {
            isInternetOnline = isNetworkOnline(getApplicationContext());

            // Without a validated network only a toast appears. No folders are made and the
            // activity stays on the empty layout.
            if (isInternetOnline) {
                callMakeLocalDirs();
            } else {
                Toast.makeText(CheckPermission.this, "Internet Connection Not Available", Toast.LENGTH_LONG).show();
            }
        }
    }

    // zzz Checking active Internet Connection
    public static boolean isNetworkOnline(Context context) {
        // Starts false, so missing capabilities or any exception yield false.
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(context.CONNECTIVITY_SERVICE);
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());

            // VALIDATED means the system has validated connectivity on the network, which is
            // stricter than just having a link.
            if (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Returns true only when READ and WRITE external storage are both already granted. Otherwise
     * it requests just the missing ones in one call and returns false. The answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        String[] PERMISSIONS;
        int readExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (readExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            PERMISSIONS = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }

        return true;
    }

    /**
     * Handles the reply to checkAndRequestPermissions. An empty grantResults, as when the request
     * is interrupted, leaves the activity idle with nothing done.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            // zzz Creating a Map of Permissions and the Status
            Map<String, Integer> perms = new HashMap<>();
            // Prefilled as granted because only missing permissions were requested. For example,
            // if only WRITE was asked for, permissions holds just WRITE and READ keeps this
            // granted entry.
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            if (grantResults.length > 0) {
                // Indexes grantResults by the permissions index, relying on both arrays having the
                // same length and order.
                for(int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                // zzz checking if permissions are granted
                if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    callMakeLocalDirs();
                } else {
                    // A rationale means the user denied but can still be asked. OK in the dialog
                    // requests again; Cancel does nothing and leaves the activity open.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showDialogOK("SMS and Location Services Permission required for this app",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE :
                                                checkAndRequestPermissions();
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE :
                                                break;
                                        }
                                    }
                                });
                    } else {
                        // Without a rationale the system will not show the request again. The user
                        // is pointed to settings, and the flow still continues into the folder
                        // setup.
                        Toast.makeText(this,"Go to settings and enable permissions",Toast.LENGTH_LONG).show();
                        callMakeLocalDirs();
                    }
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(CheckPermission.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    /**
     * Returns the hardware address of the interface named p2p0 (any case) as upper-case hex pairs
     * joined by colons. For example, bytes {0x0A, 0x1B} build "0A:1B:", then the trailing colon is
     * cut to give "0A:1B". Returns "" when there is no such interface, its address is null or
     * empty, or any exception is swallowed by the empty catch.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("p2p0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    continue;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:",b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Single entry to the folder setup, used from both onCreate and onRequestPermissionsResult.
     */
    private void callMakeLocalDirs() {
        mkdirExternal();
    }

    /**
     * Builds appName/Restore under the external storage root, with Cloud and Private branches that
     * each hold an image and a video folder. It stores the four leaf paths and then moves on to
     * mkdirInternal.
     */
    private void mkdirExternal() {
        File externalRoot = Environment.getExternalStorageDirectory();

        // Restore folders on external storage
        File mkdirPath_appName = new File(externalRoot + "/" + appName);
        File mkdirPath_Restore = new File(externalRoot + "/" + appName + "/Restore");
        File mkdirPath_Cloud = new File(externalRoot + "/" + appName + "/Restore/Cloud");
        File mkdirPath_Private = new File(externalRoot + "/" + appName + "/Restore/Private");
        File mkdirPath_cloudImageRestore = new File(externalRoot + "/" + appName + "/Restore/Cloud/Image");
        File mkdirPath_cloudVideoRestore = new File(externalRoot + "/" + appName + "/Restore/Cloud/Video");
        File mkdirPath_privateImageRestore = new File(externalRoot + "/" + appName + "/Restore/Private/Image");
        File mkdirPath_privateVideoRestore = new File(externalRoot + "/" + appName + "/Restore/Private/Videos");
        List<File> filesToMake = new ArrayList<>();
        filesToMake.add(mkdirPath_appName);
        filesToMake.add(mkdirPath_Restore);
        filesToMake.add(mkdirPath_Cloud);
        filesToMake.add(mkdirPath_Private);
        filesToMake.add(mkdirPath_cloudImageRestore);
        filesToMake.add(mkdirPath_cloudVideoRestore);
        filesToMake.add(mkdirPath_privateImageRestore);
        filesToMake.add(mkdirPath_privateVideoRestore);

        // Folders that already exist are skipped, so a repeat run creates nothing and shows no
        // toast. On a fresh device each of the eight entries is new, giving eight toasts. mkdirs
        // also creates missing parents.
        for(File file: filesToMake) {
            if((!file.exists()) && (!file.isDirectory())) {
                // A false result is not reported, and the path is still stored below.
                if (file.mkdirs()){
                    Toast.makeText(getApplicationContext(),"Building Structure..",Toast.LENGTH_LONG).show();
                }
            }
        }

        String str_extRestore_AppName = mkdirPath_appName.toString();
        String str_extRestore_Restore = mkdirPath_Restore.toString();
        String str_extRestore_CloudImageRestore = mkdirPath_cloudImageRestore.toString();
        String str_extRestore_CloudVideoRestore = mkdirPath_cloudVideoRestore.toString();
        String str_extRestore_PrivateImageRestore = mkdirPath_privateImageRestore.toString();
        String str_extRestore_PrivateVideoRestore = mkdirPath_privateVideoRestore.toString();

        // zzz zzz writing paths to shared preferences
        sharedPrefEditor.putString("SharedPref_str_extRestore_CloudImageRestore", str_extRestore_CloudImageRestore);
        sharedPrefEditor.putString("SharedPref_str_extRestore_CloudVideoRestore", str_extRestore_CloudVideoRestore);
        sharedPrefEditor.putString("SharedPref_str_extRestore_PrivateImageRestore", str_extRestore_PrivateImageRestore);
        sharedPrefEditor.putString("SharedPref_str_extRestore_PrivateVideoRestore", str_extRestore_PrivateVideoRestore);
        sharedPrefEditor.apply();

        mkdirInternal();
    }

    /**
     * Same pattern in the private files directory: Share, Private/Snaps and a Thumbnail tree split
     * into Cloud and Private, each with Images and Videos. All ten paths are stored, then
     * callNextActivity runs.
     */
    private void mkdirInternal() {
        File internalRoot = new File(getFilesDir().getAbsolutePath());

        File mkdirPath_appName = new File(internalRoot + "/" + appName);
        File mkdirPath_intShare = new File(internalRoot + "/" + appName + "/Share");
        // Private is not in the list itself; mkdirs creates it as the parent of Snaps.
        File mkdirPath_intPrivateSnaps = new File(internalRoot + "/" + appName + "/Private/Snaps");

        // zzz Thumbnails
        File mkdirPath_intThumbnail = new File(internalRoot + "/" + appName + "/Thumbnail");
        File mkdirPath_intCloudThumbnail = new File(internalRoot + "/" + appName + "/Thumbnail/Cloud");
        File mkdirPath_intPrivateThumbnail = new File(internalRoot + "/" + appName + "/Thumbnail/Private");
        File mkdirPath_intCloudImageThumbnail = new File(internalRoot + "/" + appName + "/Thumbnail/Cloud/Images");
        File mkdirPath_intCloudVideoThumbnail = new File(internalRoot + "/" + appName + "/Thumbnail/Cloud/Videos");
        File mkdirPath_intPrivateImageThumbnail = new File(internalRoot + "/" + appName + "/Thumbnail/Private/Images");
        File mkdirPath_intPrivateVideoThumbnail = new File(internalRoot + "/" + appName + "/Thumbnail/Private/Videos");

        List<File> filesToMake = new ArrayList<>();
        filesToMake.add(mkdirPath_appName);
        filesToMake.add(mkdirPath_intShare);
        filesToMake.add(mkdirPath_intPrivateSnaps);
        filesToMake.add(mkdirPath_intThumbnail);
        filesToMake.add(mkdirPath_intCloudThumbnail);
        filesToMake.add(mkdirPath_intPrivateThumbnail);
        filesToMake.add(mkdirPath_intCloudImageThumbnail);
        filesToMake.add(mkdirPath_intCloudVideoThumbnail);
        filesToMake.add(mkdirPath_intPrivateImageThumbnail);
        filesToMake.add(mkdirPath_intPrivateVideoThumbnail);

        for(File file: filesToMake) {
            if((!file.exists()) && (!file.isDirectory())) {
                if (file.mkdirs()){
                    Toast.makeText(getApplicationContext(),"Building Structure..",Toast.LENGTH_LONG).show();
                }
            }
        }

        String str_intAppName = mkdirPath_appName.toString();
        String str_intShare = mkdirPath_intShare.toString();
        String str_intPrivateSnaps = mkdirPath_intPrivateSnaps.toString();
        String str_intThumbnail = mkdirPath_intThumbnail.toString();

        String str_intCloudThumbnail = mkdirPath_intCloudThumbnail.toString();
        String str_intPrivateThumbnail = mkdirPath_intPrivateThumbnail.toString();
        String str_intCloudImageThumbnail = mkdirPath_intCloudImageThumbnail.toString();
        String str_intCloudVideoThumbnail = mkdirPath_intCloudVideoThumbnail.toString();
        String str_intPrivateImageThumbnail = mkdirPath_intPrivateImageThumbnail.toString();
        String str_intPrivateVideoThumbnail = mkdirPath_intPrivateVideoThumbnail.toString();

        // zzz zzz writing paths to shared preferences
        sharedPrefEditor.putString("SharedPref_str_intAppName", str_intAppName);
        sharedPrefEditor.putString("SharedPref_str_intShare", str_intShare);
        sharedPrefEditor.putString("SharedPref_str_intPrivateSnaps", str_intPrivateSnaps);
        sharedPrefEditor.putString("SharedPref_str_intThumbnail", str_intThumbnail);
        sharedPrefEditor.putString("SharedPref_str_intCloudThumbnail", str_intCloudThumbnail);
        sharedPrefEditor.putString("SharedPref_str_intPrivateThumbnail", str_intPrivateThumbnail);
        sharedPrefEditor.putString("SharedPref_str_intCloudImageThumbnail", str_intCloudImageThumbnail);
        sharedPrefEditor.putString("SharedPref_str_intCloudVideoThumbnail", str_intCloudVideoThumbnail);
        sharedPrefEditor.putString("SharedPref_str_intPrivateImageThumbnail", str_intPrivateImageThumbnail);
        sharedPrefEditor.putString("SharedPref_str_intPrivateVideoThumbnail", str_intPrivateVideoThumbnail);
        sharedPrefEditor.apply();

        callNextActivity();
    }

    /**
     * Stores the p2p0 address (possibly "") and the login flag read in onCreate, then opens
     * ServiceInitializer. Finishing keeps Back from returning to this empty screen.
     */
    private void callNextActivity() {
        String macAddress = CheckPermission.getMacAddr();
        sharedPrefEditor.putString("SharedPref_macAddress", macAddress);
        sharedPrefEditor.putString("SharedPref_isLoggedIn", isLoggedIn);
        sharedPrefEditor.apply();
        Log.d(TAG, "zzz_isLoggedIn:  " + isLoggedIn);

        intent = new Intent(getApplicationContext(), ServiceInitializer.class);
        startActivity(intent);
        finish();
    }
}
