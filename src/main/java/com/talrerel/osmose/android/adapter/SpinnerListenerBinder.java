/*
 * Deferred step of spinner binding. After bindViewHolder has cleared the listener and set the
 * adapter and selection, this posted Runnable attaches the entry's item-selected listener through
 * SettingsItem.bindSpinnerListener.
 */
package com.talrerel.osmose.android.adapter;

import com.talrerel.osmose.android.navigation.settings.SpinnerEntry;

final class SpinnerListenerBinder implements Runnable {
  private final SettingsAdapter.SettingsViewHolder holder;
  private final SpinnerEntry item;

  private SpinnerListenerBinder(final SettingsAdapter.SettingsViewHolder h, final SpinnerEntry spinnerItem) {
    holder = h;
    item = spinnerItem;
  }

  public static Runnable create(final SettingsAdapter.SettingsViewHolder h, final SpinnerEntry spinnerItem) {
    return new SpinnerListenerBinder(h, spinnerItem);
  }

  @Override public final void run() {
    SettingsAdapter.SettingsItem.bindSpinnerListener(holder, item);
  }
}
