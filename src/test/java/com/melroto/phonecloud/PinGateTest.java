/*
 * Tests the private area's two gates: CloudPrivateLogin checks the stored password and forwards
 * its extras to ActivityAccessPrivate, whose PIN pad must then be passed to open CloudPrivate.
 * type() clicks pad keys and waits for the fourth star to reset to "-", which marks the end of a
 * PIN check. The lock tests count wrong PINs, check that the third one sets the stored lock flag,
 * that the lock message uses the stored remaining time, and that a PIN is accepted again once the
 * flag reads "0".
 */
package com.melroto.phonecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The private password gate and the PIN pad in front of CloudPrivate. */
public class PinGateTest extends AppTest {

    /** Clicks the pad's keys and lets a PIN check end (the stars are cleared after it). */
    static void type(ActivityAccessPrivate pad, View... keys) {
        for (View key : keys) key.performClick();
        // The check ends after the pad's last key, so without this wait the next assertion could
        // run before the result is known.
        waitFor(() -> pad.tv_star_4.getText().equals("-"));
    }

    @Test
    public void storedPasswordThenRightPinOpensCloudPrivate() throws Exception {
        account("pinright");
        // The usage, package and camera-image extras must pass from the login screen to the pad
        // unchanged.
        Intent given = new Intent(context, CloudPrivateLogin.class).putExtra("KEY_Used", "12").putExtra("KEY_Package", "100").putExtra("KEY_CameraImages", "3");
        CloudPrivateLogin login = Robolectric.buildActivity(CloudPrivateLogin.class, given).setup().get();
        login.edPassword.setText("secret2");
        login.btnLogin.performClick();
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        login.edPassword.setText("secret1");
        login.btnLogin.performClick();
        ActivityAccessPrivate pad = next(login, ActivityAccessPrivate.class);
        for (String key : new String[]{"KEY_Used", "KEY_Package", "KEY_CameraImages"}) {
            assertEquals(given.getStringExtra(key), pad.getIntent().getStringExtra(key));
        }

        pad.ll_9.performClick();
        pad.ll_C.performClick();
        // C clears the entry, so after pressing it the first star must be back to "-".
        assertEquals("-", pad.tv_star_1.getText().toString());
        // Erase removes the 9, so the entered PIN is 1, 2, 3, 4, which the test expects to be the
        // account's right PIN.
        type(pad, pad.ll_1, pad.ll_2, pad.ll_9, pad.ll_erase, pad.ll_3, pad.ll_4);
        next(pad, CloudPrivate.class);
        assertTrue(pad.isFinishing());
    }

    @Test
    public void thirdWrongPinLocksUntilTheServiceClearsTheLock() throws Exception {
        account("pinlock");
        ActivityAccessPrivate pad = Robolectric.buildActivity(ActivityAccessPrivate.class).setup().get();
        int toasts = ShadowToast.shownToastCount();
        for (int i = 1; i <= 3; i++) {
            wrongPin(pad);
            // Each wrong PIN shows exactly one toast, counted from the number shown before the
            // loop.
            assertEquals(toasts + i, ShadowToast.shownToastCount());
            assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(pad).getNextStartedActivity());
            // The lock flag must stay off for the first two wrong PINs and turn "1" only on the
            // third.
            assertEquals(i == 3, "1".equals(prefs.getString("SharedPref_privateAccessLock", "")));
        }

        // The message must take its seconds from this stored value, so a distinctive 542 is saved
        // and then looked for in it.
        prefs.edit().putString("SharedPref_privateAccessLockTime", "542").apply();
        type(pad, pad.ll_1, pad.ll_2, pad.ll_3, pad.ll_4);
        assertEquals("Private access is locked", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pad).getNextStartedActivity());
        assertTrue(pad.tvLockMessage.getText().toString().contains("542 seconds"));

        // Writing "0" here has the same effect as the service clearing the lock at the end of its
        // countdown, after which the right PIN opens CloudPrivate.
        prefs.edit().putString("SharedPref_privateAccessLock", "0").apply();
        type(pad, pad.ll_1, pad.ll_2, pad.ll_3, pad.ll_4);
        next(pad, CloudPrivate.class);
    }

    static void wrongPin(ActivityAccessPrivate pad) { type(pad, pad.ll_1, pad.ll_2, pad.ll_4, pad.ll_3); }

    @Test
    public void fromTheThirdWrongPinTheMessageNamesTheWholeLock() throws Exception {
        account("pinseconds");
        // Although the stored remaining time is 0, the message after the third wrong PIN must name
        // the full 600 seconds.
        prefs.edit().putString("SharedPref_privateAccessLockTime", "0").apply();
        ActivityAccessPrivate pad = Robolectric.buildActivity(ActivityAccessPrivate.class).setup().get();
        for (int i = 0; i < 3; i++) wrongPin(pad);
        assertEquals("Private access is locked. Try again in 600 seconds", pad.tvLockMessage.getText().toString());
    }

    @Test
    public void wrongPinsCountOnAfterTheScreenIsLeft() throws Exception {
        account("pinleave");
        ActivityAccessPrivate pad = Robolectric.buildActivity(ActivityAccessPrivate.class).setup().get();
        wrongPin(pad);
        wrongPin(pad);
        // The wrong-PIN count must survive a new pad instance: two misses on the first screen plus
        // one on the second still lock access.
        pad.finish();
        ActivityAccessPrivate again = Robolectric.buildActivity(ActivityAccessPrivate.class).setup().get();
        wrongPin(again);
        assertEquals("1", prefs.getString("SharedPref_privateAccessLock", ""));
    }
}
