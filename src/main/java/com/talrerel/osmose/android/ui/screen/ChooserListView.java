/*
 * Declares a view that receives part chooser items and can show or hide its content.
 */
package com.talrerel.osmose.android.ui.screen;

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

import java.util.List;

public interface ChooserListView {
  void setChooserItems(List<? extends PartChooserItem> items);

  void showContent();

  void hideContent();
}
