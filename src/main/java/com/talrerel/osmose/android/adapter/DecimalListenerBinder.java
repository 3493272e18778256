/*
 * Deferred last step of binding a decimal settings row. bindViewHolder detaches the field's
 * listener, writes the value and then posts this Runnable to the field. When the view's message
 * queue runs it, the entry's listener is attached again through SettingsItem.bindDecimalListener.
 */
package com.talrerel.osmose.android.adapter;

import com.talrerel.osmose.android.navigation.settings.DecimalEntry;

final class DecimalListenerBinder implements Runnable {

  private final SettingsAdapter.SettingsViewHolder holder;
  private final DecimalEntry item;

  private DecimalListenerBinder(final SettingsAdapter.SettingsViewHolder h, final DecimalEntry decimalFieldItem) {
    holder = h;
    item = decimalFieldItem;
  }

  public static Runnable create(
      final SettingsAdapter.SettingsViewHolder h, final DecimalEntry decimalFieldItem) {
    return new DecimalListenerBinder(h, decimalFieldItem);
  }

  @Override public final void run() {
    SettingsAdapter.SettingsItem.bindDecimalListener(holder, item);
  }
}
