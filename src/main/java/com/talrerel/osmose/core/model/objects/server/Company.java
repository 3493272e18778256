/*
 * Immutable record of a company's id and its display settings, all set once by the constructor and
 * only read afterwards through the accessors.
 */
package com.talrerel.osmose.core.model.objects.server;

/**
 * The company owning catalogs, with its display settings.
 */
public class Company {

    private final long id;
    /**
     * Kept as the raw string it was given, with no check against a set of allowed modes, so it can
     * be null or any text.
     */
    private final String visualizationMode;
    private final boolean displayPrice;
    private final boolean displayCatalogBackground;

    public Company(final long id, final String visualizationMode, final boolean displayPrice,
                   final boolean displayCatalogBackground) {
        this.id = id;
        this.visualizationMode = visualizationMode;
        this.displayPrice = displayPrice;
        this.displayCatalogBackground = displayCatalogBackground;
    }

    public long id() {
        return id;
    }

    public String visualizationMode() {
        return visualizationMode;
    }

    public boolean isDisplayPrice() {
        return displayPrice;
    }

    public boolean isDisplayCatalogBackground() {
        return displayCatalogBackground;
    }
}
