package com.talrerel.osmose.core.services;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.database.tables.CompanyTable;
import com.talrerel.osmose.core.database.tables.TagTable;
import com.talrerel.osmose.core.db.capture.CartService;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;

/**
 * The catalog database's tables as the configurator reads them.
 */
public final class CatalogServices {

    public static final CatalogServices instance = new CatalogServices();

    private CatalogServices() {
    }

    public static CatalogServices getInstance() {
        return instance;
    }

    /** The company owning the furniture, or null when none is stored. */
    public Company companyOf(final Furniture furniture) {
        return ((CompanyTable) CacheContext.getInstance().catalogDatabase
                .getCache(DatabaseCache.CacheTable.COMPANIES)).findByFurniture(furniture);
    }

    public static TagTable tagTable() {
        return (TagTable) CacheContext.getInstance().catalogDatabase.getCache(DatabaseCache.CacheTable.TAGS);
    }

    public static CartService getCartService() {
        return new CartService(ApplicationController.getCatalogService());
    }
}
