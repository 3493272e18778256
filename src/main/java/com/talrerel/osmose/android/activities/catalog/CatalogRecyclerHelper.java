/*
 * Helps catalog fragments keep their scroll position while their recycler views are rebuilt.
 * resetAnimation hides a new recycler at once, saveScrollPosition stores its first visible row in
 * the NavigationState, and restoreScrollPosition uses that row once, scrolls to it, then fades the
 * recycler in.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;
import com.talrerel.osmose.android.util.views.ViewAttachment;

final class CatalogRecyclerHelper {
  static void resetAnimation(final RecyclerView layout) {
    final ViewUtils.AlphaTransition transition =
        ViewUtils.AlphaTransition.create(layout, ViewUtils.AnimationType.ALPHA_OUT);
    // INSTANT with fillAfter leaves the recycler hidden straight away.
    transition.callback = ViewUtils.AnimationCallback.INSTANT;
    transition.fillAfter = true;
    transition.start();
  }

  static void saveScrollPosition(final NavigationState navigationState, final ViewAttachment attachment,
      final RecyclerView layout) {
    if (attachment.attached && navigationState != null) {
      // The layout manager must be a LinearLayoutManager or the cast fails.
      final LinearLayoutManager layoutManager = (LinearLayoutManager) layout.getLayoutManager();
      final int firstItemVisible = layoutManager.findFirstVisibleItemPosition();
      navigationState.position = Optional.of(Integer.valueOf(firstItemVisible));
    }
  }

  static void restoreScrollPosition(final NavigationState navigationState,
      final SelectableAdapter adapter,
      final ViewAttachment attachment, final RecyclerView layout) {
    if (attachment.attached) {
      final Optional<Integer> firstItemVisible;
      if (navigationState != null) {
        firstItemVisible = navigationState.position;
        // The saved position is cleared, so it is restored only once.
        navigationState.position = Optional.absent();
      } else {
        firstItemVisible = Optional.absent();
      }
      // A stale position is skipped; a saved row 12 with only 10 items leaves the scroll where it
      // is.
      if (firstItemVisible.isPresent() && firstItemVisible.get().intValue() < adapter.items.size()) {
        ViewUtils.scrollToPosition(attachment, layout, firstItemVisible.get().intValue(), null);
      }
      final ViewUtils.AlphaTransition transition =
          ViewUtils.AlphaTransition.create(layout, ViewUtils.AnimationType.ALPHA_IN);
      // The fade-in starts 100 ms later, after any scroll.
      transition.delay = 100L;
      transition.start();
    }
  }
}
