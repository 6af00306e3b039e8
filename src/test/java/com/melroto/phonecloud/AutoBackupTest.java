/*
 * Tests the camera auto-backup against the stub server. Images put in the emulated camera folder
 * are uploaded, each with a thumbnail, into the account's CloudSky/Images folder. The first test
 * starts the backup through MyService's timer and then runs AsyncAll again directly to show that
 * only new files are sent. The second shows that a full package, or a running flag already set,
 * uploads nothing. Each test polls the preference under IMAGES while the main looper idles.
 */
package com.melroto.phonecloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

/** The camera auto-backup run that MyService starts. */
public class AutoBackupTest extends AppTest {

    /**
     * Preference key of the image upload's running flag: a finished run leaves "0", and the test
     * writes "1" itself to stand for an upload still in progress.
     */
    static final String IMAGES = "SharedPref_isRunning_ftp_UPLOAD_CameraImage_Service";

    /**
     * dir.list() gives no order, so the names are sorted before they are compared as arrays; a
     * missing folder gives null and fails here.
     */
    static String[] names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    /** One run as MyService makes it, followed to its end. */
    void run(String user, String pkg, String used, String imageFlag) {
        // The tests vary user, pkg, used and imageFlag; passing used equal to pkg is the
        // full-package case, and imageFlag carries the running flag in.
        AsyncTask<String, Void, String> task = new MainActivity().new AsyncAll(context, true, "1", "0", user, pkg, used, imageFlag, "0").execute();
        // waitFor idles the main looper on each pass, so onPostExecute has run before the FINISHED
        // status ends the wait.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void serviceTickUploadsNewCameraImagesWithThumbnailsOnce() throws Exception {
        String user = account("backup");
        image(camera(), "a.jpg", Color.RED);
        image(camera(), "b.png", Color.BLUE);
        prefs.edit().putString("SharedPref_isAutoBackup_CameraImages", "ON").apply();
        Robolectric.buildActivity(CloudSky.class).setup();
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // 5368709120 is 5 × 1073741824 bytes, the package value the service holds once created;
        // the direct runs pass the same value as pkg.
        assertEquals("5368709120", service.str_Package);
        service.counter = 60;
        service.onStartCommand(null, 0, 1);
        waitFor(() -> "0".equals(prefs.getString(IMAGES, "")));
        // Stops the service's timer so that it does not start another run during the checks below.
        service.stoptimertask();
        File images = new File(accountDir(user), "CloudSky/Images");
        // Each image gets a <base>.thumb beside it: a.jpg gives a.thumb and b.png gives b.thumb.
        assertArrayEquals(new String[]{"a.jpg", "a.thumb", "b.png", "b.thumb"}, names(images));
        assertNotNull(BitmapFactory.decodeFile(new File(images, "a.thumb").getPath()));
        assertEquals("1", prefs.getString("SharedPref_isGetStorageUpdate", ""));

        File first = new File(images, "a.jpg");
        // The uploaded copy's time is set to 0 so that a second upload of a.jpg would show up as a
        // changed time at the check further down.
        first.setLastModified(0);
        image(camera(), "c.jpg", Color.GREEN);
        run(user, "5368709120", "0", "0");
        assertArrayEquals(new String[]{"a.jpg", "a.thumb", "b.png", "b.thumb", "c.jpg", "c.thumb"}, names(images));
        assertEquals(0, first.lastModified());
        assertEquals("0", prefs.getString(IMAGES, ""));
    }

    @Test
    public void fullPackageOrARunningUploadUploadsNothing() throws Exception {
        String user = account("backupfull");
        image(camera(), "d.jpg", Color.RED);
        run(user, "5368709120", "5368709120", "0");
        assertEquals("0", prefs.getString(IMAGES, ""));
        prefs.edit().putString(IMAGES, "1").apply();
        // With the running flag already "1", the run must neither upload d.jpg nor reset the flag.
        run(user, "5368709120", "0", "1");
        assertEquals("1", prefs.getString(IMAGES, ""));
        assertEquals(0, new File(accountDir(user), "CloudSky/Images").list().length);
    }
}
