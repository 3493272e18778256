/*
 * Holds the process-wide controller that the model and the static service getters read. initialize
 * must run first: it prepares the setup, builds the controller around the host settings, hands it
 * to Model, sets up the cache once, gives ProductAnalytics its tracker and copies one setting into
 * ModelConfiguration. Until then instance is null, and every static getter that reads a field of
 * it throws NullPointerException. The presenter behind configurationService also receives listener
 * registrations and accessory changes, and each getConfigurationManager call wraps it.
 */
package com.talrerel.osmose.core.analytics;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.lifecycle.cart.CartHelper;
import com.talrerel.osmose.core.lifecycle.cart.CartHelperImpl;
import com.talrerel.osmose.core.app.services.product.ProductService;
import com.talrerel.osmose.core.app.services.product.ProductServiceImpl;
import com.talrerel.osmose.core.app.services.store.StoreService;
import com.talrerel.osmose.core.app.services.store.StoreServiceImpl;
import com.talrerel.osmose.core.app.configuration.ConfigurationManager;
import com.talrerel.osmose.core.app.services.toolbox.ConfigurationService;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.cache.CacheHandlers;
import com.talrerel.osmose.core.cache.CacheManager;
import com.talrerel.osmose.core.cache.CachePlugin;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.application.ControllerInterface;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.configuration.ModelConfiguration;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.Catalog;

public final class ApplicationController implements ControllerInterface {
	/**
	 * Assigned only by initialize; a later initialize call replaces it.
	 */
	private static ApplicationController instance;

	private final CartHelper catalogService = new CartHelperImpl();
	/**
	 * Must stay a ProjectPresenter, because getConfigurationManager casts this field back to that
	 * type.
	 */
	private final ConfigurationService configurationService = new ProjectPresenter();
	private final ProductService productService = new ProductServiceImpl();
	private final StoreService storeService = new StoreServiceImpl();
	private final ApplicationConfig settings;

	/**
	 * Private, so initialize is the only place a controller is built.
	 */
	private ApplicationController(ApplicationConfig settings) {
		super();
		this.settings = settings;
	}

	public static void initialize(ApplicationSetup config) {
		// prepare runs before settings() is read, so the setup can finish its own work before the
		// controller takes the settings.
		config.prepare();
		instance = new ApplicationController(config.settings());
		// The instance is assigned just before this call, so Model is handed the new controller,
		// not the previous one or null.
		Model.initialize(config.modelEnvironment(), config.modelOptions(), instance);
		CachePlugin cachePlugin = config.cachePlugin();
		// The cache manager is created only when none exists. A repeated initialize keeps the
		// first cache plugin and does not call CacheContext.initialize again.
		if (CacheManager.instance == null) {
			CacheManager.instance = new CacheManager(cachePlugin);
			if (CacheHandlers.instance == null) {
				CacheHandlers.instance = new CacheHandlers();
			}
			CacheContext.initialize(CacheManager.instance);
		}
		// ProductAnalytics keeps this tracker in a static field and sends every timing and
		// selection event through it.
		ProductAnalytics.setTracker(config.tracker());
		// The value is copied at this point, so the flag reflects the setting only as it was
		// during initialize.
		ModelConfiguration.displayAccessoriesInRecap =
			instance.settings.isBooleanEnabled(ApplicationConfig.BooleanSetting.DISPLAY_ACCESSORIES_IN_RECAP);
		// finish runs last, after the controller, model, cache and tracker are all in place.
		config.finish();
	}
	
	public static ApplicationController instance() {
		return instance;
	}

	/** Same as instance(). */
	public static ApplicationController getInstance() {
		return instance();
	}

	public static ApplicationConfig getSettings() {
		return instance.settings;
	}

	public static CartHelper getCatalogService() {
		return instance.catalogService;
	}
	
	public static ConfigurationService getConfigurationService() {
		return instance.configurationService;
	}

	/** The part changes of the shown project, read from its current state at each call. */
	public final ConfigurationManager getConfigurationManager() {
		// A new manager is built on each call, but each one wraps the same presenter, so all of
		// them read the same project state.
		return new ConfigurationManager((ProjectPresenter) configurationService);
	}

	/** The object hears of the presenter's events of each listener type it implements. */
	public final void register(Object listener) {
		configurationService.registerListener(listener);
	}

	public final void unregister(Object listener) {
		configurationService.unregisterListener(listener);
	}

	/**
	 * The accessory shown first in the accessories chooser is the selected one: the presenter's
	 * accessory listeners hear of it, and of its shades when the shade chooser is to open.
	 */
	public final void selectAccessory(Accessory accessory, boolean fromSelection, boolean openShadeChooser) {
		configurationService.onAccessoryChanged(accessory, fromSelection, openShadeChooser);
	}

	public static ProductService getProductService() {
		return instance.productService;
	}

	public static StoreService getStoreService() {
		return instance.storeService;
	}

	@Override
	public final Catalog mainCatalog() {
		return CacheContext.catalogs().getCatalog(false);
	}

	@Override
	public final AccessoryConfig accessoryConfigFor(long accessoryId, Optional<Long> modelId) {
		if (modelId.isPresent()) {
			return CacheContext.accessoryConfigs().configFor(modelId.get());
		}
		return CacheContext.accessories().hasAccessories(accessoryId)
			? AccessoryConfig.MULTIPLE_ACCESSORIES
			: AccessoryConfig.NO_CONFIG;
	}

	@Override
	public final ShadeConfig shadeConfigFor(long modelId) {
		return CacheContext.instance().themeLoader().getShadeConfig(modelId);
	}
}
