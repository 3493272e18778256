/*
 * Wraps VideoFragment.removeFragment as a Runnable, which hideFragment sets as its fade-out end
 * action, so removal waits for the animation.
 */
package com.talrerel.osmose.android.util.video;

final class FragmentRemover implements Runnable {
    private final VideoFragment fragment;

    private FragmentRemover(VideoFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(VideoFragment fragment) {
        return new FragmentRemover(fragment);
    }

    @Override public final void run() {
        fragment.removeFragment();
    }
}
