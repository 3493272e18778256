/*
 * Feeds a ViewPager one inflated text page per Item, in enum order, and reports each tap on a page
 * with that page's Item to the consumer given at construction.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;

import java.util.function.Consumer;

/**
 * The pages of the configurator's step-by-step help, one text each.
 */
public final class HelpPagerAdapter extends PagerAdapter {

    /** A page of the help. */
    public enum Item {
        /**
         * Declaration order is page order, because position indexes Item.values(): CONTROLS is
         * page 0 and RECAP is page 2.
         */
        CONTROLS(R.string.visualization_help_page_controls),
        CHOOSER(R.string.visualization_help_page_chooser),
        RECAP(R.string.visualization_help_page_recap);

        final int textRes;

        Item(final int textRes) {
            this.textRes = textRes;
        }
    }

    /** Told of a tap on a page. */
    private final Consumer<Item> onPageTapped;

    public HelpPagerAdapter(final Consumer<Item> onPageTapped) {
        this.onPageTapped = onPageTapped;
    }

    @Override
    public int getCount() {
        // Three pages. Adding an enum constant adds a page.
        return Item.values().length;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final Item item = Item.values()[position];
        final View page = LayoutInflater.from(container.getContext())
                .inflate(R.layout.fragment_visualization_help_page, container, false);
        ((TextView) page.findViewById(R.id.fragment_visualization_help_page_text)).setText(item.textRes);
        // The lambda captures this page's item, so a tap reports its own page whichever page the
        // pager shows.
        page.setOnClickListener(tapped -> onPageTapped.accept(item));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // The object is the view that instantiateItem returned, so removing it undoes that call's
        // addView.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        // Each page view is its own key object, matching what instantiateItem returns.
        return view == object;
    }
}
