/*
 * Registers a new account: the submit button validates username, email, password and a 4-digit
 * PIN, then UserSignUp posts them to the sign-up script and leaves the reply in the shared
 * jsonResult field. ld_UserSignUp reads the last message in the reply; on success it stores the
 * username, a salted password hash from UserLogin.hashPassword and a logged-in flag, then a
 * separate thread builds the account's folder tree over FTP. Only after every folder exists does
 * that thread post callNextActivity to the UI thread to open CloudSky. Taken usernames lead back
 * to UserLogin, and failures are shown as toasts.
 */
package com.melroto.phonecloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

public class UserRegister extends AppCompatActivity {

    Intent intent;
    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;

    EditText edUsername, edEmail;
    EditText edPassword, edConfirmPassword;

    Button bntSubmit;

    EditText edPin;
    String str_Pin;

    String str_Username, str_Email, str_Password, str_ConfirmPassword;
    String isLoggedIn, msg;

    String emailPattern;

    String jsonResult;

    /**
     * Created anew by each ftp_MakeDirectories call and used only on that call's thread.
     */
    FTPClient client;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_register);


        // Allows network calls on the main thread
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts every StrictMode thread check for the main thread, not only the
            // network check.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }


        // The same "SharedPrefFile" that UserLogin reads and writes.
        sharedPrefEditor = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE).edit();
        sharedPref = getSharedPreferences("SharedPrefFile", Context.MODE_PRIVATE);



        ImageButton ibTopLogin = (ImageButton) findViewById(R.id.ibTopLogin);
        ibTopLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(getApplicationContext(), UserLogin.class);
                startActivity(intent);
                finish();
            }
        });


        ImageButton ibTopRegister = (ImageButton) findViewById(R.id.ibTopRegister);
        ibTopRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {}
        });



        edUsername = (EditText) findViewById(R.id.edUsername);
        edEmail = (EditText) findViewById(R.id.edEmail);
        edPassword = (EditText) findViewById(R.id.edPassword);
        edConfirmPassword = (EditText) findViewById(R.id.edConfirmPassword);

        edPin = (EditText) findViewById(R.id.edPin);


        bntSubmit = (Button) findViewById(R.id.bntSubmit);
        bntSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowercased before any check, so "Bob" is validated, sent and used as the folder
                // name "bob".
                str_Username = edUsername.getText().toString().toLowerCase();
                str_Email = edEmail.getText().toString();


                // The trim check catches input made only of spaces; anything shorter than two
                // characters is also refused.
                if (str_Username.trim().equals("") || str_Username.length() < 2) {
                    Toast.makeText(getApplicationContext(), "Please enter a valid username", Toast.LENGTH_LONG).show();
                    edUsername.requestFocus();

                } else {

                    emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";

                    if (str_Email.trim().equals("") || str_Email.length() < 4 || !str_Email.matches(emailPattern)) {
                        Toast.makeText(getApplicationContext(), "Please enter a valid email address", Toast.LENGTH_LONG).show();
                        edEmail.requestFocus();

                    } else {


                        str_Password = edPassword.getText().toString();
                        str_ConfirmPassword = edConfirmPassword.getText().toString();


                        // Length counts untrimmed characters, so six characters with spaces pass
                        // as long as they are not all spaces.
                        if (str_Password.trim().equals("") || str_Password.length() < 6) {
                            Toast.makeText(getApplicationContext(), "Password Must Have A Minimum Of 6 Characters", Toast.LENGTH_LONG).show();

                        } else if (!str_Password.equals(str_ConfirmPassword)) {
                            Toast.makeText(getApplicationContext(), "Passwords Do Not Match!", Toast.LENGTH_LONG).show();

                        } else {

                            // Written before the PIN check and the server reply, so these values
                            // are stored even when either of those later fails.
                            sharedPrefEditor.putString("SharedPref_username", str_Username);
                            sharedPrefEditor.putString("SharedPref_password", UserLogin.hashPassword(str_Password));
                            sharedPrefEditor.apply();


                            str_Pin = edPin.getText().toString();

                            // Only the length is checked here, so any four characters pass.
                            if (str_Pin.length() != 4) {
                                Toast.makeText(getApplicationContext(), "Passwords Enter a 4 Digit!", Toast.LENGTH_LONG).show();

                            } else {
                                accessWebService_UserSignUp();
                            }
                        }
                    }
                }
            }
        });


    } // End: onCreate




    /** sign up ********************************/
    class UserSignUp extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;
        private Context context;

        @Override
        protected void onPreExecute() {
        }


        /**
         * params arrive as URL, username, email, password and PIN, in the order
         * accessWebService_UserSignUp passes them; the password is sent as typed, not hashed.
         */
        @Override
        protected String doInBackground(String... params) {

            String paramUrl = params[0];
            // Cleared so a failed request leaves null instead of an older reply for ld_UserSignUp
            // to read.
            jsonResult = null;


            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(paramUrl);

            try {
                httppost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("pUsername", params[1]),
                        new BasicNameValuePair("pEmail", params[2]), new BasicNameValuePair("pPassword", params[3]),
                        new BasicNameValuePair("pPin", params[4])), "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);

                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                jsonResult = inputStreamToString(inputStream).toString();

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The per-task client's connection manager is shut down whether the request
                // succeeded or threw.
                httpclient.getConnectionManager().shutdown();
            }

            // The result goes through jsonResult, so onPostExecute ignores this null.
            return null;
        }


        /**
         * Joins reply lines without separators and returns whatever was read before an I/O error.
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
                // Posted to the UI thread because this method runs on the worker thread.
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
                // ld_UserSignUp handles JSONException itself; this catch takes other failures,
                // e.g. a null msg from an entry that is not an object with text.
                ld_UserSignUp();

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Please check your connection", Toast.LENGTH_LONG).show();
            }

        }

    } // End: UserSignUp


    public void accessWebService_UserSignUp() {
        String myURL = Variables.myDomain_https + Variables.myPHPDir + "/userSignUp.php";
        myURL = myURL.replaceAll(" ", "%20");
        // Uses the fields set by the submit button, including the lowercased username.
        new UserSignUp().execute(myURL, str_Username, str_Email, str_Password, str_Pin);
    }


    public void ld_UserSignUp() {

        try {
            JSONObject jsonResponse = new JSONObject(jsonResult);
            // getJSONArray throws when the key is missing, and an empty array is turned into an
            // exception too, so the branches below only see a message from this reply.
            JSONArray jsonMainNode = jsonResponse.getJSONArray("json_request_user_sign_up");
            if (jsonMainNode.length() == 0) {
                throw new JSONException("No message in json_request_user_sign_up");
            }

            for (int i = 0; i < jsonMainNode.length(); i++) {
                JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);

                // Only the last entry's message is kept, e.g. with two entries the second decides
                // the branch.
                msg = jsonChildNode.optString("Message");
            }

            if (msg.equals("Registration Successful")) {

                Toast.makeText(getApplicationContext(), "Registration Successful", Toast.LENGTH_LONG).show();

                sharedPrefEditor.putString("SharedPref_username", str_Username);
                // hashPassword uses a new salt, so this replaces the hash stored at submit with a
                // different string for the same password.
                sharedPrefEditor.putString("SharedPref_password", UserLogin.hashPassword(str_Password));
                sharedPrefEditor.putString("SharedPref_isLoggedIn", "true");
                sharedPrefEditor.apply();

                // The folders are made off the main thread, which must not wait on the network
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Navigation happens from this thread once all folders exist; if making
                        // them fails the user stays on this screen with an error toast.
                        ftp_MakeDirectories();
                    }
                }).start();


            } else if (msg.equals("This username is already registered")) {

                // A taken username sends the user to UserLogin; a taken email keeps the form open
                // for a change; any other message shows nothing.
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                intent = new Intent(getApplicationContext(), UserLogin.class);
                startActivity(intent);
                finish();

            } else if (msg.equals("This email is already registered")) {

                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }


        } catch (JSONException e) {
            // Shown for unparsable text, a missing array or an empty one.
            Toast.makeText(getApplicationContext(), "Error Registering", Toast.LENGTH_LONG).show();
        }


    } // End: ld_UserSignUp





    /** Creates the new user's folders on the FTP server */
    private void ftp_MakeDirectories() {
        // Checked before the name is joined into server paths, e.g. "bob/x" or ".." is refused;
        // the method then returns with only a log line and no navigation.
        if (!isSingleFolderName(str_Username)) {
            Log.v("LOG", "zzz_Invalid account folder name: " + str_Username);
            return;
        }

        client = new FTPClient();


        try {
            client.connect(Variables.myFTP_Server);
            client.login(Variables.myFTP_Username, Variables.myFTP_Password);
            client.setPassive(true);


            // For user "bob" the root is "/public_html/apps/PhoneCloud/accounts/bob", and the
            // others append CloudSky, CloudPrivate and their Images and Videos subfolders.
            String rootDir = Variables.public_html + Variables.myAccounts + "/" + str_Username; //accounts
            String CloudSkyDir = Variables.public_html + Variables.myAccounts + "/" + str_Username + "/CloudSky"; //accounts/CloudSky
            String CloudPrivateDir = Variables.public_html + Variables.myAccounts + "/" + str_Username + "/CloudPrivate"; //accounts/CloudPrivate
            String CloudSkyImagesDir = Variables.public_html + Variables.myAccounts + "/" + str_Username + "/CloudSky/Images"; //accounts/CloudSky/Images
            String CloudSkyVideosDir = Variables.public_html + Variables.myAccounts + "/" + str_Username + "/CloudSky/Videos"; //accounts/CloudSky/Videos
            String CloudPrivateImagesDir = Variables.public_html + Variables.myAccounts + "/" + str_Username + "/CloudPrivate/Images"; //accounts/CloudPrivate/Images
            String CloudPrivateVideosDir = Variables.public_html + Variables.myAccounts + "/" + str_Username + "/CloudPrivate/Videos"; //accounts/CloudPrivate/Videos


            // Parents are listed before children, so each createDirectory call has an existing
            // parent folder.
            List<File> listDirectories = new ArrayList<File>();

            listDirectories.add(new File(rootDir));
            listDirectories.add(new File(CloudSkyDir));
            listDirectories.add(new File(CloudPrivateDir));
            listDirectories.add(new File(CloudSkyImagesDir));
            listDirectories.add(new File(CloudSkyVideosDir));
            listDirectories.add(new File(CloudPrivateImagesDir));
            listDirectories.add(new File(CloudPrivateVideosDir));


            for (File file : listDirectories) {
                try {
                    // changeDirectory serves as an existence test: an FTPException means the
                    // folder is missing and it is created, while existing folders are left as they
                    // are, so a rerun does no harm.
                    client.changeDirectory(String.valueOf(file));
                } catch (FTPException e) {
                    Log.v("LOG", "zzz_ftpDir does not exist, creating it...: " + file);
                    // A failure here is not caught inside the loop; it goes to the outer catches
                    // and the remaining folders are skipped.
                    client.createDirectory(String.valueOf(file));
                }
            }

            // disconnect(true) sends QUIT to the server before closing.
            client.disconnect(true);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread only after the loop has finished and the connection is
                    // closed.
                    callNextActivity();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            Log.v("LOG", "zzz_IOException1: " + e);
            toastFolderError(e);
        } catch (FTPIllegalReplyException e) {
            e.printStackTrace();
            Log.v("LOG", "zzz_FTPIllegalReplyException1: " + e);
            toastFolderError(e);
        } catch (FTPException e) {
            e.printStackTrace();
            Log.v("LOG", "zzz_FTPException1: " + e);
            toastFolderError(e);
        }

    } // End: ftp_MakeDirectories


    /** Tells the user, on the UI thread, that the account's folders could not be made */
    private void toastFolderError(final Exception e) {
        // Called from the FTP thread, which has no Looper for a Toast, so the toast is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Error Creating Folders: " + e, Toast.LENGTH_LONG).show();
            }
        });
    }


    /** A folder name must name exactly one folder inside the accounts folder */
    private static boolean isSingleFolderName(String name) {
        // Refuses null, empty, ".", ".." and any name with '/' or '\', e.g. "bob.smith" passes and
        // "bob\x" does not.
        return name != null
                && !name.isEmpty()
                && !name.equals(".")
                && !name.equals("..")
                && name.indexOf('/') < 0
                && name.indexOf('\\') < 0;
    }






    private void callNextActivity() {

        // Always opens CloudSky, unlike UserLogin's version, which can open CloudSkyLogin instead.
        intent = new Intent(getApplicationContext(), CloudSky.class);
        startActivity(intent);
        finish();

    }






}
