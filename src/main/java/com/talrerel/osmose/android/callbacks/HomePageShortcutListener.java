/*
 * Callback that receives the HomePageShortcut when a shortcut is selected.
 */
package com.talrerel.osmose.android.callbacks;

import com.talrerel.osmose.core.model.objects.server.HomePageShortcut;

public interface HomePageShortcutListener
{
	public void onShortcutSelected(HomePageShortcut shortcut);
}
