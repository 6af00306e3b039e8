/*
 * Drives the account screens under Robolectric. Each test builds a real activity, types into its
 * fields and clicks its buttons. It then waits for a toast or a started activity, and finally
 * checks preferences, account folders or direct server answers. Network failure is simulated in
 * two ways: serverDown points Variables.myDomain_https at a port that was just closed, and
 * breakingServer answers with a truncated body. Because Variables is static, each such test puts
 * the original address back in finally.
 */
package com.melroto.phonecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/** Sign-up, log-in, the lost password, and the password and PIN changes of Settings, through the app's screens against the server replacement. */
public class AccountTest extends AppTest {

    /**
     * Works for an activity or a dialog, since each has its own findViewById; the found view must
     * be an EditText or the cast throws.
     */
    static void type(Object view, int id, String text) {
        ((EditText) (view instanceof Dialog ? ((Dialog) view).findViewById(id) : ((Activity) view).findViewById(id))).setText(text);
    }

    static <T extends Activity> T build(Class<T> type) {
        // Each activity gets KEY_fromActivity "MainActivityCloud" and goes through setup, so
        // onCreate, onStart and onResume have all run before the test touches it.
        return Robolectric.buildActivity(type, new Intent().putExtra("KEY_fromActivity", "MainActivityCloud")).setup().get();
    }

