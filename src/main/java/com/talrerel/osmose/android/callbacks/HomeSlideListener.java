/*
 * Callback that receives the HomeSlide when a slide is selected.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.model.objects.server.HomeSlide;

public interface HomeSlideListener
{
	public void onHomeSlideSelected(HomeSlide slide);
}
