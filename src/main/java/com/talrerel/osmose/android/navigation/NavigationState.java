/*
 * Describes one catalog screen; it is the item type of CatalogNavigationStack and is saved with
 * the stack through Serializable. Every constructor ends in the nine-argument one, which derives
 * contentType from the display mode, the category and the main-categories setting. The static
 * factories build states from a deep-link category id, from the start-up settings, or for
 * parametric, configuration and collection screens. equals and hashCode use only category, display
 * mode, catalog, company and configuration, so FragmentStack.show treats states that differ only
 * in name, collection, action, position or selectedItem as the same screen.
 */
package com.talrerel.osmose.android.navigation;

import android.content.Context;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.FCollection;
import com.talrerel.osmose.core.model.objects.server.ParametricConfiguration;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;

/** Keep track of a navigation state. */
public class NavigationState implements Serializable {
    /** Category to display. */
    public final Optional<Category> category;
    /** Collection to display. */
    public final Optional<FCollection> collection;
    /** Configuration to display. */
    public final Optional<Pair<Long, Optional<Configuration>>> configuration;
    /** Name of the configuration to display. */
    public final Optional<String> name;
    /** Navigation mode. Specify the kind of display we want. */
    public final DisplayMode displayMode;
    /** Parametric configuration. */
    public final Optional<ParametricConfiguration> parametricConfiguration;
    /** Action to perform on the configuration. */
    public final Optional<ConfigurationAction> action;
    /** Catalog to display. */
    public final Catalog catalog;
    /** Selected company. */
    public final Company company;
    /** Type of content currently onscreen. */
    public final DisplayContent contentType;
    /** Display position. */
    public Optional<Integer> position = Optional.absent();
    /** Category picked in the list, whose children are listed instead of those of the category. */
    public Optional<Category> selectedItem = Optional.absent();

    /**
     * The main-categories setting is read here at construction, so a state keeps the content type
     * chosen when it was built, even if the setting changes afterwards.
     */
    public NavigationState(
            Catalog catalog,
            Company company,
            Optional<Category> category,
            Optional<FCollection> collection,
            Optional<Pair<Long, Optional<Configuration>>> configuration,
            DisplayMode displayMode,
            Optional<String> name,
            Optional<ParametricConfiguration> parametricConfiguration,
            Optional<ConfigurationAction> action) {
        super();
        this.category = category;
        this.collection = collection;
        this.configuration = configuration;
        this.name = name;
        this.displayMode = displayMode;
        this.parametricConfiguration = parametricConfiguration;
        this.action = action;
        this.catalog = catalog;
        this.company = company;
        // Read once and used only by the root case of DIRECT_CHILDREN and by SPRINGBOARD, to
        // choose MAIN_CATEGORIES or CATEGORIES.
        final boolean mainCategories = CacheContext.getInstance().settings().useMainCategories();
        switch (displayMode) {
            // Both parametric modes get OTHER; CatalogNavigationStack then picks the screen from
            // displayMode.
            case PARAMETRIC_DIMENSIONS:
            case PARAMETRIC_ITEM_COUNT:
                this.contentType = DisplayContent.OTHER;
                break;
            case DIRECT_CHILDREN:
                // When category.isPresent() is false the id falls back to -1. A category whose own id is
                // -1 therefore also takes the root branch.
                final long id = category.isPresent() ? category.get().id() : -1;
                // Example: a category with id 12 whose hasChildItems() is false gives CATEGORIES,
                // and true gives FURNITURES; with no category the setting picks MAIN_CATEGORIES or
                // CATEGORIES.
                if (id == -1L) this.contentType = mainCategories ? DisplayContent.MAIN_CATEGORIES : DisplayContent.CATEGORIES;
                else if (!category.get().hasChildItems()) this.contentType = DisplayContent.CATEGORIES;
                else this.contentType = DisplayContent.FURNITURES;
                break;
            case CATALOGS:
            case CATALOGS_FOR_SEARCH:
                this.contentType = DisplayContent.CATALOGS;
                break;
            case COLLECTION:
                this.contentType = DisplayContent.FURNITURES;
                break;
            case DATASHEET:
                this.contentType = DisplayContent.CONFIGURATION;
                break;
            // SEARCH_RESULTS, ALL_CHILDREN and COLLECTION always show furniture; only
            // DIRECT_CHILDREN looks at the category.
            case SEARCH_RESULTS:
            case ALL_CHILDREN:
                this.contentType = DisplayContent.FURNITURES;
                break;
            case SPRINGBOARD:
                this.contentType = mainCategories ? DisplayContent.MAIN_CATEGORIES : DisplayContent.CATEGORIES;
                break;
            default:
                // All ten DisplayMode values have a case above, so this is reached only for a
                // value added to the enum later; a null displayMode already fails at the switch
                // with NullPointerException.
                throw new IllegalArgumentException("Unsupported display mode");
        }
    }

