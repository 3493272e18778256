/*
 * Records the tapped row of a SortDialog list: it turns the clicked position into the matching
 * item text and stores it in the dialog's selectedItem for validate to report.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Item is selected.
 */
final class SortItemClickListener implements DialogInterface.OnClickListener {

  private final SortDialog dialog;
  private final ArrayList items;

  private SortItemClickListener(
      SortDialog dialog, ArrayList items
  ) {
    this.dialog = dialog;
    this.items = items;
  }

  static DialogInterface.OnClickListener create(
      SortDialog dialog, ArrayList items
  ) {
    return new SortItemClickListener(dialog, items);
  }

  @Override public final void onClick(DialogInterface dialog, int which) {
    // which is the position in the same list that SortDialog passed to setSingleChoiceItems, so
    // tapping row 1 of [Name, Date] stores Date. this is needed because the parameter named dialog
    // hides the field.
    this.dialog.selectedItem = (String) items.get(which);
  }
}
