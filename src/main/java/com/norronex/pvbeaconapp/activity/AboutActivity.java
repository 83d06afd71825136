/*
 * Shows a screen whose version text is filled from the build's version name.
 */
package com.norronex.pvbeaconapp.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norronex.pvbeaconapp.BuildConfig;
import com.norronex.pvbeaconapp.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    private TextView tvVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        tvVersion = findViewById(R.id.tvVersion);
        // about_version is a format string and gets VERSION_NAME as its argument.
        tvVersion.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
    }
}
