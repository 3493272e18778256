/*
 * Tap handler for one pager page. It captures the adapter, that page's photo and its position, and
 * on a tap reports the photo's URL and that position to each listener registered in the adapter's
 * listener set.
 */
package com.talrerel.osmose.android.adapter;

import android.view.View;

import com.talrerel.osmose.android.callbacks.NamedCountListener;
import com.talrerel.osmose.core.model.objects.server.Photo;

final class PhotoClickListener implements View.OnClickListener {

  private final PhotoPagerAdapter pager;
  private final Photo photo;
  private final int position;

  private PhotoClickListener(
      final PhotoPagerAdapter a,
      final Photo p,
      final int i) {
    pager = a;
    photo = p;
    position = i;
  }

  public static View.OnClickListener create(
      final PhotoPagerAdapter a,
      final Photo p,
      final int i) {
    return new PhotoClickListener(a, p, i);
  }

  @Override public final void onClick(final View v) {
    final String cacheId = photo.url();
    // The set is read at tap time, so listeners added or replaced after the page was built are
    // still called; HashSet gives no fixed call order.
    for (final NamedCountListener listener : pager.listeners) {
      listener.onNamedCountChanged(cacheId, position);
    }
  }
}
