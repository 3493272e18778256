package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.model.objects.server.Category;

/**
 * Notified when a category is picked.
 */
public interface CategoryListener
{
	/**
	 * Receives the Category that was selected.
	 */
	public void onCategorySelected(Category category);

	/**
	 * Loads the categories into the list; the panel types say what changed (none: everything).
	 */
	void loadCategories(ApplicationConfig.PanelType... panels);
}
