/*
 * Gates the private area behind a four-digit PIN pad. Each digit button appends to insertedPin and
 * redraws the four star slots. The fourth digit either stops on the stored lock or posts the
 * username and PIN to checkPin.php through the CheckPin background task. CheckPin keeps the raw
 * reply in jsonResult, and its onPostExecute hands it to ld_CheckPin, which opens CloudPrivate on
 * "Pin Correct" or counts a miss toward the lock kept in the shared "SharedPrefFile" preferences.
 */
package com.melroto.phonecloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * PIN pad in front of CloudPrivate. Four digits are checked by checkPin.php for the logged-in user.
 * Three wrong PINs in a row set "SharedPref_privateAccessLock" to "1"; MyService counts
 * "SharedPref_privateAccessLockTime" down and clears the lock.
 */
public class ActivityAccessPrivate extends AppCompatActivity {

    Intent intent;
    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;

    LinearLayout ll_0, ll_1, ll_2, ll_3, ll_4, ll_5, ll_6, ll_7, ll_8, ll_9, ll_C, ll_erase;
    TextView tv_star_1, tv_star_2, tv_star_3, tv_star_4, tvLockMessage;

    /**
     * jsonResult is written on the background thread in CheckPin.doInBackground and read on the
     * main thread in ld_CheckPin; accessWebService_CheckPin sets it to null before each request,
     * so an earlier reply is not reused.
     */
    String username, msg, jsonResult;
    /**
     * Holds zero to four digit characters; digit taps stop appending at four, and C, erase and
     * each finished check clear or shorten it.
     */
    String insertedPin = "";
    int pinSize;
    /**
     * Static, so the miss count is shared by every instance of this screen in the process and
     * survives the activity being recreated; it returns to 0 on a correct PIN or when the lock is
     * set.
     */
    static int wrongPinCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_private);

        // zzz Initializing Shared Preferences
        sharedPrefEditor = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE).edit();
        sharedPref = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);
        // The stored name is sent unchanged as pUsername with every PIN check.
        username = sharedPref.getString("SharedPref_username", "");

        tv_star_1 = (TextView) findViewById(R.id.tv_star_1);
        tv_star_2 = (TextView) findViewById(R.id.tv_star_2);
        tv_star_3 = (TextView) findViewById(R.id.tv_star_3);
        tv_star_4 = (TextView) findViewById(R.id.tv_star_4);
        tvLockMessage = (TextView) findViewById(R.id.tvLockMessage);

        // setDigit both finds the view and attaches its listener, so the ten buttons differ only
        // in the digit they append.
        ll_0 = setDigit(R.id.ll_0, "0");
        ll_1 = setDigit(R.id.ll_1, "1");
        ll_2 = setDigit(R.id.ll_2, "2");
        ll_3 = setDigit(R.id.ll_3, "3");
        ll_4 = setDigit(R.id.ll_4, "4");
        ll_5 = setDigit(R.id.ll_5, "5");
        ll_6 = setDigit(R.id.ll_6, "6");
        ll_7 = setDigit(R.id.ll_7, "7");
        ll_8 = setDigit(R.id.ll_8, "8");
        ll_9 = setDigit(R.id.ll_9, "9");

        ll_C = (LinearLayout) findViewById(R.id.ll_C);
        ll_C.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insertedPin = "";
                showStars();
            }
        });

        ll_erase = (LinearLayout) findViewById(R.id.ll_erase);
        ll_erase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guarding on length keeps substring from getting an end index of -1 when nothing
                // has been typed.
                if (insertedPin.length() > 0) {
                    insertedPin = insertedPin.substring(0, insertedPin.length() - 1);
                }
                showStars();
            }
        });

        showStars();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the lock message each time the screen comes back, for example after the lock
        // was cleared while the user was away; the returned value is not needed here.
        isLocked();
    }

    private LinearLayout setDigit(int id, final String digit) {
        LinearLayout ll = (LinearLayout) findViewById(id);
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps after the fourth digit do nothing while a check is in flight, because
                // insertedPin is only cleared once onPostExecute runs.
                if (insertedPin.length() < 4) {
                    insertedPin = insertedPin + digit;
                    showStars();

                    // Example: typing 1, 2, 3, 4 reaches length 4 on the last tap, which starts
                    // exactly one check; on a locked screen the four digits are discarded instead.
                    if (insertedPin.length() == 4) {
                        if (isLocked()) {
                            Toast.makeText(getApplicationContext(), "Private access is locked", Toast.LENGTH_LONG).show();
                            insertedPin = "";
                            showStars();
                        } else {
                            accessWebService_CheckPin(username, insertedPin);
                        }
                    }
                }
            }
        });
        return ll;
    }

    private void showStars() {
        // Each slot shows "*" once that many digits have been typed, so two digits give "* * - -".
        pinSize = insertedPin.length();
        tv_star_1.setText(pinSize >= 1 ? "*" : "-");
        tv_star_2.setText(pinSize >= 2 ? "*" : "-");
        tv_star_3.setText(pinSize >= 3 ? "*" : "-");
        tv_star_4.setText(pinSize >= 4 ? "*" : "-");
    }

    // The lock is read from preferences at each attempt, so MyService clearing it lets entry work again
    private boolean isLocked() {
        if (sharedPref.getString("SharedPref_privateAccessLock", "").equals("1")) {
            // The seconds shown are the text last written to SharedPref_privateAccessLockTime; the
            // message does not tick down on its own and only changes when isLocked runs again.
            tvLockMessage.setText("Private access is locked. Try again in " + sharedPref.getString("SharedPref_privateAccessLockTime", "") + " seconds");
            return true;
        }
        tvLockMessage.setText("Enter your PIN");
        return false;
    }


    /**
     * Runs the request off the main thread; doInBackground always returns null and passes the
     * reply through the jsonResult field rather than through the result parameter.
     */
    class CheckPin extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String paramUrl = params[0];

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(paramUrl);

            try {
                // Sends pUsername and pPin as a UTF-8 URL-encoded form body.
                httppost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("pUsername", params[1]), new BasicNameValuePair("pPin", params[2])), "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                // On an IOException jsonResult keeps the null set before the request, so parsing
                // it in ld_CheckPin fails and onPostExecute shows the connection toast.
                jsonResult = inputStreamToString(inputStream).toString();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike; each check builds its own DefaultHttpClient
                // and shuts its connections down here.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            // Lines are joined with no separator, which leaves the meaning of a JSON reply
            // unchanged.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return answer;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Any exception while reading the reply, such as a missing or unparsable reply,
                // lands in the catch below and is reported as a connection problem.
                ld_CheckPin();

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Please check your connection", Toast.LENGTH_LONG).show();
            }

            // Cleared after every outcome, so the next four taps always start a fresh attempt.
            insertedPin = "";
            showStars();
        }
    }

    public void accessWebService_CheckPin(String pUsername, String pPin) {
        jsonResult = null;
        // The URL is built from Variables at call time, so a changed Variables.myDomain_https
        // takes effect on the next check.
        String myURL = Variables.myDomain_https + Variables.myPHPDir + "/checkPin.php";
        // Spaces are escaped because HttpPost parses the string as a URI, which may not contain a
        // raw space.
        myURL = myURL.replaceAll(" ", "%20");
        new CheckPin().execute(myURL, pUsername, pPin);
    }

    public void ld_CheckPin() throws JSONException {

        JSONObject jsonResponse = new JSONObject(jsonResult);
        // The reply is read as an object holding a "json_check_pin" array of objects with a
        // "Message" field.
        JSONArray jsonMainNode = jsonResponse.optJSONArray("json_check_pin");

        // Each pass overwrites msg, so only the Message of the last element decides the result.
        for (int i = 0; i < jsonMainNode.length(); i++) {
            msg = jsonMainNode.getJSONObject(i).optString("Message");
        }

        // Any message other than exactly "Pin Correct" counts as a wrong PIN.
        if (msg.equals("Pin Correct")) {
            wrongPinCount = 0;

            intent = new Intent(getApplicationContext(), CloudPrivate.class);
            startActivity(intent);
            // finish removes the PIN pad from the back stack, so Back from CloudPrivate does not
            // return to it.
            finish();

        } else {
            Toast.makeText(getApplicationContext(), "Incorrect PIN", Toast.LENGTH_LONG).show();

            // Example: two misses leave the count at 2; the third makes it 3, which sets the lock
            // and resets the count to 0.
            wrongPinCount++;

            // After three wrong PINs in a row the private access is locked
            if (wrongPinCount >= 3) {
                wrongPinCount = 0;
                sharedPrefEditor.putString("SharedPref_privateAccessLock", "1");
                // The countdown starts from MyService.privateAccessLockTime, stored as text
                // because the key is read with getString.
                sharedPrefEditor.putString("SharedPref_privateAccessLockTime", MyService.privateAccessLockTime + "");
                sharedPrefEditor.apply();
                // Calling isLocked here shows the lock message and its seconds at once instead of
                // waiting for the next resume.
                isLocked();
            }
        }
    }
}
