package com.talrerel.osmose.android.activities.cart;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.MainActivity;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.contracts.content.ContentListener;
import com.talrerel.osmose.android.navigation.FragmentStack;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screen.SearchFormView;
import com.talrerel.osmose.android.ui.screens.catalog.CatalogBackListener;
import com.talrerel.osmose.android.ui.screens.catalog.CatalogListener;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of a screen controller registered on its activity under a screen type: it holds the
 * attached activity, the screen's view state (its navigation stack and buttons), the screens
 * registered on it and the subscriptions of its jobs. Its stack tells it each state shown.
 */
abstract class BaseController<S, B extends Enum, V extends SearchFormView.SearchState<S, B>>
        implements ScreenFragment, ContentListener<S>, FragmentStack.FragmentManagerProvider {

    final ScreenFragment.ScreenType type;
    final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
    final Set<Object> registered = new LinkedHashSet<>();
    MainActivity activity;
    V screen;
    FragmentManager fragmentManager;
    int containerId;
    int padding;
    /** Whether the search results were shown since the screen was set up. */
    boolean searchResultsShown;

    BaseController(final ScreenFragment.ScreenType type) {
        this.type = type;
        this.screen = (V) createViewState();
    }

    abstract void onStateChanged(S state);

    abstract Enum[] getButtonTypes();

    abstract void initPresenter(Bundle savedInstanceState);

    abstract SearchFormView.SearchState<S, B> createViewState();

    /** Binds the screen's stack to the container shown by the given fragment manager. */
    public void setup(final int padding, final int containerId, final BaseCatalogFragment.DisplayMode displayMode,
                      final FragmentManager fragmentManager) {
        this.padding = padding;
        this.containerId = containerId;
        this.fragmentManager = fragmentManager;
        if (screen.items == null) {
            initPresenter(null);
        }
    }

    @Override
    public final FragmentManager fragmentManager() {
        return fragmentManager;
    }

    @Override
    public void onContentChanged(final S item, final int transition) {
        onStateChanged(item);
        onHistoryChanged(new ArrayList(screen.items.items));
        for (final Object listener : new ArrayList<>(registered)) {
            if (listener instanceof CatalogListener) {
                ((CatalogListener) listener).onDisplayChanged(item, padding);
                ((CatalogListener) listener).onNavigationChanged(item);
                ((CatalogListener) listener).updateTitle();
            }
        }
    }

    /** The stack is kept when shown again, unless a registered screen asks for a reload. */
    @Override
    public boolean keepsStack() {
        for (final Object listener : registered) {
            if (listener instanceof CatalogListener && ((CatalogListener) listener).shouldReload()) {
                return false;
            }
        }
        return true;
    }

    protected void onHistoryChanged(final ArrayList history) {
    }

    public void register(final Object listener) {
        registered.add(listener);
    }

    public void unregister(final Object listener) {
        registered.remove(listener);
    }

    public void attach(final MainActivity activity) {
        this.activity = activity;
    }

    public void detach() {
        activity = null;
        subscriptions.disposeAll();
    }

    final boolean isAttached() {
        return activity != null;
    }

    /** The key under which this controller's type keeps a value in a shared bundle. */
    final String prefixed(final String key) {
        return type.name() + "_" + key;
    }

    final String instanceKey(final String key) {
        return prefixed(key);
    }

    final boolean getBoolean(final int id) {
        return activity.getResources().getBoolean(id);
    }

    final String getString(final int id) {
        return activity.getString(id);
    }

    @Override
    public void attachActivity(final BaseActivity activity) {
        attach((MainActivity) activity);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        detach();
    }

    // The search form's calls (SearchFormView) of the screens whose presenter is one.

    /** Binds the screen's stack to its container: see {@link #setup}. */
    public void showSearchDialog(final int padding, final int containerId,
                                 final BaseCatalogFragment.DisplayMode displayMode, final FragmentManager fragmentManager) {
        setup(padding, containerId, displayMode, fragmentManager);
    }

    public void onButtonClick(final B button) {
        screen.buttonStates.setSelectedState(button, !screen.buttonStates.isSelected(button));
    }

    public void setButtonVisible(final B button) {
        screen.buttonStates.setDefaultState(button, true);
    }

    public void selectItem(final S item) {
        screen.items.show(item, false);
    }

    /** The screens keep their own search values: these change nothing here. */
    public void onItemSelected(final Object primaryKey) {
    }

    public void onItemRemoved(final Object primaryKey) {
    }

    public void resetSearch() {
    }

    public void applySearch() {
    }

    public void closeSearch() {
    }

    /** The back press goes to the registered screens, each going back through its stack. */
    @Override
    public boolean handleBackPress() {
        for (final Object listener : new ArrayList<>(registered)) {
            if (listener instanceof CatalogBackListener && ((CatalogBackListener) listener).handleBackPress()) {
                return true;
            }
        }
        return false;
    }
}
