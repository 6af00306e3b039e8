/*
 * Shows a settings screen whose four switches mirror "ON"/"OFF" strings kept in the private
 * SharedPreferences file, writing each toggle straight back, and offers dialogs for changing the
 * account password or PIN. Either dialog, once its inputs pass local checks, starts the Change
 * task, which POSTs the username, new password, PIN fields and change type as a UTF-8 form to
 * changePassword.php. The raw reply is parked in the shared jsonResult field and parsed on the UI
 * thread by ld_Change, whose Message text decides whether the dialog closes and whether the stored
 * password is refreshed. On back, the extras received at launch are forwarded to the screen named
 * by KEY_fromActivity.
 */
package com.melroto.phonecloud;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends AppCompatActivity {
    /**
     * Flag strings read from preferences; each holds "ON", "OFF" or "" when the key was never
     * written. str_ChangeType is "Password" or "Pin", set by the button that opened the current
     * dialog and sent as pChangeType.
     */
    String username, isAutoBackup_CameraImages, isAutoBackup_CameraVideos,
            isCloudPasswordAccess, isPrivatePasswordAccess,
            str_ChangeType;
    Switch switch_isAutoBackup_CameraImages, switch_isAutoBackup_CameraVideos,
            switch_CloudPasswordAccess, switch_PrivatePasswordAccess;
    ImageButton ibChangePassword, ibChangePin;
    EditText edCurrentPin, edNewPassword, edConfirmNewPassword,
            edNewPin, edConfirmNewPin;
    /**
     * Dialog input values, read afresh on each OK press. All of the password and PIN fields are
     * passed to the request whichever dialog is open; those the open dialog does not read keep
     * their previous value, or null before first use.
     */
    String str_CurrentPin, str_NewPassword, str_ConfirmNewPassword,
            str_NewPin, str_ConfirmNewPin;
    /**
     * The one dialog currently shown; each dialog builder reassigns it and ld_Change dismisses it
     * on a success reply, so it must be set before a Change task completes.
     */
    Dialog dialog;
    ImageButton ibOK, ibCancel;
    /**
     * jsonResult carries the response body from the background thread to ld_Change; msg is the
     * last Message parsed; password is the accepted new password, stored in preferences only after
     * the server confirms.
     */
    String jsonResult, msg, password;

    /**
     * Both refer to the same "SharedPrefFile" private store; the editor is created once in
     * onCreate and reused by every listener and by ld_Change.
     */
    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;

    /**
     * Launch extras kept only to be handed back unchanged in onBackPressed; each stays null when
     * the activity was started without extras.
     */
    String fromActivity, str_Used, str_Package;
    String Camera_Images, Camera_Videos,
            WhatsApp_Images, WhatsApp_Videos,
            WhatsAppBusiness_Images, WhatsAppBusiness_Videos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        sharedPrefEditor = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE).edit();

        sharedPref = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);
        // An empty string is used as the username if none was stored under this key.
        username = sharedPref.getString("SharedPref_username", "");

        // Extras are optional; getString returns null for any missing key, and those nulls are
        // forwarded as they are on back.
        if (getIntent() != null && getIntent().getExtras() != null) {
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

        // Missing keys default to "", which the checks below treat the same as "OFF".
        isAutoBackup_CameraImages = sharedPref.getString("SharedPref_isAutoBackup_CameraImages", "");
        isAutoBackup_CameraVideos = sharedPref.getString("SharedPref_isAutoBackup_CameraVideos", "");

        isCloudPasswordAccess = sharedPref.getString("SharedPref_isCloudPasswordAccess", "");
        isPrivatePasswordAccess = sharedPref.getString("SharedPref_isPrivatePasswordAccess", "");

        switch_isAutoBackup_CameraImages = (Switch) findViewById(R.id.switch_isAutoBackup_CameraImages);
        switch_isAutoBackup_CameraVideos = (Switch) findViewById(R.id.switch_isAutoBackup_CameraVideos);

        switch_CloudPasswordAccess = (Switch) findViewById(R.id.switch_CloudPasswordAccess);
        switch_PrivatePasswordAccess = (Switch) findViewById(R.id.switch_PrivatePasswordAccess);

        // Switch states are set before any listener is attached, so these initial setChecked calls
        // do not write back to preferences.
        if (isAutoBackup_CameraImages.equals("ON")) {
            switch_isAutoBackup_CameraImages.setChecked(true);
        } else {
            switch_isAutoBackup_CameraImages.setChecked(false);
        }

        if (isAutoBackup_CameraVideos.equals("ON")) {
            switch_isAutoBackup_CameraVideos.setChecked(true);
        } else {
            switch_isAutoBackup_CameraVideos.setChecked(false);
        }

        if (isCloudPasswordAccess.equals("ON")) {
            switch_CloudPasswordAccess.setChecked(true);
        } else {
            switch_CloudPasswordAccess.setChecked(false);
        }

        if (isPrivatePasswordAccess.equals("ON")) {
            switch_PrivatePasswordAccess.setChecked(true);
        } else {
            switch_PrivatePasswordAccess.setChecked(false);
        }

        // Each toggle stores the flag and a companion autoBackupSelected value, "1" for on and "0"
        // for off. apply() updates the in-memory preferences at once and writes to disk
        // asynchronously.
        switch_isAutoBackup_CameraImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.d("LOG", "zzz_toggle ON");
                    isAutoBackup_CameraImages = "ON";
                    sharedPrefEditor.putString("SharedPref_isAutoBackup_CameraImages", isAutoBackup_CameraImages);
                    sharedPrefEditor.putString("SharedPref_autoBackupSelected_Images", "1");
                    sharedPrefEditor.apply();
                } else {
                    Log.d("LOG", "zzz_toggle OFF");
                    isAutoBackup_CameraImages = "OFF";
                    sharedPrefEditor.putString("SharedPref_isAutoBackup_CameraImages", isAutoBackup_CameraImages);
                    sharedPrefEditor.putString("SharedPref_autoBackupSelected_Images", "0");
                    sharedPrefEditor.apply();
                }
            }
        });

        // Same pattern as the images switch, using the Videos keys.
        switch_isAutoBackup_CameraVideos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.d("LOG", "zzz_toggle ON");
                    isAutoBackup_CameraVideos = "ON";
                    sharedPrefEditor.putString("SharedPref_isAutoBackup_CameraVideos", isAutoBackup_CameraVideos);
                    sharedPrefEditor.putString("SharedPref_autoBackupSelected_Videos", "1");
                    sharedPrefEditor.apply();
                } else {
                    Log.d("LOG", "zzz_toggle OFF");
                    isAutoBackup_CameraVideos = "OFF";
                    sharedPrefEditor.putString("SharedPref_isAutoBackup_CameraVideos", isAutoBackup_CameraVideos);
                    sharedPrefEditor.putString("SharedPref_autoBackupSelected_Videos", "0");
                    sharedPrefEditor.apply();
                }
            }
        });

        // The password-access switches store only their own flag, with no companion key.
        switch_CloudPasswordAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.d("LOG", "zzz_toggle ON");
                    isCloudPasswordAccess = "ON";
                    sharedPrefEditor.putString("SharedPref_isCloudPasswordAccess", isCloudPasswordAccess);
                    sharedPrefEditor.apply();
                } else {
                    Log.d("LOG", "zzz_toggle OFF");
                    isCloudPasswordAccess = "OFF";
                    sharedPrefEditor.putString("SharedPref_isCloudPasswordAccess", isCloudPasswordAccess);
                    sharedPrefEditor.apply();
                }
            }
        });

        switch_CloudPasswordAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.d("LOG", "zzz_toggle ON");
                    isCloudPasswordAccess = "ON";
                    sharedPrefEditor.putString("SharedPref_isCloudPasswordAccess", isCloudPasswordAccess);
                    sharedPrefEditor.apply();
                } else {
                    Log.d("LOG", "zzz_toggle OFF");
                    isCloudPasswordAccess = "OFF";
                    sharedPrefEditor.putString("SharedPref_isCloudPasswordAccess", isCloudPasswordAccess);
                    sharedPrefEditor.apply();
                }
            }
        });

        switch_PrivatePasswordAccess.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Log.d("LOG", "zzz_toggle ON");
                    isPrivatePasswordAccess = "ON";
                    sharedPrefEditor.putString("SharedPref_isPrivatePasswordAccess", isPrivatePasswordAccess);
                    sharedPrefEditor.apply();
                } else {
                    Log.d("LOG", "zzz_toggle OFF");
                    isPrivatePasswordAccess = "OFF";
                    sharedPrefEditor.putString("SharedPref_isPrivatePasswordAccess", isPrivatePasswordAccess);
                    sharedPrefEditor.apply();
                }
            }
        });

        ibChangePassword = (ImageButton) findViewById(R.id.ibChangePassword);
        ibChangePin = (ImageButton) findViewById(R.id.ibChangePin);

        // The change type is set before the dialog opens because accessWebService_Change reads it
        // when OK is pressed.
        ibChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                str_ChangeType = "Password";
                dialog_ChangePassword();
            }
        });

        ibChangePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                str_ChangeType = "Pin";
                dialog_ChangePin();
            }
        });
    }

    /**
     * Builds a titleless dialog that neither back nor an outside touch can dismiss, so it closes
     * only through Cancel or a success reply in ld_Change. On OK the password must have at least 6
     * characters and equal its confirmation: "abc12" fails the length check, "abc123" against
     * "abc124" fails the match check.
     */
    private void dialog_ChangePassword() {
        dialog = new Dialog(Settings.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_change_password);

        ibOK = (ImageButton) dialog.findViewById(R.id.ibOK);
        ibOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edNewPassword = (EditText) dialog.findViewById(R.id.edNewPassword);
                str_NewPassword = edNewPassword.getText().toString();

                edConfirmNewPassword = (EditText) dialog.findViewById(R.id.edConfirmNewPassword);
                str_ConfirmNewPassword = edConfirmNewPassword.getText().toString();

                if (str_NewPassword.length() < 6) {
                    Toast.makeText(getApplicationContext(),
                            "New password must have a min of 6 characters",
                            Toast.LENGTH_LONG).show();
                } else if (!str_NewPassword.equals(str_ConfirmNewPassword)) {
                    Toast.makeText(getApplicationContext(),
                            "Passwords Do Not Match",
                            Toast.LENGTH_LONG).show();
                } else {
                    // The new password is held in its own field until the reply arrives, so
                    // ld_Change can store it only after the server confirms the change.
                    password = str_NewPassword;
                    accessWebService_Change();
                }
            }
        });

        ibCancel = (ImageButton) dialog.findViewById(R.id.ibCancel);
        ibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The PIN dialog checks only that the new PIN equals its confirmation; any length, including
     * two matching empty entries, is sent as typed, and the current PIN is sent without any local
     * check.
     */
    private void dialog_ChangePin() {
        dialog = new Dialog(Settings.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_change_pin);

        ibOK = (ImageButton) dialog.findViewById(R.id.ibOK);
        ibOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edCurrentPin = (EditText) dialog.findViewById(R.id.edCurrentPin);
                str_CurrentPin = edCurrentPin.getText().toString();

                edNewPin = (EditText) dialog.findViewById(R.id.edNewPin);
                str_NewPin = edNewPin.getText().toString();

                edConfirmNewPin = (EditText) dialog.findViewById(R.id.edConfirmNewPin);
                str_ConfirmNewPin = edConfirmNewPin.getText().toString();

                if (!str_NewPin.equals(str_ConfirmNewPin)) {
                    Toast.makeText(getApplicationContext(),
                            "Pin Confirmation Mismatch",
                            Toast.LENGTH_LONG).show();
                } else {
                    accessWebService_Change();
                }
            }
        });

        ibCancel = (ImageButton) dialog.findViewById(R.id.ibCancel);
        ibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Builds the endpoint by concatenating the configured domain and directory, replaces spaces
     * with %20, and passes six strings whose order must match the params indexes read in
     * doInBackground.
     */
    public void accessWebService_Change() {
        Change task = new Change();
        // passes the url and the values that the request's body carries
        task.execute(new String[]{(Variables.myDomain_https + Variables.myPHPDir + "/changePassword.php")
                .replaceAll(" ", "%20"), username, str_NewPassword, str_CurrentPin, str_NewPin, str_ChangeType});
    }

    /**
     * Runs the POST off the UI thread; the reply travels through the outer jsonResult field rather
     * than the return value, which is always null.
     */
    class Change extends AsyncTask<String, Void, String> {
        private Context context;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Reset first so a failed request leaves null here rather than the body of an earlier
            // reply.
            jsonResult = null;
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(params[0]);

            try {
                // Form fields follow the array built by accessWebService_Change: params[1] is the
                // username through params[5], the change type, all encoded as UTF-8.
                httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("pUsername", params[1]),
                        new BasicNameValuePair("pNewPassword", params[2]), new BasicNameValuePair("pCurrentPin", params[3]),
                        new BasicNameValuePair("pNewPin", params[4]), new BasicNameValuePair("pChangeType", params[5])), "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();

                InputStream inputStream = entity.getContent();

                StringBuilder stringBuilder = inputStreamToString(inputStream);
                jsonResult = stringBuilder.toString();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Shutting down the connection manager in finally releases the client's
                // connections whether the request succeeded or threw.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        /**
         * Joins the lines without separators, so line breaks in the reply are dropped. A read
         * error is shown through runOnUiThread because this runs on the background thread, and the
         * text read up to that point is still returned.
         */
        private StringBuilder inputStreamToString(InputStream inputStream) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();

            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    inputStream));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Error: " + e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            return answer;
        } // end inputStreamToString

        /**
         * Runs on the UI thread after doInBackground, so ld_Change may show toasts and dismiss the
         * dialog; any runtime exception escaping the parse is reported as a connection problem.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                ld_Change();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        "Please check your connection", Toast.LENGTH_LONG).show();
            }

        }
    } // END: Change

    /**
     * Parses {"json_change_password":[{"Message":...}]} and keeps the Message of the last element.
     * If the array is absent, optJSONArray gives null and the loop throws, which onPostExecute
     * catches. Only the exact texts "Password updated successfully" and "Pin updated successfully"
     * close the dialog; any other text is shown with the dialog left open for another try.
     */
    public void ld_Change() {
        try {
            JSONObject jsonRootObject = new JSONObject(jsonResult);
            JSONArray jsonArray = jsonRootObject.optJSONArray("json_change_password");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                msg = jsonObject.optString("Message");
            }

            if (msg.equals("Password updated successfully")) {
                // Only the password case updates preferences, storing UserLogin.hashPassword of
                // the accepted new password under SharedPref_password.
                sharedPrefEditor.putString("SharedPref_password", UserLogin.hashPassword(password));
                sharedPrefEditor.apply();

                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                dialog.dismiss();
            } else if (msg.equals("Pin updated successfully")) {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                dialog.dismiss();
            } else {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            Log.d("LOG", "zzz_Error_Failed to Change Authentication: " + e);
            Toast.makeText(getApplicationContext(),
                    "Error: Failed to Change Authentication",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * super.onBackPressed() normally finishes this activity; the matching branch then starts the
     * caller's screen with the same eight extras received at launch. A fromActivity matching none
     * of the three tags starts nothing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (fromActivity.equals("MainActivity")) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("KEY_Used", str_Used);
            intent.putExtra("KEY_Package", str_Package);
            intent.putExtra("KEY_CameraImages", Camera_Images);
            intent.putExtra("KEY_CameraVideos", Camera_Videos);
            intent.putExtra("KEY_WhatsAppImages", WhatsApp_Images);
            intent.putExtra("KEY_WhatsAppVideos", WhatsApp_Videos);
            intent.putExtra("KEY_WhatsAppBusinessImages", WhatsAppBusiness_Images);
            intent.putExtra("KEY_WhatsAppBusinessVideos", WhatsAppBusiness_Videos);
            startActivity(intent);
            finish();
        } else if (fromActivity.equals("MainActivityCloud")) {
            Intent intent = new Intent(getApplicationContext(), CloudSky.class);
            intent.putExtra("KEY_Used", str_Used);
            intent.putExtra("KEY_Package", str_Package);
            intent.putExtra("KEY_CameraImages", Camera_Images);
            intent.putExtra("KEY_CameraVideos", Camera_Videos);
            intent.putExtra("KEY_WhatsAppImages", WhatsApp_Images);
            intent.putExtra("KEY_WhatsAppVideos", WhatsApp_Videos);
            intent.putExtra("KEY_WhatsAppBusinessImages", WhatsAppBusiness_Images);
            intent.putExtra("KEY_WhatsAppBusinessVideos", WhatsAppBusiness_Videos);
            startActivity(intent);
            finish();
        } else if (fromActivity.equals("MainActivityPrivate")) {
            Intent intent = new Intent(getApplicationContext(), CloudPrivate.class);
            intent.putExtra("KEY_Used", str_Used);
            intent.putExtra("KEY_Package", str_Package);
            intent.putExtra("KEY_CameraImages", Camera_Images);
            intent.putExtra("KEY_CameraVideos", Camera_Videos);
            intent.putExtra("KEY_WhatsAppImages", WhatsApp_Images);
            intent.putExtra("KEY_WhatsAppVideos", WhatsApp_Videos);
            intent.putExtra("KEY_WhatsAppBusinessImages", WhatsAppBusiness_Images);
            intent.putExtra("KEY_WhatsAppBusinessVideos", WhatsAppBusiness_Videos);
            startActivity(intent);
            finish();
        }
    }
}
