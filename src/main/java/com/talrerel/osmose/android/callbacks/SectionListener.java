/*
 * Callback that receives the RecapItem standing for the selected section.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.android.navigation.recap.RecapItem;

public interface SectionListener
{
	void onSectionSelected(RecapItem section);
}
