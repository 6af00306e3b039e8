/*
 * Reads the used and package sizes from preferences as numeric strings and formats them as byte
 * counts with CloudSky.humanReadableByteCountBin. On each button press it reports the result of
 * Billing.purchase in both a label and a toast.
 */
package com.melroto.phonecloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import billing.Billing;

/**
 * Storage-plan screen: shows the used storage and the package size kept by CloudSky and CloudPrivate,
 * and offers an upgrade through billing.
 */
public class Upgrade extends AppCompatActivity {

    SharedPreferences sharedPref;

    TextView tvUsed, tvPackage, tvUpgradeMessage;
    Button btnUpgrade;

    String str_Used, str_Package, msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade);

        // zzz Initializing Shared Preferences
        sharedPref = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);
        // The "0" defaults keep parseDouble working when nothing is stored, and then 0 bytes is
        // shown.
        str_Used = sharedPref.getString("SharedPref_str_Used", "0");
        str_Package = sharedPref.getString("SharedPref_str_Package", "0");

        tvUsed = (TextView) findViewById(R.id.tvUsed);
        tvPackage = (TextView) findViewById(R.id.tvPackage);
        tvUpgradeMessage = (TextView) findViewById(R.id.tvUpgradeMessage);

        // The cast drops any fraction, so "1536.7" becomes 1536 bytes before formatting.
        tvUsed.setText("Used: " + CloudSky.humanReadableByteCountBin((long) Double.parseDouble(str_Used)));
        tvPackage.setText("Package: " + CloudSky.humanReadableByteCountBin((long) Double.parseDouble(str_Package)));

        btnUpgrade = (Button) findViewById(R.id.btnUpgrade);
        btnUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The returned boolean alone picks the message; the sizes shown above are not read
                // again after a purchase.
                if (Billing.purchase(getApplicationContext())) {
                    msg = "Upgrade completed";
                } else {
                    msg = "Upgrade not completed: payment was not made";
                }
                tvUpgradeMessage.setText(msg);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
