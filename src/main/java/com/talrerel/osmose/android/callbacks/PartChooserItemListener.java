/*
 * Callback that receives the PartChooserItem whenever one is selected.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

public interface PartChooserItemListener
{
	public void onPartChooserItemSelected(PartChooserItem item);
}
