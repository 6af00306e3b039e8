/*
 * Tests the Policy document screen and the Upgrade plan screen. shows() checks that a Policy
 * activity got the right KEY_touchID extra ("1" for terms, "3" for privacy) and waits for its
 * text, which arrives after the screen opens, to name the document. Policy is reached from the
 * login screen's links and from CloudSky's drawer. On Upgrade, the button is tried with the static
 * Billing.paid flag off and then on, and only the paid attempt completes.
 */
package com.melroto.phonecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import billing.Billing;

/** The terms and privacy documents, and the storage-plan screen. */
public class PolicyUpgradeTest extends AppTest {

    static void shows(Policy policy, String touchID, String document) {
        assertEquals(touchID, policy.getIntent().getStringExtra("KEY_touchID"));
        // The document text is filled in after the activity starts, so the check waits until it is
        // non-empty before matching it.
        waitFor(() -> policy.tvPolicy.getText().length() > 0);
        assertTrue(policy.tvPolicy.getText().toString(), policy.tvPolicy.getText().toString().contains("placeholder for the " + document));
    }

    @Test
    public void loginLinksOpenTheirDocumentsFromTheServer() {
        UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
        // The links react to an ACTION_UP touch, not to a click, so a raw touch event is
        // dispatched.
        login.tvTermsOfService.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shows(next(login, Policy.class), "1", "Terms of Service");
        login.tvPrivacyPolicy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shows(next(login, Policy.class), "3", "Privacy Policy");
    }

    @Test
    public void drawerOpensPrivacyAndUpgradeWhichStaysUnpaid() throws Exception {
        account("plan");
        CloudSky cloud = Robolectric.buildActivity(CloudSky.class).setup().get();
        ((NavigationView) cloud.findViewById(R.id.nv)).getMenu().performIdentifierAction(R.id.policy, 0);
        shows(next(cloud, Policy.class), "3", "Privacy Policy");

        ((NavigationView) cloud.findViewById(R.id.nv)).getMenu().performIdentifierAction(R.id.upgrade, 0);
        Upgrade upgrade = next(cloud, Upgrade.class);
        // A new account has used nothing and starts on the 5GB package.
        assertEquals("Used: 0B", upgrade.tvUsed.getText().toString());
        assertEquals("Package: 5GB", upgrade.tvPackage.getText().toString());
        upgrade.btnUpgrade.performClick();
        String unpaid = "Upgrade not completed: payment was not made";
        assertEquals(unpaid, ShadowToast.getTextOfLatestToast());
        assertEquals(unpaid, upgrade.tvUpgradeMessage.getText().toString());
        assertEquals("Package: 5GB", upgrade.tvPackage.getText().toString());
        // The stored package stays at 5368709120 bytes (5 × 1024³) after an unpaid attempt.
        assertEquals("5368709120", prefs.getString("SharedPref_str_Package", ""));
        Billing.paid = true;
        try {
            upgrade.btnUpgrade.performClick();
            assertEquals("Upgrade completed", upgrade.tvUpgradeMessage.getText().toString());
        } finally {
            // Billing.paid is static and shared by every test in the run, so it is reset even when
            // an assertion fails.
            Billing.paid = false;
        }
    }
}
