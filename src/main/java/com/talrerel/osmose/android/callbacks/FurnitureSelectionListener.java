/*
 * Callback that receives the Furniture whenever one is selected.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.model.objects.server.Furniture;

public interface FurnitureSelectionListener
{
	public void onFurnitureSelected(Furniture furniture);
}
