/*
 * Drives InteractiveImageView with real touch events on a 1000 by 500 layout that shows a 2000 by
 * 2000 photo, with one point of information in its adapter. Every listener callback is appended to
 * selections, so the tests check both order and count. A tap on the point selects it, and a second
 * tap or a tap elsewhere clears the selection; a cleared selection is reported as an absent
 * Optional.
 */
package com.talrerel.osmose.android.util.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bumptech.glide.load.DataSource;
import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.server.PhotoPointOfInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InteractiveImageViewTest {

    private final PhotoPointOfInformation sofa = new PhotoPointOfInformation(7L, 1000L, 1000L, 42L, 1L);
    private final List<Optional<PhotoPointOfInformation>> selections = new ArrayList<>();
    private InteractiveImageView view;

    @Before
    public void setUp() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new InteractiveImageView(activity);
        activity.setContentView(view);
        // The view gets its 1000 by 500 size before the photo arrives, because the crop described
        // below depends on it.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 500);
        final InteractiveImageView.PointAdapter adapter = new InteractiveImageView.PointAdapter();
        adapter.points.put(sofa.getId(), sofa);
        view.setAdapter(adapter);
        // Besides recording the point, the listener checks that each callback names this view as
        // its source.
        view.listeners.add((source, point) -> {
            assertSame(view, source.get());
            selections.add(point);
        });
        // the photo Glide hands back: 2000 x 2000, cropped to the 1000 x 500 view
        final ShapeDrawable photo = new ShapeDrawable();
        photo.setIntrinsicWidth(2000);
        photo.setIntrinsicHeight(2000);
        // Calling the load callback directly skips any real download, and the test requires it to
        // report true.
        assertTrue(view.onResourceReady(photo, "trend.jpg", null, DataSource.LOCAL, true));
    }

    private void tap(final float x, final float y) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 20 ms after the down at the same spot, so the view sees a short tap
        // and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tapsSelectAndDeselectThePointOnTheCroppedPhoto() {
        // photo (1000, 1000): scale 0.5, 500 rows cropped at the top, so view (500, 250)
        tap(500, 250);
        assertEquals(Optional.of(sofa), selections.get(0));
        // Tapping the already selected point clears it, so the second callback carries an absent
        // point.
        tap(500, 250);
        assertFalse(selections.get(1).isPresent());
        // (100, 100) hits no point but still produces a callback with an absent value, making
        // three in all.
        tap(100, 100);
        assertEquals(3, selections.size());
        assertFalse(selections.get(2).isPresent());
    }

    @Test
    public void aSelectedPointIsDeselectedByItsTap() {
        // Setting the selection from code adds no callback, which is why one tap leaves exactly
        // one entry.
        view.setSelectedPoint(Optional.of(sofa));
        tap(500, 250);
        assertEquals(1, selections.size());
        assertFalse(selections.get(0).isPresent());
    }
}
