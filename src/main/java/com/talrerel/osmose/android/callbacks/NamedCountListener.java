/*
 * Callback reporting a new count together with the name it belongs to.
 */
package com.talrerel.osmose.android.callbacks;

public interface NamedCountListener
{
	void onNamedCountChanged(String name, int count);
}
