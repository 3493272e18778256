/*
 * Checks, under Robolectric, that an ArrowsController attached to a FixedViewPager follows its
 * current page. On the first of three pages only the next arrow shows, two clicks on next reach
 * the last page where only the previous arrow shows, and a saved state given to a fresh attach
 * puts the arrows' visibility back. The pager, both arrow views and a minimal adapter are built by
 * hand inside one FrameLayout, and the controller finds the arrows in that root by the ids passed
 * to it.
 */
package com.talrerel.osmose.android.util.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talrerel.osmose.android.util.overlays.ArrowsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FixedViewPagerTest {

    @Test
    public void arrowsFollowThePagesAndTurnThem() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout root = new FrameLayout(activity);
        final View next = new View(activity);
        final View previous = new View(activity);
        // generateViewId gives each arrow its own id, so the lookup by id in the root cannot mix
        // the two up.
        next.setId(View.generateViewId());
        previous.setId(View.generateViewId());
        final FixedViewPager pager = new FixedViewPager(activity);
        root.addView(pager);
        root.addView(next);
        root.addView(previous);
        activity.setContentView(root);
        // Each page is a plain View added to the pager itself; isViewFromObject can compare by
        // identity because instantiateItem returns the page view as its key.
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 3; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                final View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        final ArrowsController arrows = new ArrowsController("arrows", next.getId(), previous.getId());
        arrows.attach(root, null);
        pager.setAlbumArrows(arrows);
        // Lets any work posted to the main thread by the attach or the adapter run before the
        // arrows are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, previous.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());

        // Two clicks from page 0 reach page 2, the last of the three, so next must hide and
        // previous show.
        next.performClick();
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, previous.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());

        final Bundle state = new Bundle();
        arrows.saveState(state);
        arrows.detach();
        // Showing next by hand means only the restored state can hide it again, so the last
        // assertion tests the restore and not leftover visibility.
        next.setVisibility(View.VISIBLE);
        arrows.attach(root, state);
        assertEquals(View.INVISIBLE, next.getVisibility());
    }
}
