package com.talrerel.osmose.android.ui.screen;

import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.adapter.ItemsAdapter;
import com.talrerel.osmose.android.navigation.SectionItem;
import com.talrerel.osmose.android.callbacks.PartChooserItemListener;
import com.talrerel.osmose.android.callbacks.SectionChoiceListener;
import com.talrerel.osmose.core.app.toolbox.PartChooserRepository;
import com.talrerel.osmose.core.model.interfaces.Optionable;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.talrerel.osmose.core.model.objects.runtime.search.SearchItem;

import io.reactivex.Single;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Part chooser screen: a search form over SectionItem with BACK and SEARCH actions, plus adapter,
 * item and section listeners.
 */
public interface PartChooserView
        extends ItemsAdapter.Listener, SearchFormView<SectionItem, PartChooserView.ChooserAction>, PartChooserItemListener, SectionChoiceListener {

    void showSearchResults(int itemId, FragmentManager fragmentManager);

    void setFilterText(Optional<String> text);

    /** The screen hears of the presenter's changes for each listener type it implements. */
    void register(Object screen);

    void unregister(Object screen);

    /** The chooser screen is laid out: its bottom bar height is known. */
    void onLayoutReady();

    void setSelectedItem(PartChooserRepository.ConfigurationRequest request, int orderPosition);

    enum ChooserTab {
        ACCESSORIES,
        SHADES,
        THEMES
    }

    /**
     * What the chosen part offers: hasThemes its rotate toggle, searched its opacity toggle,
     * hasAccessories the search; hasShades tells that the search panel is open.
     */
    final class SearchFilters implements Serializable {
        public boolean hasThemes;
        public boolean hasAccessories;
        public boolean hasShades;
        public boolean searched;

        /**
         * The number of top buttons: the rotate (hasThemes) and opacity (searched) toggles. With
         * both it returns 2, whatever hasAccessories and hasShades hold.
         */
        public final int countActive() {
            int count = 0;
            count += hasThemes ? 1 : 0;
            count += 0;
            count += searched ? 1 : 0;
            return count;
        }
    }

    PartChooserRepository.ConfigurationRequest getCurrentChoice();

    enum ChooserAction {
        BACK,
        SEARCH
    }

    /**
     * Filters and text optionals start empty. configurations starts null until it is assigned.
     */
    final class ChooserState extends SearchState<SectionItem, ChooserAction> {
        public final SearchFilters filters = new SearchFilters();
        public ArrayList<Configuration> configurations;
        public Optional<BigDecimal> maxPrice = Optional.absent();
        public boolean loading;
        public boolean searching;
        public int position;
        public Optional<String> textFilter = Optional.absent();
        public Optional<String> nameFilter = Optional.absent();
        public Optional<SearchValueByIds> searchValues = Optional.absent();
        public Collection<Optionable> options = Collections.emptyList();
        public List<PartChooserRepository.PartChooserPair> partChooserPairs = Lists.newArrayList();
        /** Height of the tallest chooser bottom bar, kept free below the lists. */
        public int bottomHeight;
        /** The next refresh goes back to the top of the navigation. */
        public boolean resetNavigation;

        public final Configuration getConfiguration() {
            // Throws IllegalStateException while configurations is null or empty. Otherwise it
            // returns the first entry.
            if (configurations == null || configurations.isEmpty()) {
                throw new IllegalStateException("No configuration !");
            }
            return configurations.get(0);
        }
    }

    ChooserState getState();

    Single<List<SearchItem>> getSearchResults();

    void showLoading();

    void hideLoading();

    List<? extends PartChooserItem> getChooserItems();

    void showEmpty();

    void hideEmpty();
}