    static void waitForStart(Activity a) {
        // peek leaves the started intent queued, so next can still consume it afterwards.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    }

    static void waitForToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** The answer of one of the server's scripts. */
    static String reply(String script) throws Exception {
        // The parameters are written into the script string, so they travel in the URL even though
        // the method is POST.
        HttpURLConnection c = (HttpURLConnection) new URL(Variables.myDomain_https + Variables.myPHPDir + script).openConnection();
        c.setRequestMethod("POST");
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes()); }
    }

    /** Points the app at a closed port, as when the server can't be reached; returns the server's address to restore. */
    static String serverDown() throws Exception {
        String server = Variables.myDomain_https;
        // Port 0 picks a free port; the socket closes at the end of the try, so nothing listens
        // there and connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Variables.myDomain_https = "http://127.0.0.1:" + closed.getLocalPort();
        }
        return server;
    }

    /** A web server whose every answer breaks off: it promises a body and ends the connection without it. */
    static ServerSocket breakingServer() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket s = socket.accept()) {
                    // Promising 100 body bytes and sending none makes the client reach end of
                    // stream early, so reading the reply fails after the headers.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n".getBytes());
                    s.shutdownOutput();
                    // Reading the request until the client closes keeps each connection open until
                    // the client gives up; the loop then accepts the next request.
                    s.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (IOException e) {
                    // Any IOException ends the thread, including the one accept throws when the
                    // test closes the socket.
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if the accept loop is still running when the
        // tests end.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    UserRegister register(String user, String email) {
        return register(user, email, "secret1");
    }

    UserRegister register(String user, String email, String password) {
        UserRegister reg = build(UserRegister.class);
        type(reg, R.id.edUsername, user);
        type(reg, R.id.edEmail, email);
        type(reg, R.id.edPassword, password);
        type(reg, R.id.edConfirmPassword, password);
        // Every registration through this helper uses the PIN "1234".
        type(reg, R.id.edPin, "1234");
        reg.findViewById(R.id.bntSubmit).performClick();
        return reg;
    }

    UserLogin login(String user, String password) {
        UserLogin login = build(UserLogin.class);
        type(login, R.id.edUsername, user);
        type(login, R.id.edPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void registerMakesTheSevenFoldersAndReachesCloudSky() {
        UserRegister reg = register("NewUser", "newuser@mail.example");
        waitForStart(reg);
        next(reg, CloudSky.class);
        // The empty name checks the account root itself, then both areas and their Images and
        // Videos folders, seven directories in all.
        for (String dir : new String[]{"", "CloudSky", "CloudPrivate", "CloudSky/Images", "CloudSky/Videos", "CloudPrivate/Images", "CloudPrivate/Videos"}) {
            assertTrue(dir, new File(accountDir("newuser"), dir).isDirectory());
        }
        // The username is stored in lowercase, although "NewUser" was typed.
        assertEquals("newuser", prefs.getString("SharedPref_username", ""));
        assertEquals("true", prefs.getString("SharedPref_isLoggedIn", ""));
    }

    @Test
    public void registerRefusesABadEmailAndAnswersTakenNames() throws Exception {
        signUp("taken");
        // The toast is read at once, without waitFor, so this refusal is expected to appear
        // synchronously from the click.
        UserRegister reg = register("someone", "someone@mail");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.edEmail, "taken@mail.example");
        reg.findViewById(R.id.bntSubmit).performClick();
        waitForToast("This email is already registered");
        // get consumes the queue and confirms that nothing was started.
        assertNull(shadowOf(reg).getNextStartedActivity());
        // A username that differs from a taken one only in case leads to UserLogin instead of an
        // error toast.
        waitForStart(reg = register("Taken", "other@mail.example"));
        next(reg, UserLogin.class);
    }

    @Test
    public void loginTabOpensUserLogin() {
        UserRegister reg = build(UserRegister.class);
        reg.findViewById(R.id.ibTopLogin).performClick();
        next(reg, UserLogin.class);
    }

    @Test
    public void loginStoresTheAccountAndReachesCloudSky() throws Exception {
        signUp("known");
        UserLogin login = login("Known", "secret1");
        waitForStart(login);
        next(login, CloudSky.class);
        assertEquals("Known", prefs.getString("SharedPref_username", ""));
        // The stored password is compared through checkPassword rather than as text, so the
        // preference only has to hold a form that checkPassword accepts.
        assertTrue(UserLogin.checkPassword("secret1", prefs.getString("SharedPref_password", "")));
        assertEquals("true", prefs.getString("SharedPref_isLoggedIn", ""));
    }

    @Test
    public void aPasswordWithAnAmpersandAndAHashRegistersAndLogsIn() {
        // Unencoded, & would split a query and # would cut it off, so this checks that such a
        // password survives as a form value at both register and login.
        UserRegister reg = register("amp", "amp@mail.example", "pass&word#1");
        waitForStart(reg);
        next(reg, CloudSky.class);
        UserLogin login = login("amp", "pass&word#1");
        waitForStart(login);
        next(login, CloudSky.class);
    }

    @Test
    public void loginShowsTheServersRefusalAndSendsUnknownUsersToRegister() throws Exception {
        signUp("refused");
        UserLogin login = login("refused", "wrong12");
        waitForToast("Incorrect Password");
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves isLoggedIn unset.
        assertEquals("", prefs.getString("SharedPref_isLoggedIn", ""));
        waitForStart(login = login("nobody", "secret1"));
        next(login, UserRegister.class);
    }

    @Test
    public void loginWithoutServerAsksToCheckTheConnection() throws Exception {
        String server = serverDown();
        try {
            login("known", "secret1");
            // finally restores the address even if the wait fails, because Variables is static and
            // shared by later tests.
            waitForToast("Please check your connection");
        } finally {
            Variables.myDomain_https = server;
        }
    }

    @Test
    public void anAnswerThatBreaksOffStillEndsEachRequest() throws Exception {
        // Each of the three screens must still end its request with its own error toast when the
        // body breaks off.
        String server = Variables.myDomain_https;
        try (ServerSocket broken = breakingServer()) {
            Variables.myDomain_https = "http://127.0.0.1:" + broken.getLocalPort();
            login("broken", "secret1");
            waitForToast("Error: Failed to login");
            register("broken", "broken@mail.example");
            waitForToast("Error Registering");
            build(Settings.class).findViewById(R.id.ibChangePassword).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            type(dialog, R.id.edNewPassword, "newpass1");
            type(dialog, R.id.edConfirmNewPassword, "newpass1");
            dialog.findViewById(R.id.ibOK).performClick();
            waitForToast("Error: Failed to Change Authentication");
        } finally {
            Variables.myDomain_https = server;
        }
    }

    @Test
    public void forgotPasswordMailsAKnownAddressAndClosesTheDialog() throws Exception {
        signUp("forgot");
        UserLogin login = build(UserLogin.class);
        // The link is triggered by a dispatched ACTION_UP touch event rather than by a click.
        login.findViewById(R.id.tvForgotPassword).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edEmail, "stranger@mail.example");
        dialog.findViewById(R.id.ibSubmit).performClick();
        waitForToast("Email Not Registered");
        // After an unknown address the dialog stays open, so the user can try again.
        assertTrue(dialog.isShowing());
        type(dialog, R.id.edEmail, "forgot@mail.example");
        dialog.findViewById(R.id.ibSubmit).performClick();
        waitFor(() -> !dialog.isShowing());
        // The server records each mail as a file named after the account under its data directory.
        assertTrue(new File(server.dataDir(), "mail/forgot.txt").isFile());
    }

    @Test
    public void changedPasswordIsStoredAndLogsIn() throws Exception {
        account("chpass");
        Settings settings = build(Settings.class);
        settings.findViewById(R.id.ibChangePassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edNewPassword, "newpass1");
        type(dialog, R.id.edConfirmNewPassword, "newpass2");
        // The mismatch is caught on the device: its toast is read at once and the dialog stays
        // open for the corrected entry below.
        dialog.findViewById(R.id.ibOK).performClick();
        assertEquals("Passwords Do Not Match", ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.edConfirmNewPassword, "newpass1");
        dialog.findViewById(R.id.ibOK).performClick();
        waitFor(() -> !dialog.isShowing());
        assertTrue(UserLogin.checkPassword("newpass1", prefs.getString("SharedPref_password", "")));
        // Logging in directly against the server shows the new password was stored there as well
        // as in preferences.
        assertTrue(reply("/userLogin.php?pUsername=chpass&pPassword=newpass1").contains("Login Successful"));

        settings.findViewById(R.id.ibChangePassword).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        type(again, R.id.edNewPassword, "newpass2");
        type(again, R.id.edConfirmNewPassword, "newpass2");
        // The second change goes to a closed port; the check after finally shows the stored
        // password still holds the first change.
        String server = serverDown();
        try {
            again.findViewById(R.id.ibOK).performClick();
            waitForToast("Please check your connection");
        } finally {
            Variables.myDomain_https = server;
        }
        assertTrue(UserLogin.checkPassword("newpass1", prefs.getString("SharedPref_password", "")));
    }

    @Test
    public void changePinRefusesAWrongCurrentPinAndSetsTheNewOne() throws Exception {
        account("chpin");
        Settings settings = build(Settings.class);
        settings.findViewById(R.id.ibChangePin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.edCurrentPin, "9999");
        type(dialog, R.id.edNewPin, "4321");
        type(dialog, R.id.edConfirmNewPin, "4321");
        dialog.findViewById(R.id.ibOK).performClick();
        waitForToast("Incorrect Pin");
        assertTrue(dialog.isShowing());
        type(dialog, R.id.edCurrentPin, "1234");
        dialog.findViewById(R.id.ibOK).performClick();
        waitFor(() -> !dialog.isShowing());
        // Asking the server directly confirms that 4321 is now the PIN after the refused attempt
        // with 9999.
        assertTrue(reply("/checkPin.php?pUsername=chpin&pPin=4321").contains("Pin Correct"));
    }
}
