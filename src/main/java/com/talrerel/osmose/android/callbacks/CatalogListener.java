/*
 * Callback that receives a Catalog whenever one is selected.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.model.objects.server.Catalog;

public interface CatalogListener
{
	void onCatalogSelected(Catalog catalog);
}
