/*
 * Text watcher for a search row that acts only after each edit. It finds the item now bound at the
 * holder's adapter position. When that item's model is a string-type SearchItem, it stores the
 * text, copies the value into the adapter's search values and asks the presenter for a new search
 * count.
 */
package com.talrerel.osmose.android.adapter;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.util.recycler.item.ModelItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItemString;

final class SearchTextWatcher implements TextWatcher {
  final SearchAdapter.SearchViewHolder holder;

  SearchTextWatcher(final SearchAdapter.SearchViewHolder h) {
    holder = h;
  }

  @Override public final void beforeTextChanged(final CharSequence s, final int start, final int count,
      final int after) {
    // No-op
  }

  @Override public final void onTextChanged(final CharSequence s, final int start, final int before,
      final int count) {
    // No-op
  }

  @Override public final void afterTextChanged(final Editable s) {
    // The position is read on every edit, so a recycled holder updates the item it currently
    // shows; the cast fails if that item is not a ModelItem.
    final ModelItem abstractSearchItem =
        (ModelItem) holder.adapter.getItem(holder.getFlexibleAdapterPosition());
    final SearchItem searchItem = (SearchItem) abstractSearchItem.getModel();
    // A null model or any other search item type leaves everything unchanged.
    if (searchItem != null && searchItem.type().equals(SearchItem.SearchItemType.STRING)) {
      final SearchItemString searchItemString = (SearchItemString) searchItem;
      searchItemString.setValue(Optional.of(s.toString()));
      holder.adapter.searchValues.setSearchString(searchItemString.value());
      holder.adapter.presenter.performSearchCount();
    }
  }
}
