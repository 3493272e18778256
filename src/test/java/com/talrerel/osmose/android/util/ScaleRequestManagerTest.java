/*
 * Checks that Glide, set up through the app module, returns a ScaleRequestManager whose loads give
 * a TypedRequestBuilder. Builders and ScaleRequestOptions must keep their own type through apply
 * and clone, so chained calls do not drop back to Glide's base classes.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleRequestManagerTest {

    @Test
    public void glideBuildsRequestsThroughTheAppModule() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RequestManager manager = Glide.with(activity);
        assertTrue(manager instanceof ScaleRequestManager);
        // Applying plain RequestOptions with a 0.5 size multiplier must still leave a
        // TypedRequestBuilder.
        final RequestBuilder<?> builder = manager.load("http://localhost/photo.png").apply(new RequestOptions().sizeMultiplier(.5f));
        assertTrue(builder instanceof TypedRequestBuilder);
        assertTrue(builder.clone() instanceof TypedRequestBuilder);
        final RequestOptions options = new ScaleRequestOptions().apply(new RequestOptions().centerCrop());
        assertTrue(options instanceof ScaleRequestOptions);
        // The exact class is compared, because instanceof would also pass for a subclass.
        assertEquals(ScaleRequestOptions.class, options.clone().getClass());
    }
}
