/*
 * Shows the app name and the installed version name in the about layout, and reports an about
 * screen view to analytics each time the activity resumes.
 */
package com.talrerel.osmose.android.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.talrerel.osmose.android.bridge.AnalyticsFacade;
import com.talrerel.osmose.android.carrion.R;

/** Shows the app's name and version (opened from the settings). */
public final class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
        String version;
        try {
            // Flags 0 asks for no extra package data; only versionName is read.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // With no package info the version argument becomes empty, so the formatted label
            // still shows.
            version = "";
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsFacade.sendScreenView(AnalyticsFacade.AnalyticsScreen.ABOUT);
    }
}
