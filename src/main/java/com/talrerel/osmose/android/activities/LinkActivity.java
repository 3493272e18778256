package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talrerel.osmose.android.util.AppSettings;

/**
 * Entry of the deep links (osmose://catalog/{category id}): starts the app's launcher with the link,
 * which each screen hands on to the screens it opens (the configurator reads it from its intent),
 * and keeps it in the settings for the home screen, which opens its category.
 */
public final class LinkActivity extends Activity {

    static final String LINK_URI_KEY = "DEEP_LINK_URI";
    static final String LINK_RECEIVED_KEY = "DEEP_LINK_RECEIVED";

    /** Copies the deep link extras of the source activity's intent onto the target intent. */
    public static void forwardLinkExtras(final Activity source, final Intent target) {
        final Intent intent = source.getIntent();
        if (intent != null && intent.hasExtra(LINK_URI_KEY)) {
            target.putExtra(LINK_URI_KEY, intent.getStringExtra(LINK_URI_KEY));
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        final Uri link = getIntent().getData();
        if (launch != null) {
            if (link != null) {
                launch.putExtra(LINK_URI_KEY, link.toString());
                // Kept until the home screen opens it, after the start's sync.
                AppSettings.setStringParameter(this, LINK_URI_KEY, link.toString());
                AppSettings.setBooleanParameter(LINK_RECEIVED_KEY, true);
            }
            forwardLinkExtras(this, launch);
            startActivity(launch);
        }
        finish();
    }
}
