/*
 * Answers company, category and tag lookups from the catalog database's caches, which it reaches
 * through CacheContext's shared instance, and builds cart services on the catalog service. Each
 * lookup reads CacheContext's catalog database anew, so it can only run once that database is set.
 * The cache under COMPANIES, CATEGORIES or TAGS must be of the matching table class, or the cast
 * throws a ClassCastException.
 */
package com.talrerel.osmose.core.services;

import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.database.tables.CategoriesTable;
import com.talrerel.osmose.core.database.tables.CompanyTable;
import com.talrerel.osmose.core.database.tables.TagTable;
import com.talrerel.osmose.core.db.capture.CartService;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.Company;
import com.talrerel.osmose.core.model.objects.server.Furniture;

/**
 * The catalog database's tables as the configurator reads them.
 */
public final class CatalogServices {

    /**
     * Built eagerly when the class loads; getInstance always returns this same object.
     */
    public static final CatalogServices instance = new CatalogServices();

    private CatalogServices() {
    }

    public static CatalogServices getInstance() {
        return instance;
    }

    /** The company owning the furniture, or null when none is stored. */
    public Company companyOf(final Furniture furniture) {
        // The COMPANIES cache is fetched again on each call rather than kept in a field.
        return ((CompanyTable) CacheContext.getInstance().catalogDatabase
                .getCache(DatabaseCache.CacheTable.COMPANIES)).findByFurniture(furniture);
    }

    /** The company owning the catalog, or null when none is stored. */
    public Company findCompany(final Catalog catalog) {
        return ((CompanyTable) CacheContext.getInstance().catalogDatabase
                .getCache(DatabaseCache.CacheTable.COMPANIES)).findByCatalog(catalog);
    }

    /** The company owning the category, or null when none is stored. */
    public Company findCompany(final Category category) {
        return ((CompanyTable) CacheContext.getInstance().catalogDatabase
                .getCache(DatabaseCache.CacheTable.COMPANIES)).findByCategory(category);
    }

    /**
     * Static, unlike the company lookups, so it can be called without the instance.
     */
    public static CategoriesTable categoriesTable() {
        return (CategoriesTable) CacheContext.getInstance().catalogDatabase.getCache(DatabaseCache.CacheTable.CATEGORIES);
    }

    public static TagTable tagTable() {
        return (TagTable) CacheContext.getInstance().catalogDatabase.getCache(DatabaseCache.CacheTable.TAGS);
    }

    /**
     * A new CartService is made on each call, so callers share no cart service object.
     */
    public static CartService getCartService() {
        return new CartService(ApplicationController.getCatalogService());
    }
}
