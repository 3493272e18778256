/*
 * Checks NavigationState.fromDeepLink on a catalog filled by ScreensFixture. Id 2 resolves to a
 * state for the Sofas category of the Main catalog, showing direct children as furniture. Id 99
 * fails with IllegalArgumentException carrying the app's unknown-category message. Results and
 * errors go into one list, with the state at index 0 and the error at index 1.
 */
package com.talrerel.osmose.android.navigation;

import static org.junit.Assert.assertEquals;

import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.carrion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A deep link's category id becomes the state that shows the category; an unknown id is refused. */
@RunWith(RobolectricTestRunner.class)
public class NavigationStateTest {

    @Test
    public void aDeepLinkOpensItsCategoryAndAnUnknownOneIsAnError() {
        ScreensFixture.fillCatalog();
        final List<Object> results = new ArrayList<>();
        NavigationState.fromDeepLink(RuntimeEnvironment.getApplication(), 2).subscribe(results::add, results::add);
        // fromDeepLink delivers asynchronously, so the test waits for each result before starting
        // the next lookup, which keeps the list order fixed.
        ScreensFixture.idleUntil(() -> results.size() == 1);
        NavigationState.fromDeepLink(RuntimeEnvironment.getApplication(), 99).subscribe(results::add, results::add);
        ScreensFixture.idleUntil(() -> results.size() == 2);

        final NavigationState sofas = (NavigationState) results.get(0);
        assertEquals("Sofas", sofas.category.get().name());
        assertEquals("Main", sofas.catalog.name());
        assertEquals(NavigationState.DisplayMode.DIRECT_CHILDREN, sofas.displayMode);
        assertEquals(NavigationState.DisplayContent.FURNITURES, sofas.contentType);
        final IllegalArgumentException unknown = (IllegalArgumentException) results.get(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_deep_linking_unknown_category), unknown.getMessage());
    }
}
