/*
 * Checks the cloud password gate and the Settings screen through Robolectric: gate() builds an
 * account, turns cloud password access on and follows ServiceInitializer to CloudSkyLogin, and the
 * tests click its login and logout views. The Settings tests check that each switch starts from
 * its stored "ON"/"OFF" preference, that a click writes the toggled value back, and that a running
 * MyService picks up a change on a later timer tick without a restart. Back navigation is checked
 * against the screen named in the KEY_fromActivity extra.
 */
package com.melroto.phonecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** CloudSkyLogin, and Settings (the switches, their reach into MyService's tick, and back). */
public class GatesSettingsTest extends AppTest {

    /** An account with cloud password access ON, routed by ServiceInitializer to the gate. */
    CloudSkyLogin gate(String user) throws Exception {
        account(user);
        // Password access is switched on only after account() so that ServiceInitializer sees it
        // and routes to the gate rather than straight to CloudSky.
        prefs.edit().putString("SharedPref_isCloudPasswordAccess", "ON").apply();
        return next(Robolectric.buildActivity(ServiceInitializer.class).setup().get(), CloudSkyLogin.class);
    }

    @Test
    public void storedPasswordOpensCloudSkyAndBlankOrWrongFails() throws Exception {
        CloudSkyLogin gate = gate("gatepass");
        // A blank field and a wrong password must both fail the same way: a "Login Failed" toast
        // and no activity started.
        for (String typed : new String[]{"", "secret2"}) {
            gate.edPassword.setText(typed);
            gate.btnLogin.performClick();
            assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(gate).getNextStartedActivity());
            // Clearing the toast log makes the second pass prove that its own click raised the
            // toast, rather than reading the first pass's toast again.
            ShadowToast.reset();
        }
        // The test expects "secret1" to be the password that account() stored, and "secret2" to be
        // wrong.
        gate.edPassword.setText("secret1");
        gate.btnLogin.performClick();
        next(gate, CloudSky.class);
        assertTrue(gate.isFinishing());
    }

    @Test
    public void logoutRowClearsTheLoginAndOpensUserLogin() throws Exception {
        CloudSkyLogin gate = gate("gateout");
        gate.ll_logout.performClick();
        // The login flag is kept as the string "false", not as a boolean preference.
        assertEquals("false", prefs.getString("SharedPref_isLoggedIn", ""));
        next(gate, UserLogin.class);
    }

    @Test
    public void switchesAreSavedAndTheImageBackupReachesTheServicesNextTick() throws Exception {
        prefs.edit().putString("SharedPref_isCloudPasswordAccess", "ON").putString("SharedPref_isAutoBackup_CameraVideos", "ON").apply();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(settings.switch_CloudPasswordAccess.isChecked() && settings.switch_isAutoBackup_CameraVideos.isChecked());
        // Keys that were never written must read as unchecked switches, so only the two keys set
        // above start on.
        assertFalse(settings.switch_PrivatePasswordAccess.isChecked() || settings.switch_isAutoBackup_CameraImages.isChecked());
        settings.switch_CloudPasswordAccess.performClick();
        settings.switch_PrivatePasswordAccess.performClick();
        // Each click flips the switch and saves the new state at once; turning camera-video backup
        // off also writes "0" to the matching selected-for-backup key.
        settings.switch_isAutoBackup_CameraVideos.performClick();
        assertEquals("OFF", prefs.getString("SharedPref_isCloudPasswordAccess", ""));
        assertEquals("ON", prefs.getString("SharedPref_isPrivatePasswordAccess", ""));
        assertEquals("OFF", prefs.getString("SharedPref_isAutoBackup_CameraVideos", ""));
        assertEquals("0", prefs.getString("SharedPref_autoBackupSelected_Videos", ""));

        MyService service = Robolectric.buildService(MyService.class).create().get();
        service.onStartCommand(null, 0, 1);
        // With both camera backups off, a tick and a half of waiting must leave the service's
        // counter at 0.
        Thread.sleep(1500);
        assertEquals(0, service.counter);
        // Turning image backup on while the service is already ticking must raise the counter on a
        // later tick, which shows the service rereads the preferences on every tick.
        settings.switch_isAutoBackup_CameraImages.performClick();
        assertEquals("ON", prefs.getString("SharedPref_isAutoBackup_CameraImages", ""));
        assertEquals("1", prefs.getString("SharedPref_autoBackupSelected_Images", ""));
        waitFor(() -> service.counter > 0);
        service.stoptimertask();
    }

    @Test
    public void backReturnsToTheCloudAreaItCameFrom() {
        // The "MainActivityCloud" extra names where the screen came from, so pressing back must
        // open CloudSky.
        Settings settings = Robolectric.buildActivity(Settings.class, new Intent(context, Settings.class).putExtra("KEY_fromActivity", "MainActivityCloud")).setup().get();
        settings.onBackPressed();
        next(settings, CloudSky.class);
    }
}
