/*
 * Starts MyService and hands off to the next screen at once, with no layout of its own. The target
 * depends on two stored strings. isLoggedIn "true" with isCloudPasswordAccess "ON" opens
 * CloudSkyLogin, and "true" with any other value opens CloudSky. Any other login state opens
 * UserLogin.
 */
package com.melroto.phonecloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by CheckPermission after set-up. Starts MyService, then routes as UserLogin.callNextActivity
 * does: logged in goes to CloudSkyLogin or CloudSky, otherwise UserLogin.
 */
public class ServiceInitializer extends AppCompatActivity {

    Intent intent;
    SharedPreferences sharedPref;

    String isLoggedIn, isCloudPasswordAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent serviceIntent = new Intent(this, MyService.class);
        // From Android O a service started this way must be a foreground service, and it has to
        // call startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

        // zzz Initializing Shared Preferences
        sharedPref = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);
        isLoggedIn = sharedPref.getString("SharedPref_isLoggedIn", "");
        isCloudPasswordAccess = sharedPref.getString("SharedPref_isCloudPasswordAccess", "");

        // Both comparisons are exact and case-sensitive, so "True" or "on" fall to the other
        // branch.
        if (isLoggedIn.equals("true")) {
            if (isCloudPasswordAccess.equals("ON")) {
                intent = new Intent(getApplicationContext(), CloudSkyLogin.class);
            } else {
                intent = new Intent(getApplicationContext(), CloudSky.class);
            }
        } else {
            intent = new Intent(getApplicationContext(), UserLogin.class);
        }
        startActivity(intent);
        // finish drops this routing screen, so Back from the next screen does not return here.
        finish();
    }
}
