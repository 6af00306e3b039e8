/*
 * Downloads one HTML document from the web server on a background thread and shows it rendered in
 * a single TextView. onCreate picks the document from the KEY_touchID extra, and GetPolicy
 * downloads it. onPostExecute renders the page with Html.fromHtml, or shows a connection toast
 * when the download returned null.
 */
package com.melroto.phonecloud;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the terms of service (KEY_touchID "1") or the privacy policy ("3") kept on the web server
 * under Variables.myDocs.
 */
public class Policy extends AppCompatActivity {

    TextView tvPolicy;
    String touchID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy);

        tvPolicy = (TextView) findViewById(R.id.tvPolicy);

        touchID = getIntent().getStringExtra("KEY_touchID");

        // Only "1" selects the terms; any other value, or no extra at all, loads privacy.html.
        if ("1".equals(touchID)) {
            new GetPolicy().execute(Variables.myDomain_https + Variables.myDocs + "/terms.html");
        } else {
            new GetPolicy().execute(Variables.myDomain_https + Variables.myDocs + "/privacy.html");
        }
    }

    class GetPolicy extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            StringBuilder answer = new StringBuilder();

            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
                BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String rLine;
                while ((rLine = rd.readLine()) != null) {
                    // Line breaks are kept, but Html.fromHtml treats them as spaces, so the layout
                    // comes from the HTML tags.
                    answer.append(rLine).append("\n");
                }
                rd.close();
                connection.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
                // null tells onPostExecute the download failed; an empty page that loads
                // successfully returns "" and is shown as blank text.
                return null;
            }

            return answer.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                Toast.makeText(getApplicationContext(), "Please check your connection", Toast.LENGTH_LONG).show();
            } else {
                tvPolicy.setText(Html.fromHtml(result));
            }
        }
    }
}
