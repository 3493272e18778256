/*
 * Opens projects and configurations in the configurator. The entry methods build ConfigLoadOptions
 * and call loadWithValidation, which maps each configuration through ConfigurationValidator and
 * folds the statuses with ValidityReducer. An error status becomes an error; otherwise the options
 * reach load on the main scheduler. load resets variants, then either hands the options to the
 * running configuration service, picking a clean, multi-configuration or capture load, or stores
 * them with the resolved 3D mode in settings for when the configurator starts. reportProjectError
 * maps known project exceptions to readable messages.
 */
package com.talrerel.osmose.core.configurator2;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.app.callback.ProjectCallback;
import com.talrerel.osmose.core.app.exceptions.NoModelException;
import com.talrerel.osmose.core.app.exceptions.ProjectNeedsAppUpdateException;
import com.talrerel.osmose.core.app.exceptions.UnreadableProjectVersionException;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.talrerel.osmose.core.e.function.ActionCallback;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.storage.errors.InvalidProjectException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Only static methods. The class keeps no state itself; everything goes through
 * ApplicationController, the given subscriptions and the options.
 */
public final class ConfiguratorLauncher {
    /**
     * Loads the given options in the 3D scene when it is available, otherwise opens the configurator
     * with them.
     *
     * @param options             - The ConfigLoadOptions.
     */
    public static void load(final ConfigLoadOptions options) {
        // The mode is resolved up front but is only used when the configurator is not yet running.
        final Mode3d mode3d = ConfiguratorHelper.resolveMode3d(options);

        /*Resetting all the variant selection to be default*/
        for (Configuration configuration : options.project.allConfigurations()) {
            // Configurations without furniture are skipped.
            if (configuration.hasFurniture()) {
                configuration.furniture().resetDefaultVariant();
            }
        }

        // A running configuration service loads the options immediately. Otherwise they are stored
        // for a later start.
        if (ApplicationController.getConfigurationService().isStarted()) {
            /*Accept multi configurations by default*/
            if (ApplicationController.getSettings().acceptsMultipleConfigurations()) {
                if (options.loadMode.isClean()) {
                    final EnvironmentManager manager = options.project.environment();

                    /*Special case for the capture*/
                    if (options.loadMode == ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG
                            && manager.type() == EnvironmentType.NONE
                            && manager.type().required3dMode().isPresent()
                            && manager.type().required3dMode().get().displayCapture()) {
                        // Capture case: a clean configuration load with no environment, whose
                        // required mode displays captures, loads the project's basic
                        // configurations plus its room configuration as a plain list instead of
                        // through the options.
                        final Collection<Configuration> configurations = Lists.newArrayList(options.project.basicConfigurations());

                        /*If we have a room configuration, it is loaded too*/
                        final Optional<Configuration> optionalRoomConfiguration =
                                options.project.roomConfiguration(true);

                        if (optionalRoomConfiguration.isPresent()) {
                            configurations.add(optionalRoomConfiguration.get());
                        }

                        ApplicationController.getConfigurationService().loadConfigurations(configurations);
                    } else {
                        // Every other clean load passes the options to the service unchanged.
                        ApplicationController.getConfigurationService().load(options);
                    }

                } else /*If is not a clean load*/ {
                    /*If we are adding furniture to a 3D room whose room configuration is hidden, load cleanly*/
                    if (options.loadMode.equals(ConfigLoadOptions.ConfigLoadMode.ADD_CONFIGURATIONS)
                            && ApplicationController.getConfigurationService().getProjectState().current.project.environment().type().equals(EnvironmentType.ROOM_3D)
                            && !ApplicationController.getConfigurationService().getProjectState().mode.displayRoomConfiguration()
                            ) {
                        // This changes the caller's options object itself, so the service receives
                        // a clean load instead of an addition.
                        options.loadMode = ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG;
                    }
                    ApplicationController.getConfigurationService().load(options);
                }
            }
            /*Not a multi configuration allowed scene*/
            else {
                // Scenes that take a single configuration always load the options as given,
                // whatever their load mode.
                ApplicationController.getConfigurationService().load(options);
            }
        } else {
            // STATE_TO_LOAD and OPENING_MODE are written to settings so the configurator can pick
            // them up when it starts.
            final Map<StateKey, Serializable> intentInfos = Maps.newHashMap();

            /*Adds the configuration to the intent so the configuration is launched automatically*/
            intentInfos.put(StateKey.STATE_TO_LOAD, options);
            intentInfos.put(StateKey.OPENING_MODE, mode3d);
            ApplicationController.getSettings()
                    .storeValues(intentInfos);
        }
    }

    /**
     * Loads a project.
     *
     * @param onEnd            - Action on load error.
     * @param onProjectFetched - The project to load.
     */
    public static void loadProject(
            final SubscriptionRegistry subscriptions,
            final Consumer<Throwable> onEnd,
            final Project onProjectFetched
    ) {
        // A fetched project is always loaded cleanly, with no start action.
        final ConfigLoadOptions options = new ConfigLoadOptions();
        options.setProject(onProjectFetched);
        options.loadMode = ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_PROJECT;
        loadWithValidation(
                subscriptions,
                Optional.absent(),
                onEnd,
                options
        );
    }

