/*
 * Callback that receives a PartChooserScreen when a fragment is selected.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.android.activities.partchooser.PartChooserScreen;

public interface FragmentListener
{
	public void onFragmentSelected(PartChooserScreen screen);
}
