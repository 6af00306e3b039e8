/*
 * Tests CloudSky's navigation drawer and its options menu. The settings item is gated by the
 * account password; logout asks for confirmation. Policy, upgrade, rate and share start their
 * screens or intents, and the area menu switches to the private and cloud screens, or to their
 * login gates when the password flags are "ON". sky() logs an account in and opens CloudSky,
 * drawer() fires a drawer item and idles, and next() checks what was started last.
 */
package com.melroto.phonecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** CloudSky's drawer items and its area menu. */
public class CloudSkyMenuTest extends AppTest {

    /**
     * The idle runs what the activity posted while it started up, before any drawer item is used.
     */
    CloudSky sky(String user) throws Exception {
        account(user);
        CloudSky a = Robolectric.buildActivity(CloudSky.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static void drawer(CloudSky a, int item) {
        ((NavigationView) a.findViewById(R.id.nv)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the settings item's password dialog, types the password and confirms with ibOK.
     */
    static void settings(CloudSky a, String password) {
        drawer(a, R.id.settings);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edConfirmPassword)).setText(password);
        ShadowDialog.getLatestDialog().findViewById(R.id.ibOK).performClick();
    }

    @Test
    public void settingsItemOpensSettingsOnlyWithTheAccountsPassword() throws Exception {
        CloudSky a = sky("drawersettings");
        settings(a, "secret2");
        assertEquals("Incorrect Password", ShadowToast.getTextOfLatestToast());
        // A wrong password only toasts and keeps CloudSky open; the right one starts Settings and
        // finishes CloudSky.
        assertFalse(a.isFinishing());
        settings(a, "secret1");
        // Settings is told where it came from through KEY_fromActivity.
        assertEquals("MainActivityCloud", next(a, Settings.class).getIntent().getStringExtra("KEY_fromActivity"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoutAfterConfirmingClearsTheLoginAndOpensUserLogin() throws Exception {
        CloudSky a = sky("drawerlogout");
        drawer(a, R.id.logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", prefs.getString("SharedPref_isLoggedIn", ""));
        next(a, UserLogin.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void rateShareOfferTheAppAndPolicyAndUpgradeOpenTheirScreens() throws Exception {
        CloudSky a = sky("drawerrate");
        drawer(a, R.id.policy);
        // Policy is started with KEY_touchID "3".
        assertEquals("3", next(a, Policy.class).getIntent().getStringExtra("KEY_touchID"));
        drawer(a, R.id.upgrade);
        next(a, Upgrade.class);
        drawer(a, R.id.rate);
        assertEquals(Uri.parse("market://details?id=com.melroto.phonecloud"), shadowOf(a).getNextStartedActivity().getData());
        drawer(a, R.id.share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.melroto.phonecloud"));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.melroto.phonecloud"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only a browser resolves the http link; with checkActivities(true) the market intent has
        // no resolver, so its start fails and the second rate start carries the web link instead.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf((Application) context).checkActivities(true);
        drawer(a, R.id.rate);
        assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());
    }

    @Test
    public void areaMenuOpensThePrivateGateByItsSwitchAndTheCloudAgain() throws Exception {
        CloudSky a = sky("areamenu");
        shadowOf(a).clickMenuItem(R.id.action_private);
        next(a, ActivityAccessPrivate.class);
        shadowOf(a).clickMenuItem(R.id.action_cloud);
        next(a, CloudSky.class);
        // Moving to the cloud area without a gate finishes this CloudSky.
        assertTrue(a.isFinishing());
        // With both password flags "ON", the area items open CloudPrivateLogin and CloudSkyLogin,
        // and CloudSky stays open.
        prefs.edit().putString("SharedPref_isPrivatePasswordAccess", "ON").putString("SharedPref_isCloudPasswordAccess", "ON").apply();
        CloudSky b = Robolectric.buildActivity(CloudSky.class).setup().get();
        shadowOf(b).clickMenuItem(R.id.action_private);
        next(b, CloudPrivateLogin.class);
        shadowOf(b).clickMenuItem(R.id.action_cloud);
        next(b, CloudSkyLogin.class);
        assertFalse(b.isFinishing());
    }
}
