/*
 * Click listener that keeps one TalrerelItem and, on every tap, passes that item together with the
 * tapped view to PartChooserScreen.ChooserItemHolder.onButtonClicked.
 */
package com.talrerel.osmose.android.adapter;

import android.view.View;

import com.talrerel.osmose.android.navigation.recap.TalrerelItem;

final class ButtonClickForwarder implements View.OnClickListener {

  private final TalrerelItem delegate;

  private ButtonClickForwarder(final TalrerelItem navigationItem) {
    delegate = navigationItem;
  }

  /**
   * Each call builds a new forwarder bound to the given item.
   */
  public static View.OnClickListener create(final TalrerelItem navigationItem) {
    return new ButtonClickForwarder(navigationItem);
  }

  @Override public final void onClick(final View v) {
    PartChooserScreen.ChooserItemHolder.onButtonClicked(delegate, v);
  }
}
