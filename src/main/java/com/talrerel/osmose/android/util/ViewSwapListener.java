package com.talrerel.osmose.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import static com.talrerel.osmose.android.util.AnimatorManager.AnimatedProperty.ALPHA;

/**
 * Ends the fade out of a container's shown view: the container then shows the new view in its
 * place, faded in.
 */
public final class ViewSwapListener extends AnimatorListenerAdapter {
    private final ObjectAnimator animator;
    private final ViewGroup container;
    private final View newView;

    public ViewSwapListener(final ObjectAnimator animator, final ViewGroup container, final View newView) {
        this.animator = animator;
        this.container = container;
        this.newView = newView;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        animator.removeListener(this);
        container.removeAllViews();
        newView.setAlpha(0f);
        container.addView(newView);
        AnimatorManager.animate(newView, ALPHA, 0f, 1f).setDuration(200).start();
    }
}
