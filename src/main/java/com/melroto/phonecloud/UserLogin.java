/*
 * Signs a user in against a web service and then opens the next screen. The login button checks
 * field lengths and calls accessWebService_Login, which starts the Login task; the task posts the
 * credentials on a worker thread, leaves the raw reply in the shared jsonResult field, and on the
 * UI thread hands off to ld_Login to read the message and act on it. On success the username, a
 * salted PBKDF2 hash of the password and a logged-in flag go to the "SharedPrefFile" preferences,
 * and callNextActivity picks CloudSkyLogin or CloudSky from the cloud-password setting read in
 * onCreate. The forgot-password dialog follows the same path through GetLostPassword and
 * ld_GetLostPassword, sharing jsonResult, msg and the dialog field.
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
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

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

/**
 * Implements OnTouchListener so the terms and privacy text views can open the Policy screen
 * through onTouch.
 */
public class UserLogin extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Reused for every navigation; each start replaces the previous value.
     */
    Intent intent;
    /**
     * Holds the forgot-password dialog so ld_GetLostPassword can dismiss it after a successful
     * reply; it is only set once ForgotPassword_dialog has run.
     */
    Dialog dialog;
    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;

    EditText edUsername, edPassword;
    TextView tvTermsOfService, tvPrivacyPolicy, tvForgotPassword;
    Button btnLogin;

    EditText edEmail;
    /**
     * msg keeps the last server message across requests; isCloudPasswordAccess is read once in
     * onCreate and drives callNextActivity.
     */
    String str_Email, msg, isLoggedIn, isCloudPasswordAccess;
    String str_Password, str_Username;

    EditText edConfirmPassword;
    String str_ConfirmPassword;


    /**
     * Written by a worker thread in doInBackground and read on the UI thread by ld_Login or
     * ld_GetLostPassword; null when the request failed.
     */
    String jsonResult;

    String emailPattern;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login);


        // Both handles open the same "SharedPrefFile" that UserRegister writes, so login and
        // registration share the stored username and password hash.
        sharedPrefEditor = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE).edit();
        sharedPref = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);
        // An unset value reads as "", which sends callNextActivity to CloudSky; only the exact
        // value "ON" leads to CloudSkyLogin.
        isCloudPasswordAccess = sharedPref.getString("SharedPref_isCloudPasswordAccess", "");


        ImageButton ibTopLogin = (ImageButton) findViewById(R.id.ibTopLogin);
        ibTopLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { }
        });


        ImageButton ibTopRegister = (ImageButton) findViewById(R.id.ibTopRegister);
        ibTopRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here keeps the back button from returning to the login form once
                // registration is open.
                intent = new Intent(getApplicationContext(), UserRegister.class);
                startActivity(intent);
                finish();
            }
        });


        edUsername = (EditText) findViewById(R.id.edUsername);
        edPassword = (EditText) findViewById(R.id.edPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                str_Username = edUsername.getText().toString();
                str_Password = edPassword.getText().toString();

                Log.d("LOG", "zzz_str_Username: " + str_Username);

                // Both checks only need two characters and do not trim, so "ab" or two spaces pass
                // and "a" is refused before any request is made.
                if (str_Username.length() < 2) {
                    Toast.makeText(getApplicationContext(), "Please enter a valid username", Toast.LENGTH_LONG).show();
                } else if (str_Password.length() < 2) {
                    Toast.makeText(getApplicationContext(), "Incorrect password entered", Toast.LENGTH_LONG).show();
                } else {
                    Log.d("LOG", "zzz_call_accessWebService_Login");
                    // The values are also kept in fields because ld_Login reads str_Username and
                    // str_Password again after the reply arrives.
                    accessWebService_Login(str_Username, str_Password);
                }
            }
        });


        // The view ids are passed on to Policy as KEY_touchID
        tvTermsOfService = (TextView) findViewById(R.id.tvTerms);
        // setId replaces the layout ids with 1 and 3, and onTouch sends these numbers as text,
        // e.g. "3" for the privacy view.
        tvTermsOfService.setId(1);
        tvPrivacyPolicy = (TextView) findViewById(R.id.tvPrivacyPolicy);
        tvPrivacyPolicy.setId(3);

        tvTermsOfService.setOnTouchListener(this);
        tvPrivacyPolicy.setOnTouchListener(this);


        tvForgotPassword = (TextView) findViewById(R.id.tvForgotPassword);
        tvForgotPassword.setOnTouchListener(this);
        // A view keeps one touch listener, so this listener replaces the one set on the previous
        // line and touches open the dialog instead of Policy.
        tvForgotPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acting only on ACTION_UP opens one dialog per tap; returning true for
                // ACTION_DOWN is what makes the later ACTION_UP arrive here.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ForgotPassword_dialog();
                }
                return true;
            }
        });


    } // End: onCreate



    /**
     * Runs for any touch event it receives, not only a completed tap, and returns false so the
     * event still reaches the view's own handling.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        intent = new Intent(this, Policy.class);
        String TOUCH_View_ID = String.valueOf(view.getId());
        intent.putExtra("KEY_touchID", TOUCH_View_ID);
        startActivity(intent);
        return false;
    }



    /**
     * Builds a new dialog on each call; because it cannot be cancelled by back or an outside
     * touch, only Cancel or a successful reply in ld_GetLostPassword closes it.
     */
    private void ForgotPassword_dialog() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_forgot_password);


        ImageButton ibSubmit = (ImageButton) dialog.findViewById(R.id.ibSubmit);
        ibSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is read when Submit is pressed and sent without a format check; the
                // server's reply decides the outcome.
                edEmail = (EditText) dialog.findViewById(R.id.edEmail);
                str_Email = edEmail.getText().toString();

                accessWebService_GetLostPassword(str_Email);
            }
        });


        ImageButton ibCancel = (ImageButton) dialog.findViewById(R.id.ibCancel);
        ibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }




    /**
     * Inner, non-static task so it can write jsonResult and call ld_Login on the activity; its own
     * dialog field hides the activity's forgot-password dialog inside this class.
     */
    class Login extends AsyncTask<String, Void, String> {

        ProgressDialog dialog = new ProgressDialog(UserLogin.this, R.style.MyGravity);

        private Context context;

        @Override
        protected void onPreExecute() {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setCancelable(false);
            // The spinner cannot be cancelled, so the form stays blocked until onPostExecute
            // dismisses it.
            dialog.show();
        }


        @Override
        protected String doInBackground(String... params) {

            // params arrive in the order accessWebService_Login passes them: URL, username,
            // password.
            String paramUrl = params[0];
            // Cleared first so a failed request leaves null rather than an earlier reply; parsing
            // null then fails and one of the two catches shows an error toast.
            jsonResult = null;


            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(paramUrl);

            try {
                // Sends the form fields pUsername and pPassword, encoded as UTF-8.
                httppost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("pUsername", params[1]), new BasicNameValuePair("pPassword", params[2])), "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                jsonResult = inputStreamToString(inputStream).toString();

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each task makes its own client, so its connection manager is shut down here
                // whether the request succeeded or threw.
                httpclient.getConnectionManager().shutdown();
            }

            // The reply travels through the jsonResult field, so onPostExecute ignores this null
            // result.
            return null;
        }


        /**
         * Joins lines without separators, e.g. "{\"a\":" and "1}" become "{\"a\":1}", which leaves
         * JSON intact; on a read error it returns the text read so far.
         */
        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (final IOException e) {
                // The toast is posted to the UI thread because this method runs on the worker
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
                                "Error: " + e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            return answer;
        }


        @Override
        protected void onPostExecute(String result) {
            try {
                // ld_Login catches JSONException itself; this catch takes other failures, such as
                // a null array or a null msg.
                ld_Login();

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Please check your connection", Toast.LENGTH_LONG).show();
            }


            // Dismissed after the reply is handled, even when ld_Login has already started another
            // activity.
            dialog.dismiss();
        }

    }



    public void accessWebService_Login(String pUsername, String pPassword) {
        // The regex replaces each space with %20, e.g. "/my dir" becomes "/my%20dir".
        String myURL = Variables.myDomain_https + Variables.myPHPDir + "/userLogin.php";
        myURL = myURL.replaceAll(" ","%20");
        // execute runs doInBackground on a worker thread; ld_Login runs later on the UI thread
        // from onPostExecute.
        new Login().execute(myURL, pUsername, pPassword);
    }



    public void ld_Login() {

        try {

            JSONObject jsonResponse = new JSONObject(jsonResult);
            // optJSONArray returns null when the key is missing or is not an array; the loop's
            // length() call then throws, and onPostExecute's catch shows the connection toast.
            JSONArray jsonMainNode = jsonResponse.optJSONArray("json_request_login");

            //Login
            for (int i = 0; i < jsonMainNode.length(); i++) {
                JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);

                // Logs msg before it is replaced, so it shows the previous entry's message.
                Log.d("LOG", "zzz_1For: " + msg);

                //Message
                msg = jsonChildNode.optString("Message");

                Log.d("LOG", "zzz_msg: " + msg);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }


            // Exact, case-sensitive match on the whole message text.
            if (msg.equals("Login Successful")) {

                Log.d("LOG", "zzz_1Login: " + msg);

                isLoggedIn = "true";

                sharedPrefEditor.putString("SharedPref_username", str_Username);
                // hashPassword draws a new salt each time, so the stored string changes on every
                // login even with the same password.
                sharedPrefEditor.putString("SharedPref_password", hashPassword(str_Password));
                sharedPrefEditor.putString("SharedPref_isLoggedIn", isLoggedIn);
                sharedPrefEditor.apply();

                // Called after apply; apply updates the in-memory preferences at once, so the next
                // screen sees the new values.
                callNextActivity();


            } else if (msg.equals("The Username Is Not Registered!")) {

                Log.d("LOG", "zzz_Username: " + msg);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                intent = new Intent(getApplicationContext(), UserRegister.class);
                startActivity(intent);
                // An unknown username is sent to registration, and this screen is closed.
                finish();


            } else {

                Log.d("LOG", "zzz_1Else: " + msg);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

            }


        } catch (JSONException e) {
            Log.d("LOG", "zzz_1Error_Failed to login: " + e);
            Toast.makeText(getApplicationContext(), "Error: Failed to login", Toast.LENGTH_LONG).show();
        }


    } // End: ld_Login






    class GetLostPassword extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected String doInBackground(String... params) {

            String paramUrl = params[0];
            jsonResult = null;


            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(paramUrl);

            try {
                httppost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("pEmail", params[1])), "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                jsonResult = inputStreamToString(inputStream).toString();

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }


        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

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
        }


        @Override
        protected void onPostExecute(String result) {
            try {
                ld_GetLostPassword();

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Please check your connection", Toast.LENGTH_LONG).show();
            }

        }

    }


    public void accessWebService_GetLostPassword(String pEmail) {
        String myURL = Variables.myDomain_https + Variables.myPHPDir + "/getLostPassword.php";
        Log.d("LOG", "zzz_str_myURL: " + myURL);
        myURL = myURL.replaceAll(" ", "%20");
        new GetLostPassword().execute(myURL, pEmail);
    }


    /**
     * Each entry's message is handled on its own; a success entry also closes the forgot-password
     * dialog held in the dialog field.
     */
    public void ld_GetLostPassword() {
        try {
            JSONObject jsonResponse = new JSONObject(jsonResult);
            JSONArray jsonMainNode = jsonResponse.optJSONArray("json_request_get_lost_password");


            for (int i = 0; i < jsonMainNode.length(); i++) {
                JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);

                msg = jsonChildNode.optString("Message");

                // Exact match; any other text, including an empty message from a missing key, is
                // only shown as a toast.
                if (msg.equals("Password Recovery Email Sent")) {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    dialog.dismiss();

                } else {
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }

        } catch (JSONException e) {
            // Any JSON error, such as unparsable text, is reported as an unregistered email; a
            // missing array instead throws past this catch to onPostExecute.
            Log.d("LOG", "zzz_Error_Failed to retrieve lost password: " + e);
            Toast.makeText(getApplicationContext(), "Email Not Registered", Toast.LENGTH_LONG).show();
        }
    } // End: ld_GetLostPassword




    /**
     * Both branches finish this activity, so the back button does not return to the login form.
     */
    private void callNextActivity() {

        if (isCloudPasswordAccess.equals("ON")) {
            intent = new Intent(getApplicationContext(), CloudSkyLogin.class);
            startActivity(intent);
            finish();

        } else {
            intent = new Intent(getApplicationContext(), CloudSky.class);
            startActivity(intent);
            finish();
        }


    }


    private void sendEmail() {
    }


    /** The stored form of a password: a random salt and the PBKDF2 hash of the password with it, as "salt:hash" in Base64 */
    static String hashPassword(String password) {
        // 16 random bytes per hash; in Base64 that is 24 characters, and the 32-byte hash is 44,
        // so the stored form is 69 characters long.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // NO_WRAP keeps the text on one line, and Base64 never uses ':', so checkPassword can
        // split on the first colon.
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(pbkdf2(password, salt), Base64.NO_WRAP);
    }


    /** Whether a typed password is the one kept in the stored form; blank input and no stored password never match */
    static boolean checkPassword(String typed, String stored) {
        // stored must not be null; the first ':' separates salt from hash because neither Base64
        // part can contain one.
        int colon = stored.indexOf(':');
        if (typed.isEmpty() || colon < 0) {
            return false;
        }
        byte[] salt = Base64.decode(stored.substring(0, colon), Base64.NO_WRAP);
        // MessageDigest.isEqual compares every byte whatever position the first difference is at,
        // and lengths that differ give false.
        return MessageDigest.isEqual(pbkdf2(typed, salt), Base64.decode(stored.substring(colon + 1), Base64.NO_WRAP));
    }


    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit key gives 32 bytes; the
            // iteration count and length are not stored, so changing them makes every stored hash
            // fail checkPassword.
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            // Only reached if the algorithm is unavailable; the checked exception is rethrown
            // unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

}
