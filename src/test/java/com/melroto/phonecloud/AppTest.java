package com.melroto.phonecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared set-up of the tests: one server replacement for the run, the device state, and the app's own steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static StubServer server;
    Context context;
    SharedPreferences prefs;

    @Before
    public void setUpDevice() throws Exception {
        if (server == null) server = StubServer.start(Files.createTempDirectory("stubserver").toFile());
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setNetwork(true);
        ActivityAccessPrivate.wrongPinCount = 0; // a new run of the app
    }

    void setNetwork(boolean validated) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        if (validated) shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    /** Runs the main looper until the condition holds; background tasks post their results there. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** The launcher as Android starts it: makes the folders, stores the paths and opens ServiceInitializer. */
    CheckPermission launch() {
        return Robolectric.buildActivity(CheckPermission.class).setup().get();
    }

    /** Starts the activity that the given one started last, as Android would, and checks its class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** An account on the server, made by its sign-up script: e-mail <name>@mail.example, password secret1, PIN 1234. */
    static void signUp(String name) throws Exception {
        assertEquals(200, post("/userSignUp.php?pUsername=" + name + "&pEmail=" + name + "@mail.example&pPassword=secret1&pPin=1234"));
    }

    /** An account with the folders UserRegister makes, logged in on the device; the launch's own start is put aside. */
    String account(String name) throws Exception {
        signUp(name);
        for (String area : new String[]{"CloudSky", "CloudPrivate"}) {
            for (String kind : new String[]{"Images", "Videos"}) new File(accountDir(name), area + "/" + kind).mkdirs();
        }
        launch();
        shadowOf((Application) context).clearNextStartedActivities();
        prefs.edit().putString("SharedPref_username", name).putString("SharedPref_password", UserLogin.hashPassword("secret1"))
                .putString("SharedPref_isLoggedIn", "true").apply();
        return name;
    }

    static int post(String script) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Variables.myDomain_https + Variables.myPHPDir + script).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) { in.readAllBytes(); }
        return c.getResponseCode();
    }

    static File accountDir(String name) {
        return new File(server.dataDir(), Variables.public_html + Variables.myAccounts + "/" + name);
    }

    /** A real image file of one colour, as a camera would leave it. */
    static File image(File dir, String name, int color) throws Exception {
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static File camera() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    }
}
