package com.talrerel.osmose.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Entry of the deep links: starts the app's launcher with the link, which each screen hands on to
 * the screens it opens (the configurator reads it from its intent).
 */
public final class LinkActivity extends Activity {

    static final String LINK_URI_KEY = "DEEP_LINK_URI";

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
            }
            forwardLinkExtras(this, launch);
            startActivity(launch);
        }
        finish();
    }
}