    /**
     * * Loads a configuration.
     */
    public static void loadConfiguration(
            final SubscriptionRegistry subscriptions,
            final Configuration configurationToLoad,
            final ConfigLoadOptions.ConfigLoadMode mode,
            final Optional<ActionCallback> onStart,
            final Consumer<Throwable> onEnd
    ) {
        // Building load options
        final ConfigLoadOptions options = new ConfigLoadOptions();
        // The configuration is added to the new options' project, so validation checks exactly
        // this configuration.
        options.loadMode = mode;
        options.project.addConfiguration(configurationToLoad);

        loadWithValidation(
                subscriptions,
                onStart,
                onEnd,
                options
        );
    }

    /**
     * Loads a configuration, with the configuration given last.
     */
    public static void loadFetchedConfiguration(
            final SubscriptionRegistry subscriptions,
            final ConfigLoadOptions.ConfigLoadMode mode,
            final Optional<ActionCallback> onStart,
            final Consumer<Throwable> onEnd,
            final Configuration configuration
    ) {
        // Same as loadConfiguration, with the configuration given as the last argument.
        loadConfiguration(subscriptions, configuration, mode, onStart, onEnd);
    }

    /**
     * Loads a project as a new one, without its ids.
     */
    public static void loadProjectAsNew(
            final SubscriptionRegistry subscriptions,
            final ProjectCallback callback,
            final Project project
    ) {
        // The ids are removed from the given project object itself before it is loaded.
        project.removeAllIds();
        // Errors go through ErrorReport as they are, without the readable messages that
        // reportProjectError adds.
        loadProject(subscriptions, e -> callback.onError(ErrorReport.from(e).error), project);
    }

    /**
     * Reports a project loading error with a readable message when one is known.
     */
    public static void reportProjectError(final ProjectCallback callback, final Throwable e) {
        // The classes are compared exactly, so subclasses of these exceptions get no readable
        // message. For example, an InvalidProjectException gives ERROR_PROJECT_INVALID.
        final ErrorReport builder = ErrorReport.from(e);
        final Class<?> errorClass = e.getClass();
        Strings message = null;
        if (errorClass.equals(ProjectNeedsAppUpdateException.class)) {
            // Only a project that needs a newer app version is flagged as requiring an app update.
            builder.requireAppUpdate();
            message = Strings.ERROR_PROJECT_VERSION_NEEDS_APP_UPDATE;
        } else if (errorClass.equals(UnreadableProjectVersionException.class)) {
            message = Strings.ERROR_PROJECT_VERSION_UNREADABLE;
        } else if (errorClass.equals(InvalidProjectException.class)) {
            message = Strings.ERROR_PROJECT_INVALID;
        }
        // Unrecognised errors are reported with whatever message ErrorReport.from produced.
        if (message != null) {
            builder.message(Model.instance().text(message));
        }
        callback.onError(builder.error);
    }

    /**
     * Checks the configurations of the given options, then loads them.
     *
     * @param onStart - Optional action run when the load terminates.
     * @param onEnd   - Action on load error.
     * @param options - The options to load.
     */
    public static void loadWithValidation(
            final SubscriptionRegistry subscriptions,
            final Optional<ActionCallback> onStart,
            final Consumer<Throwable> onEnd,
            final ConfigLoadOptions options
    ) {
        final Observable<ConfigurationStatus> validity;
        // A project with no configurations is treated as VALID.
        if (options.project.allConfigurations().isEmpty()) {
            validity = Observable.just(ConfigurationStatus.VALID);
        } else {
            // Statuses are folded in order. For example, [VALID, NO_MODEL_ERROR, VALID] gives
            // NO_MODEL_ERROR.
            validity = Observable
                    .fromIterable(options.project.allConfigurations())
                    .map(ConfigurationValidator.getInstance())
                    .reduce(ValidityReducer.getInstance())
                    .defaultIfEmpty(ConfigurationStatus.VALID)
                    .toObservable();
        }

        final Function<ConfigurationStatus, ObservableSource<ConfigLoadOptions>> addWarnings;
        addWarnings = status -> {
            final Observable<ConfigLoadOptions> req;
            switch (status) {
                case VALID:
                    req = Observable.just(options);
                    break;
                // A missing model becomes a NoModelException carrying the localized message, which
                // reaches onEnd.
                case NO_MODEL_ERROR:
                    req = Observable.error(
                            new NoModelException(
                                    Model.instance().text(Strings.ERROR_NO_MODEL)
                            )
                    );
                    break;
                // Any other status becomes a generic error with the localized generic message.
                default:
                    req = Observable.error(
                            new RuntimeException(
                                    Model.instance().text(Strings.ERROR_GENERIC)
                            )
                    );
                    break;
            }
            return req;
        };

        // Validation runs on the computation scheduler and results arrive on the main scheduler.
        // doOnTerminate follows observeOn, so onStart runs on the main scheduler whether the load
        // completes or fails.
        subscriptions.track("ConfiguratorOpennerKey", validity
                .flatMap(addWarnings)
                .subscribeOn(Schedulers.computation())
                .observeOn(ApplicationController.getSettings().mainScheduler())
                .doOnTerminate(() -> {
                    if (onStart.isPresent()) {
                        onStart.get().run();
                    }
                })
                .subscribe(
                        loaded -> {
                            // Exceptions thrown by load are passed to onEnd as well, just like
                            // validation errors.
                            try {
                                load(loaded);
                            } catch (Exception e) {
                                onEnd.accept(e);
                            }
                        }, onEnd
                ));
    }

    /**
     * Tells if a configuration is valid to be opened.
     */
    enum ConfigurationStatus {
        VALID,
        NO_MODEL_ERROR,
    }
}
