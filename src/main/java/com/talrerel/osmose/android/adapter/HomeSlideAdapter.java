package com.talrerel.osmose.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talrerel.osmose.android.activities.home.HomePageFragment;
import com.talrerel.osmose.android.activities.home.TrendPhotoFragment;
import com.talrerel.osmose.android.ui.screen.HomeController;
import com.talrerel.osmose.core.model.objects.server.HomePage;
import com.talrerel.osmose.core.model.objects.server.HomeSlide;
import com.talrerel.osmose.core.model.objects.server.Trend;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the home screen's pager: a home page (photo and shortcuts) or a trend photo with its
 * points of interest, one per home slide.
 */
public final class HomeSlideAdapter extends FragmentStatePagerAdapter {

    public final List<HomeSlide> slides = new ArrayList<>();
    private final HomeController.HomeData homeData;

    public HomeSlideAdapter(final FragmentManager fragmentManager, final HomeController.HomeData homeData) {
        super(fragmentManager);
        this.homeData = homeData;
    }

    /** Shows the home controller's slides, the ones its other views select (mode: HomeSlidesFragment.SlidesMode; every mode shows them all). */
    public void setSlides(final int slidesMode) {
        slides.clear();
        slides.addAll(homeData.slides);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(final int position) {
        final HomeSlide slide = slides.get(position);
        return slide instanceof Trend ? TrendPhotoFragment.newInstance((Trend) slide)
                : HomePageFragment.newInstance((HomePage) slide);
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public int getItemPosition(final Object object) {
        return POSITION_NONE;
    }
}