    /**
     * State without a category; fromSpringboard uses it for the main-categories root and for the
     * catalog list.
     */
    public NavigationState(Catalog catalog, Company company, DisplayMode displayMode) {
        this(catalog, company, Optional.absent(), displayMode);
    }

    public NavigationState(
            Catalog catalog, Company company, Optional<Category> category, DisplayMode displayMode) {
        // Every other field is filled with Optional.absent().
        this(catalog, company, category, Optional.absent(), Optional.absent(), displayMode, Optional.absent(), Optional.absent(), Optional.absent());
    }

    /**
     * Copies a state into another display mode, keeping every optional part; contentType is
     * derived anew for the new mode, and position and selectedItem start absent again.
     */
    public NavigationState(NavigationState step, DisplayMode displayMode) {
        this(step.catalog, step.company, step.category, step.collection, step.configuration, displayMode, step.name, step.parametricConfiguration, step.action);
    }

    /**
     * Resolves a category id into a state: the lookup runs on the io scheduler and the result
     * arrives on the Android main thread, and nothing is looked up until the Single is subscribed.
     * A parametric entry point opens the parametric dimensions screen through forParametric, and
     * any other category opens its direct children.
     */
    public static Single<NavigationState> fromDeepLink(final Context context, final long userInfo) {
        return Single.just(userInfo)
                .map((id) -> Optional.fromNullable(CatalogServices.categoriesTable().getCategory(userInfo)))
                .map(
                        found -> {
                            // RxJava hands on no null: an unknown id arrives absent.
                            final Category category = found.orNull();
                            if (category != null) {
                                final Catalog catalog = category.catalog();
                                final Company company = CatalogServices.instance.findCompany(category);
                                return category.isParametricEntryPoint() ? forParametric(catalog, company, category) : new NavigationState(catalog, company, Optional.of(category), DisplayMode.DIRECT_CHILDREN);
                            } else {
                                // Throwing inside map makes the Single end in onError, carrying
                                // the localized unknown-category message.
                                throw new IllegalArgumentException(context.getString(R.string.error_deep_linking_unknown_category));
                            }
                        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Chooses the first catalog screen from the use_springboard resource, the main-categories
     * setting and whether a primary catalog exists.
     */
    public static NavigationState fromSpringboard(final Context context) {
        final Catalog primaryCatalog;
        final Company company;
        boolean useSpringBoard = context.getResources().getBoolean(R.bool.use_springboard);
        final boolean mainCategories = CacheContext.getInstance().settings().useMainCategories();
        // Only this branch looks up the primary catalog; without one, useSpringBoard drops to
        // false and the catalog list is shown further down.
        if (useSpringBoard && !mainCategories) {
            primaryCatalog = CacheContext.catalogs().getCatalog(true);
            final boolean hasPrimaryCatalog = primaryCatalog != null;
            useSpringBoard = hasPrimaryCatalog;
            company = hasPrimaryCatalog ? CatalogServices.instance.findCompany(primaryCatalog) : null;
        } else {
            primaryCatalog = null;
            company = null;
        }
        final NavigationState step;
        if (useSpringBoard) {
            // When mainCategories is false, reaching here means the lookup above found a primary
            // catalog, so primaryCatalog is non-null; its primary binding, if any, supplies the
            // root category.
            final Optional<Category> rootCategory = !mainCategories && primaryCatalog.hasPrimaryBinding() ? Optional.of(CatalogServices.categoriesTable().getCategory(primaryCatalog.primaryBinding())) : Optional.absent();
            step = new NavigationState(primaryCatalog, company, rootCategory, DisplayMode.SPRINGBOARD);
        } else if (mainCategories) {
            final Catalog mainCatalog = CacheContext.catalogs().getCatalog(false);
            final Company mainCompany = CatalogServices.instance.findCompany(mainCatalog);
            // No category and the setting on, so the constructor gives this state MAIN_CATEGORIES
            // content.
            step = new NavigationState(mainCatalog, mainCompany, DisplayMode.DIRECT_CHILDREN);
        } else {
            // Catalog and company are null here, and the CATALOGS mode lists the catalogs.
            step = new NavigationState(null, null, DisplayMode.CATALOGS);
        }
        return step;
    }

    /**
     * Opens the parametric dimensions screen for a category, with the catalog's parametric
     * configuration and the DISPLAY_CATEGORY action; catalog must be non-null because its
     * parametricConfiguration() is read.
     */
    public static NavigationState forParametric(Catalog catalog, Company company, Category category) {
        return new NavigationState(catalog, company, Optional.of(category), Optional.absent(), Optional.absent(), DisplayMode.PARAMETRIC_DIMENSIONS, Optional.absent(), Optional.of(catalog.parametricConfiguration()), Optional.of(ConfigurationAction.DISPLAY_CATEGORY));
    }

    /**
     * Reopens a configuration in the parametric dimensions screen. The pair holds its furniture id
     * and the configuration itself, and the parametric configuration comes from that furniture
     * rather than from the catalog.
     */
    public static NavigationState forConfiguration(Catalog catalog, Company company, Configuration configuration, ConfigurationAction action) {
        return new NavigationState(catalog, company, Optional.absent(), Optional.absent(), Optional.of(new Pair<>(configuration.furniture().id(), Optional.of(configuration))), DisplayMode.PARAMETRIC_DIMENSIONS, Optional.absent(), Optional.of(configuration.furniture().parametricConfiguration()), Optional.of(action));
    }

    /**
     * Shows the collection of the configuration's furniture; the furniture supplies the catalog,
     * from which the company is looked up, and the pair keeps both the furniture id and the
     * configuration.
     */
    public static NavigationState forCollection(Configuration configuration) {
        final Pair<Long, Optional<Configuration>> c = new Pair<>(configuration.furniture().id(), Optional.of(configuration));
        Company company = CatalogServices.instance.findCompany(configuration.furniture().catalog());
        return new NavigationState(configuration.furniture().catalog(), company, Optional.absent(), configuration.furniture().collection(), Optional.of(c), DisplayMode.COLLECTION, Optional.absent(), Optional.absent(), Optional.absent());
    }

    /**
     * Datasheet state for a component id; the optional name is stored but does not take part in
     * equals.
     */
    public NavigationState(
            final Catalog catalog,
            final Company company,
            final long componentId,
            final Optional<String> configurationName) {
        // A datasheet holds only the component id; its configuration part is Optional.absent().
        this(catalog, company, Optional.absent(), Optional.absent(), Optional.of(new Pair<>(componentId, Optional.absent())), DisplayMode.DATASHEET, configurationName, Optional.absent(), Optional.absent());
    }

    /**
     * Absent both for states without a configuration and for datasheets, whose pair holds only a
     * component id.
     */
    public final Optional<Configuration> getConfiguration() {
        // Returns the configuration half of the pair, or Optional.absent() when configuration.b() is
        // false.
        return configuration.isPresent() ? configuration.get().second : Optional.absent();
    }

    @Override
    public boolean equals(final Object o) {
        boolean equal = false;
        // Exact class match: an instance of a subclass never equals a NavigationState, even with
        // the same field values.
        if (o != null && o.getClass() == NavigationState.class) {
            final NavigationState that = (NavigationState) o;
            // These are the same five fields that hashCode uses, so equal states hash alike;
            // FragmentStack.show relies on this equality to spot the current item and to find an
            // item it can pop back to.
            equal =
                    Comparisons.equal(category, that.category)
                            && Comparisons.equal(displayMode, that.displayMode)
                            && Comparisons.equal(catalog, that.catalog)
                            && Comparisons.equal(company, that.company)
                            && Comparisons.equal(configuration, that.configuration);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Folds the five hashes in a fixed order starting from 0; the order differs from equals,
        // but the fields are the same.
        return Comparisons.hash(Comparisons.hash(Comparisons.hash(Comparisons.hash(Comparisons.hash(0,
                category), configuration), displayMode), catalog), company);
    }

    /**
     * Screen kind derived in the constructor; CatalogNavigationStack switches on it to pick a
     * fragment, and OTHER passes the choice on to displayMode.
     */
    public enum DisplayContent {
        CATALOGS,
        CATEGORIES,
        CONFIGURATION,
        FURNITURES,
        MAIN_CATEGORIES,
        OTHER
    }

    /**
     * Requested display mode; the constructor maps each value to one DisplayContent, except
     * DIRECT_CHILDREN and SPRINGBOARD, which also depend on the category or the setting.
     */
    public enum DisplayMode {
        ALL_CHILDREN,
        CATALOGS,
        CATALOGS_FOR_SEARCH,
        COLLECTION,
        DIRECT_CHILDREN,
        DATASHEET,
        PARAMETRIC_DIMENSIONS,
        PARAMETRIC_ITEM_COUNT,
        SEARCH_RESULTS,
        SPRINGBOARD
    }

    /**
     * Carried by parametric states: forParametric sets DISPLAY_CATEGORY, and forConfiguration
     * takes the value from its caller.
     */
    public enum ConfigurationAction {
        ADD_TO_CART,
        DISPLAY_CATEGORY,
        VISUALIZE
    }
}
