/*
 * Single-choice list dialog for picking a sort option. newInstance stores the items and the index
 * of the current value. configureBuilder shows the list with that index checked. Each tap records
 * the item text in selectedItem through SortItemClickListener, and validate passes it to the
 * listener only if a tap happened.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.talrerel.osmose.android.interfaces.listeners.SortListener;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Dialog that allows to select a sort item among a list.
 */
public final class SortDialog
    extends BaseDialogFragment {

  public SortListener listener;
  /**
   * Stays null until the user taps an item. The preselected index doesn't set it, so confirming
   * without tapping reports nothing.
   */
  String selectedItem;

  public static SortDialog newInstance(
      Serializable dialogKey,
      String dialogTitle,
      String positiveText,
      ArrayList<String> items,
      String selectedValue
  ) {
    final SortDialog result = new SortDialog();
    final Bundle bundle = new Bundle();
    bundle.putSerializable("DialogKey", dialogKey);
    bundle.putBoolean("DestructiveModeKey", false);
    bundle.putString("TitleKey", dialogTitle);
    bundle.putString("PositiveTextKey", positiveText);
    bundle.putSerializable("SORT_ITEMS_KEY", items);
    // indexOf gives -1 when selectedValue is not in the list, so no row starts checked. For
    // example, with items [Name, Date] and selectedValue Date, the stored index is 1.
    bundle.putInt("SELECTED_ITEM_KEY", items.indexOf(selectedValue));
    result.setArguments(bundle);
    return result;
  }

  @Override protected final void configureBuilder(AlertDialog.Builder builder) {
    // Get arguments.
    final ArrayList<String> items = (ArrayList<String>) getArguments().getSerializable("SORT_ITEMS_KEY");

    // Fill layout.
    builder.setSingleChoiceItems(
        items.toArray(new String[items.size()]), getArguments().getInt("SELECTED_ITEM_KEY", 0),
        SortItemClickListener.create(this, items)
    );
  }

  @Override public final void clearListeners() {
    super.clearListeners();
    listener = null;
  }

  @Override protected final boolean validate() {
    if (listener != null && selectedItem != null) {
      listener.onSortSelected(selectedItem);
    }
    return super.validate();
  }
}
