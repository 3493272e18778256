package com.talrerel.osmose.android.interfaces.listeners;

/**
 * Told which entry of the sort dialog was picked.
 */
public interface SortListener {

  void onSortSelected( String item );
}
