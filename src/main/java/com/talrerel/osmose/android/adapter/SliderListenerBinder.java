/*
 * Deferred step of slider binding. bindViewHolder removes the SeekBar listener, sets max, progress
 * and the value text, then posts this Runnable, which later attaches the entry's listener through
 * SettingsItem.bindSliderListener.
 */
package com.talrerel.osmose.android.adapter;

import com.talrerel.osmose.android.navigation.settings.SliderEntry;

final class SliderListenerBinder implements Runnable {

  private final SettingsAdapter.SettingsViewHolder holder;
  private final SliderEntry item;

  private SliderListenerBinder(final SettingsAdapter.SettingsViewHolder h, final SliderEntry sliderItem) {
    holder = h;
    item = sliderItem;
  }

  public static Runnable create(final SettingsAdapter.SettingsViewHolder h, final SliderEntry sliderItem) {
    return new SliderListenerBinder(h, sliderItem);
  }

  @Override public final void run() {
    SettingsAdapter.SettingsItem.bindSliderListener(holder, item);
  }
}
