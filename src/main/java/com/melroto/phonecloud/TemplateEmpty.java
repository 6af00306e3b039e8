/*
 * Bare activity that only inflates the activity_back layout, with no state or behaviour of its
 * own.
 */
package com.melroto.phonecloud;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class TemplateEmpty extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back);
    }
}
