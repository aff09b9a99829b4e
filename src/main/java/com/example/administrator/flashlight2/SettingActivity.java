/*
 * Puts the app's version name into the version text by reading this package's own PackageInfo and
 * formatting it through the version string resource.
 */
package com.example.administrator.flashlight2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fenvaro.app.tools.light.flashlight.R;

/**
 * Shows the app's name and version; back returns.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        try {
            // The lookup is for this app's own package, but NameNotFoundException is checked; if
            // it is thrown, the text stays as the layout has it.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(getString(R.string.version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
