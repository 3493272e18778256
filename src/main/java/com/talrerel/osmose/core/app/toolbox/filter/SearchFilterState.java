package com.talrerel.osmose.core.app.toolbox.filter;

/**
 * The state of the project chooser's search, as ProjectChooserView.getSearchState gives it. No
 * file reads any of its members: the search values themselves are in the chooser's searchFiller.
 */
public final class SearchFilterState {
}
