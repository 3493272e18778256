package com.talrerel.osmose.core.app.configuration;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.listeners.ConfigurationListener;
import com.talrerel.osmose.core.app.state.ProjectState;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import java.util.List;

/**
 * The user's changes to a part of a shown configuration (the part chooser's rotate and opacity
 * toggles): the state of the part, read from the shown project (store), and the events that save
 * the changed configurations and tell the presenter's listeners.
 */
public final class ConfigurationManager {

    /** The shown project's state. */
    public final Store store;
    public final Events events;

    public ConfigurationManager(final ProjectPresenter presenter) {
        store = new Store(presenter.projectState);
        events = new Events(presenter);
    }

    /** Whether the user turned the part (choiceId) of the configuration (nodeId). */
    public boolean isRotated(final long nodeId, final long choiceId) {
        final Optional<Configuration> configuration = store.find(nodeId);
        return configuration.isPresent() && configuration.get().instanceState(choiceId).isRotated();
    }

    /** Whether the user made the part (choiceId) of the configuration (nodeId) opaque. */
    public boolean isOpaque(final long nodeId, final long choiceId) {
        final Optional<Configuration> configuration = store.find(nodeId);
        return configuration.isPresent() && configuration.get().instanceState(choiceId).isOpaque();
    }

    /** The configurations of the shown project. */
    public static final class Store {
        private final ProjectState state;
        public final ConfigLoadOptions current;

        Store(final ProjectState state) {
            this.state = state;
            this.current = state.current;
        }

        public Optional<Configuration> find(final long instanceId) {
            return state.current.configuration(instanceId);
        }
    }

    /** Tells the project of the changed configurations. */
    public static final class Events {
        private final ProjectPresenter presenter;

        Events(final ProjectPresenter presenter) {
            this.presenter = presenter;
        }

        public void onRotationChanged(final long nodeId, final long choiceId) {
            notifyChanged();
        }

        public void onOpacityChanged(final long nodeId, final long choiceId) {
            notifyChanged();
        }

        private void notifyChanged() {
            for (final ConfigurationListener listener : presenter.listeners.configurationListeners) {
                listener.onConfigurationChanged(true);
            }
        }

        /** The project is saved with the changed configurations, and its listeners are told. */
        public void onConfigurationsChanged(final ConfigLoadOptions options, final boolean updateMarkers,
                final List<Configuration> removed, final List<Configuration> updated, final List<Configuration> added) {
            presenter.projectState.callbacks.onProjectModified(options.project, updateMarkers, added, updated, removed);
        }
    }
}
