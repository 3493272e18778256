/*
 * Runs the second stage of expanding or collapsing a search panel. SearchFormPanel.setExpanded
 * sets it as the end action of the background transition. When run, it fades the panel's
 * package-private containerView in if expanded is true and out otherwise. It passes on the
 * caller's AnimationCallback, so the callback gets this transition too.
 */
package com.talrerel.osmose.android.ui.screen;

import com.talrerel.osmose.android.util.ViewUtils.AlphaTransition;
import com.talrerel.osmose.android.util.ViewUtils.AnimationCallback;
import com.talrerel.osmose.android.util.ViewUtils.AnimationType;

final class ExpandRunnable implements Runnable {
  private final SearchFormView.SearchFormPanel form;
  private final boolean expanded;
  private final AnimationCallback animationCallback;

  private ExpandRunnable(final SearchFormView.SearchFormPanel form,
      final boolean expanded,
      final AnimationCallback animationCallback) {
    this.form = form;
    this.expanded = expanded;
    this.animationCallback = animationCallback;
  }

  public static Runnable create(final SearchFormView.SearchFormPanel form,
      final boolean expanded,
      final AnimationCallback callback) {
    return new ExpandRunnable(form, expanded, callback);
  }

  @Override
  public final void run() {
    final AlphaTransition transition = AlphaTransition.create(form.containerView,
        expanded ? AnimationType.ALPHA_IN : AnimationType.ALPHA_OUT);
    transition.fillAfter = true;
    transition.callback = animationCallback;
    transition.start();
  }
}
