/*
 * Specialises FragmentStack for project screens: each piece of content is a NavigationContent,
 * from which it derives a fragment tag and builds the matching fragment. tagFor and createFragment
 * both cast their argument, so any other content throws ClassCastException. The screen type passed
 * in as fragmentFactory ends every tag and goes to every fragment it builds.
 */
package com.talrerel.osmose.android.navigation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talrerel.osmose.android.activities.screenshotator.project.ProjectListFragment;
import com.talrerel.osmose.android.activities.screenshotator.project.SingleProjectFragment;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.ui.screen.ScreenContext;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;

public final class ProjectContentNavigation extends FragmentStack {

    public ProjectContentNavigation(Bundle savedInstanceState, int containerId, ScreenContext screenContext, FragmentManagerProvider fragmentManagerProvider, ScreenFragment.ScreenType fragmentFactory) {
        super(savedInstanceState, containerId, screenContext, fragmentManagerProvider, fragmentFactory);
    }

    @Override public final String tagFor(Object content) {
        NavigationContent navigationContent = (NavigationContent) content;
        StringBuilder builder = new StringBuilder("NavigationFragmentTag_");
        // Without a project nothing is added here, so the tag holds two underscores in a row.
        if (navigationContent.project.isPresent()) {
            builder.append(navigationContent.project.get().id());
        }

        // Example: a project whose id is 7 with type SINGLE_PROJECT gives
        // "NavigationFragmentTag_7_SINGLE_PROJECT_" followed by the screen type's name.
        builder.append("_").append(navigationContent.type.name()).append("_").append(fragmentFactory.name());

        return builder.toString();
    }

    @Override final Fragment createFragment(Object content) {
        NavigationContent navigationContent = (NavigationContent) content;

        BaseCatalogFragment fragment;
        switch (navigationContent.type) {
            case SINGLE_PROJECT:
                // Needs a present project, because get() on an absent Optional throws; the
                // fragment receives the result of the project's copy() rather than the stored
                // project.
                fragment = SingleProjectFragment.create(fragmentFactory, navigationContent.project.get().copy());
                break;
            // List and search results share one fragment class, which gets the whole content and
            // can tell the two apart by its type.
            case PROJECT_LIST:
                fragment = ProjectListFragment.create(fragmentFactory, navigationContent);
                break;
            case SEARCH_RESULT:
                fragment = ProjectListFragment.create(fragmentFactory, navigationContent);
                break;
            default:
                throw new IllegalArgumentException("Unsupported content type : " + navigationContent.type);
        }

        return fragment;
    }
}
