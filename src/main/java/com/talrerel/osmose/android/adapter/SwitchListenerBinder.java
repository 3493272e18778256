/*
 * Deferred step of switch binding. bindViewHolder clears the checked-change listener and sets the
 * checked state, then posts this Runnable, which attaches the entry's listener through
 * SettingsItem.bindSwitchListener.
 */
package com.talrerel.osmose.android.adapter;

import com.talrerel.osmose.android.navigation.settings.SwitchEntry;

final class SwitchListenerBinder implements Runnable {
  private final SettingsAdapter.SettingsViewHolder holder;
  private final SwitchEntry item;

  private SwitchListenerBinder(final SettingsAdapter.SettingsViewHolder h, final SwitchEntry switchItem) {
    holder = h;
    item = switchItem;
  }

  public static Runnable create(final SettingsAdapter.SettingsViewHolder h, final SwitchEntry switchItem) {
    return new SwitchListenerBinder(h, switchItem);
  }

  @Override public final void run() {
    SettingsAdapter.SettingsItem.bindSwitchListener(holder, item);
  }
}
