/*
 * Reads the stored password once in onCreate and copies eight string extras from the launching
 * intent into fields. The login button's click handler compares the typed text and passes those
 * fields on. A password changed elsewhere while this screen is open is not seen until the activity
 * is created again.
 */
package com.melroto.phonecloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Password screen in front of ActivityAccessPrivate. It checks the input against the password stored in
 * "SharedPref_password" and, on a match, forwards the KEY_ extras it was given and finishes.
 */
public class CloudPrivateLogin extends AppCompatActivity {

    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;

    EditText edPassword;
    Button btnLogin;

    String str_Password;
    String password;    //Password set by user
    String fromActivity;

    String str_Used;
    String str_Package;
    String Camera_Images;
    String Camera_Videos;
    String WhatsApp_Images;
    String WhatsApp_Videos;
    String WhatsAppBusiness_Images;
    String WhatsAppBusiness_Videos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privatelogin);

        // Needs a theme with an action bar; getSupportActionBar returns null otherwise and this
        // call would throw.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // zzz Initializing Shared Preferences
        sharedPrefEditor = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE).edit();
        sharedPref = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);

        // With no stored password this is "", and typed text is still checked against it through
        // UserLogin.checkPassword.
        password = sharedPref.getString("SharedPref_password", "");


        // The extras stay null when there are no extras or no such entry.
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                fromActivity = getIntent().getExtras().getString("KEY_fromActivity");
                str_Used = getIntent().getExtras().getString("KEY_Used");
                str_Package = getIntent().getExtras().getString("KEY_Package");
                Camera_Images = getIntent().getExtras().getString("KEY_CameraImages");
                Camera_Videos = getIntent().getExtras().getString("KEY_CameraVideos");
                WhatsApp_Images = getIntent().getExtras().getString("KEY_WhatsAppImages");
                WhatsApp_Videos = getIntent().getExtras().getString("KEY_WhatsAppVideos");
                WhatsAppBusiness_Images = getIntent().getExtras().getString("KEY_WhatsAppBusinessImages");
                WhatsAppBusiness_Videos = getIntent().getExtras().getString("KEY_WhatsAppBusinessVideos");
            }
        }

        edPassword = (EditText) findViewById(R.id.edPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);


        // The field text is read on every click, so a retry after a failure needs no reset.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Setting entered password to a variable
                str_Password = edPassword.getText().toString();

                //Accepting only a non-blank password that matches the stored one
                if ((!str_Password.isEmpty()) && (UserLogin.checkPassword(str_Password, password))){
                    // Each extra is passed on unchanged, including nulls for absent ones, so
                    // ActivityAccessPrivate gets the same keys this screen received.
                    Intent intent = new Intent(getApplicationContext(), ActivityAccessPrivate.class);
                    intent.putExtra("KEY_Used", str_Used);
                    intent.putExtra("KEY_Package", str_Package);
                    intent.putExtra("KEY_CameraImages", Camera_Images);
                    intent.putExtra("KEY_CameraVideos", Camera_Videos);
                    intent.putExtra("KEY_WhatsAppImages", WhatsApp_Images);
                    intent.putExtra("KEY_WhatsAppVideos", WhatsApp_Videos);
                    intent.putExtra("KEY_WhatsAppBusinessImages", WhatsAppBusiness_Images);
                    intent.putExtra("KEY_WhatsAppBusinessVideos", WhatsAppBusiness_Videos);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so Back from
                    // ActivityAccessPrivate does not land on it.
                    finish();
                } else {
                    // On failure the screen stays and the typed text is kept for another try.
                    Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
