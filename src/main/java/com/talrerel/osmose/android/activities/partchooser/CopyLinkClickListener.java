/*
 * Click handler that copies the string resource recap_direct_send_link_value to the clipboard. It
 * uses its RecapFragment both for the activity and to resolve the string, so the fragment must be
 * attached when clicked.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.PackageUtils;

final class CopyLinkClickListener implements View.OnClickListener {

    private final RecapFragment fragment;

    private CopyLinkClickListener(final RecapFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(final RecapFragment fragment) {
        return new CopyLinkClickListener(fragment);
    }

    @Override
    public final void onClick(final View v) {
        PackageUtils.copyToClipboard(fragment.getActivity(), fragment.getString(R.string.recap_direct_send_link_value));
    }

}
