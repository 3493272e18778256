/*
 * Checks that PhotoPagerAdapter, given three photos plus padding and scale settings, builds page
 * views inside a container with edge paddings and edge-widened page widths. It also checks that
 * the adapter maps a page view back to its position, forwards a click on a page to its listener,
 * and removes a destroyed page from the container. The adapter's fields are set directly before
 * photos and the listener are added, and each page is instantiated afterwards, so every assertion
 * reflects those settings.
 */
package com.talrerel.osmose.android.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.ModelFixture;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Photo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoPagerAdapterTest {

    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a Photo around a Document whose id and URL both come from id, so the click event can
     * tell the pages apart by URL; the other constructor arguments are fixed.
     */
    private static Photo photo(final long id) {
        return new Photo(new Document(id, "http://localhost/photo" + id + ".png", 10, id, FileType.PHOTO, 1,
                FileableType.FILEABLE_TYPE_FURNITURE, Optional.<String>absent(), false));
    }

    @Test
    public void pagesGetEdgePaddingsAndWidthsAndReportClicks() {
        // The model is initialised against a per-test temporary folder before any photo is built.
        ModelFixture.initModel(folder.getRoot());
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout container = new FrameLayout(activity);
        final PhotoPagerAdapter adapter = new PhotoPagerAdapter();
        adapter.startPadding = 16;
        adapter.endPadding = 4;
        adapter.pageScale = 0.8f;
        adapter.edgeScaleOffset = 0.1f;
        adapter.addPhotos(Arrays.asList(photo(1), photo(2), photo(3)));
        final List<String> clicks = new ArrayList<>();
        adapter.addListener((name, count) -> clicks.add(name + "@" + count));

        final View first = (View) adapter.instantiateItem(container, 0);
        final View middle = (View) adapter.instantiateItem(container, 1);
        final View last = (View) adapter.instantiateItem(container, 2);
        assertEquals(3, container.getChildCount());
        // The first page gets startPadding 16 on its left and endPadding 4 on its right. A middle
        // page has no left padding and 4 on its right. The last page's right padding is 16, the
        // startPadding value.
        assertEquals(16, first.getPaddingLeft());
        assertEquals(4, first.getPaddingRight());
        assertEquals(0, middle.getPaddingLeft());
        assertEquals(4, middle.getPaddingRight());
        assertEquals(16, last.getPaddingRight());
        // Edge pages are widened by edgeScaleOffset, so position 0 is 0.8 + 0.1 = 0.9, while a
        // middle page keeps the bare pageScale of 0.8.
        assertEquals(0.9f, adapter.getPageWidth(0), 1e-6);
        assertEquals(0.8f, adapter.getPageWidth(1), 1e-6);
        assertEquals(1, adapter.getItemPosition(middle));

        // Clicking the middle page yields exactly one event, made of its URL and the count 1;
        // destroying that page then leaves two children in the container.
        middle.performClick();
        assertEquals(Arrays.asList("http://localhost/photo2.png@1"), clicks);
        adapter.destroyItem(container, 1, middle);
        assertEquals(2, container.getChildCount());
    }
}
