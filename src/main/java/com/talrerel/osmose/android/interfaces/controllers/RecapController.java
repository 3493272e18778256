package com.talrerel.osmose.android.interfaces.controllers;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.activities.cart.BaseFragment;
import com.talrerel.osmose.android.controllers.screens.CartSendListener;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.session.CoreManagers;

import java.util.Map;
import java.util.Set;

/**
 * The recap screens' controller (one per recap screen type, hosted by the activity): the project's
 * configurations with their ticked flag, the one shown in detail, and the views told of changes.
 */
public class RecapController extends BaseFragment {

    /** What the recap shows. */
    public enum DisplayState {
        EMPTY,
        LIST,
        DETAILS,
        DETAILS_FROM_LIST;

        public boolean displayBackButton() {
            return this == DETAILS_FROM_LIST;
        }

        public boolean hasContent() {
            return this != EMPTY;
        }

        public boolean displayList() {
            return this == LIST;
        }
    }

    private final Set<RecapView> views = Sets.newLinkedHashSet();
    private final Map<Configuration, Boolean> selections = Maps.newLinkedHashMap();
    private Optional<Configuration> selected = Optional.absent();
    private Project project;

    public RecapController(final ScreenType screenType) {
        super(screenType);
    }

    public final void addListener(final RecapView view) {
        views.add(view);
    }

    public final void removeListener(final RecapView view) {
        views.remove(view);
    }

    /** Shows the project's configurations with furniture, all ticked; a configuration kept keeps its tick. */
    public final void setProject(final Project newProject) {
        final Map<Configuration, Boolean> previous = Maps.newHashMap(selections);
        project = newProject;
        selections.clear();
        for (final Configuration configuration : newProject.basicConfigurations()) {
            if (configuration.hasFurniture()) {
                selections.put(configuration, previous.containsKey(configuration) ? previous.get(configuration) : true);
            }
        }
        if (selected.isPresent() && !selections.containsKey(selected.get())) {
            selected = Optional.absent();
        }
        refresh();
    }

    public final Project getProject() {
        return project;
    }

    public final DisplayState getDisplayState() {
        if (selections.isEmpty()) {
            return DisplayState.EMPTY;
        }
        if (selections.size() == 1) {
            return DisplayState.DETAILS;
        }
        return selected.isPresent() ? DisplayState.DETAILS_FROM_LIST : DisplayState.LIST;
    }

    /** The configuration shown in detail: the chosen one, or the only one. */
    public final Optional<Configuration> getSelectedItem() {
        return selections.size() == 1 ? Optional.of(selections.keySet().iterator().next()) : selected;
    }

    public final Map<Configuration, Boolean> getSelections() {
        return selections;
    }

    public final boolean hasSelection() {
        return selections.containsValue(true);
    }

    /** A list or detail screen is shown; nothing to prepare. */
    public final void attachView() {
    }

    public final void selectConfiguration(final Configuration configuration) {
        selected = Optional.of(configuration);
        for (final RecapView view : views) {
            view.updateLayout();
            view.updatePrice();
        }
    }

    public final void backToList() {
        selected = Optional.absent();
        for (final RecapView view : views) {
            view.updateLayout();
            view.updatePrice();
        }
    }

    public final void toggleConfiguration(final Configuration configuration, final boolean ticked) {
        selections.put(configuration, ticked);
        for (final RecapView view : views) {
            view.onSelectionChanged(!hasSelection());
            view.updatePrice();
        }
    }

    /** Opens the cart: the sender runs the cart's send steps on the cart's content. */
    public final void openCart() {
        ((CartSendListener) activity.getController(ScreenType.SENDER_IN_ACTIVITY))
                .onCartLoaded(CoreManagers.getCartManager().getCart());
    }

    public final void refresh() {
        for (final RecapView view : views) {
            view.updateLayout();
            view.updatePrice();
        }
    }
}
