/*
 * Drives the launcher CheckPermission and ServiceInitializer from a fresh install, and tests
 * MyService on its own. The launch tests check which folders and path preferences set-up creates,
 * which screen ServiceInitializer routes to for each login state, and what happens with no
 * validated network or with storage permission denied. answer() feeds a permission result into the
 * launcher as Android would. The service tests start MyService directly, call onStartCommand, and
 * wait on the preferences its timer writes, stopping the timer at the end so no ticks leak into
 * later tests.
 */
package com.melroto.phonecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The launcher's set-up, the routing of ServiceInitializer, and the background service. */
public class LaunchTest extends AppTest {

    @Test
    public void freshInstallMakesTheFoldersAndReachesUserLogin() {
        CheckPermission launcher = launch();
        // Restore folders live on external storage under PhoneCloud/Restore, while shares, snaps
        // and thumbnails live in the app's private files directory.
        File external = new File(Environment.getExternalStorageDirectory(), "PhoneCloud/Restore");
        for (String dir : new String[]{"Cloud/Image", "Cloud/Video", "Private/Image", "Private/Videos"}) {
            assertTrue(dir, new File(external, dir).isDirectory());
        }
        File internal = new File(context.getFilesDir(), "PhoneCloud");
        for (String dir : new String[]{"Share", "Private/Snaps", "Thumbnail/Cloud/Images", "Thumbnail/Cloud/Videos", "Thumbnail/Private/Images", "Thumbnail/Private/Videos"}) {
            assertTrue(dir, new File(internal, dir).isDirectory());
        }
        // The saved paths must be the exact folders created above, compared as full path strings.
        assertEquals(new File(external, "Cloud/Image").toString(), prefs.getString("SharedPref_str_extRestore_CloudImageRestore", null));
        assertEquals(new File(internal, "Thumbnail/Cloud/Images").toString(), prefs.getString("SharedPref_str_intCloudImageThumbnail", null));
        // The private thumbnail preference points at the parent Thumbnail/Private folder, not at
        // its Images or Videos child.
        assertEquals(new File(internal, "Thumbnail/Private").toString(), prefs.getString("SharedPref_str_intPrivateThumbnail", null));
        assertTrue(launcher.isFinishing());

        ServiceInitializer initializer = next(launcher, ServiceInitializer.class);
        // ServiceInitializer must start MyService on the way to the next screen.
        assertEquals(MyService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        next(initializer, UserLogin.class);
    }

    @Test
    public void loggedInAccountReachesCloudSkyOrItsPasswordGate() {
        prefs.edit().putString("SharedPref_isLoggedIn", "true").putString("SharedPref_username", "routing").apply();
        // A logged-in account with no password setting goes straight to CloudSky; setting cloud
        // password access to "ON" sends the same account to the gate instead.
        next(next(launch(), ServiceInitializer.class), CloudSky.class);
        prefs.edit().putString("SharedPref_isCloudPasswordAccess", "ON").apply();
        next(next(launch(), ServiceInitializer.class), CloudSkyLogin.class);
    }

    @Test
    public void noValidatedNetworkStopsWithItsToast() {
        setNetwork(false);
        CheckPermission launcher = launch();
        assertEquals("Internet Connection Not Available", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
        // Set-up stops before any folder is made, so the PhoneCloud root must not exist.
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "PhoneCloud").exists());
    }

    @Test
    public void deniedPermissionsAskAgainOrGoOnWithTheSettingsToast() {
        shadowOf((Application) context).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CheckPermission launcher = launch();
        // The request is kept as an object so a later request can be told apart by identity.
        Object firstRequest = shadowOf(launcher).getLastRequestedPermission();
        assertNotNull(firstRequest);
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // When the rationale should be shown, a denial opens a dialog, and its positive button
        // must ask for the permissions again.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        answer(launcher, asked, denied);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new request object, rather than the first one, proves that the permissions were asked
        // for a second time.
        assertNotSame("asked again", firstRequest, shadowOf(launcher).getLastRequestedPermission());

        // With no rationale, the denial must show the settings toast and still carry on with
        // set-up.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        answer(launcher, asked, denied);
        assertTrue(ShadowToast.showedToast("Go to settings and enable permissions"));
        boolean setUpWentOn = false;
        // Every started activity is drained, because ServiceInitializer need not be the first one
        // started; intents with no component are skipped.
        for (Intent i; (i = shadowOf(launcher).getNextStartedActivity()) != null; ) {
            setUpWentOn |= i.getComponent() != null && i.getComponent().getClassName().equals(ServiceInitializer.class.getName());
        }
        assertTrue(setUpWentOn);
    }

    /** Delivers the user's answer as Android does, which also ends the pending request. */
    static void answer(CheckPermission launcher, String[] permissions, int[] results) {
        // Without clearing this flag, the launcher would still count the first request as pending,
        // and the rationale's new request could not be observed.
        ReflectionHelpers.setField(launcher, "mHasCurrentPermissionsRequest", false);
        launcher.onRequestPermissionsResult(CheckPermission.REQUEST_ID_MULTIPLE_PERMISSIONS, permissions, results);
    }

    @Test
    public void serviceRunsInTheForegroundAndIsRestartedWhenDestroyed() {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // create() alone must already put the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        service.onDestroy();
        // After onDestroy the service must ask for itself to be started again; the check peeks at
        // the started service so it stays queued.
        waitFor(() -> {
            Intent started = shadowOf((Application) context).peekNextStartedService();
            return started != null && started.getComponent().getClassName().equals(MyService.class.getName());
        });
    }

    @Test
    public void lockCountdownClearsThePrivateLockAtZero() {
        prefs.edit().putString("SharedPref_privateAccessLock", "1").apply();
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // Setting the countdown to 2 lets the lock clear after a couple of ticks instead of after
        // a full lock period.
        service.counterAccessLock = 2;
        service.onStartCommand(null, 0, 1);
        // On reaching zero the tick must write "0" to both the lock flag and the remaining time.
        waitFor(() -> "0".equals(prefs.getString("SharedPref_privateAccessLock", "")));
        assertEquals("0", prefs.getString("SharedPref_privateAccessLockTime", ""));
        service.stoptimertask();
    }

    @Test
    public void secondStartCommandKeepsOneTimerTicking() {
        prefs.edit().putString("SharedPref_privateAccessLock", "1").apply();
        MyService service = Robolectric.buildService(MyService.class).create().get();
        long started = System.currentTimeMillis();
        service.onStartCommand(null, 0, 1);
        service.onStartCommand(null, 0, 2);
        // The saved time must count down from MyService.privateAccessLockTime, and reaching one
        // below it must take at least two seconds; a second timer started by the repeated
        // onStartCommand would double the ticks and get there sooner.
        waitFor(() -> String.valueOf(MyService.privateAccessLockTime - 1).equals(prefs.getString("SharedPref_privateAccessLockTime", "")));
        assertTrue("one tick a second", System.currentTimeMillis() - started >= 2000);
        service.stoptimertask();
    }
}
