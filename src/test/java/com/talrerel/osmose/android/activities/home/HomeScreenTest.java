package com.talrerel.osmose.android.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.adapter.HomeSlidesAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.util.Bookmarks;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.objects.server.Trend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeShowsTheHomePageItsShortcutsTheSlidesAndATrendWithItsPoint() {
        ScreensFixture.fillCatalog();
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ScreensFixture.idle();
        final HomeFragment home = (HomeFragment) activity.getFragment(ScreenFragment.ScreenType.HOME);

        // The pager shows the home page first, with its shortcut.
        assertEquals(2, home.views.photoPager.getAdapter().getCount());
        final View page = activity.findViewById(R.id.fragment_homepage_shortcuts);
        assertEquals("Sofas", ((TextView) page.findViewById(R.id.item_homepage_shortcut_title)).getText().toString());

        // The slides button opens the secondary panel: the grid of the two slides.
        activity.findViewById(R.id.fragment_home_slides_button).performClick();
        ScreensFixture.idle();
        assertEquals(HomeNavigationFragment.State.DISPLAY_SECONDARY, home.views.navigation.state);
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.fragment_home_slides_recycler);
        assertEquals(2, ((HomeSlidesAdapter) grid.getAdapter()).getFilteredItems(false).size());

        // The trend page shows its point of interest, which opens the furniture's popup.
        home.views.photoPager.setCurrentItem(1);
        ScreensFixture.idle();
        TrendPhotoFragment trend = null;
        for (final Fragment fragment : home.getChildFragmentManager().getFragments()) {
            if (fragment instanceof TrendPhotoFragment) {
                trend = (TrendPhotoFragment) fragment;
            }
        }
        assertTrue(trend != null);
        final Trend trendSlide = (Trend) home.homeController.getHomeData().slides.get(1);
        home.homeController.onPointSelected(Optional.absent(), Optional.of(trendSlide.getPois().get(0)));
        ScreensFixture.idleUntil(() -> activity.findViewById(R.id.popup_item_title) != null);
        assertEquals("Sofa", ((TextView) activity.findViewById(R.id.popup_item_title)).getText().toString());
        // Its toggle bookmarks the furniture.
        activity.findViewById(R.id.popup_item_add).performClick();
        assertTrue(Bookmarks.isBookmarked(CacheContext.getInstance().furnitureLoader().findById(7)));
    }
}
