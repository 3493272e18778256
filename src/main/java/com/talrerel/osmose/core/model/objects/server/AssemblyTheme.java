/*
 * Theme applied to a furniture assembly, adding its own price rules and its sorting and filing
 * keys to BaseTheme.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.runtime.ItemSorting;
import com.talrerel.osmose.core.util.Pair;

import java.math.BigDecimal;

public class AssemblyTheme extends BaseTheme<AssemblyThemeLink> {

    public AssemblyTheme(final AssemblyThemeTempData tempData) {
        super(tempData);
    }

    @Override public boolean useThemePrice() {
        // The theme price applies only when a raw price exists.
        return rawPrice().isPresent();
    }

    @Override public Optional<BigDecimal> displayPrice() {
        // Prefers the stored display price and falls back to the raw price when it is null.
        return displayPrice == null ? rawPrice() : Optional.fromNullable(displayPrice);
    }

    @Override public String displayPriceAsStringWithMoneySymbol(final Catalog catalog) {
        // Gives an empty string when no display price is stored, without falling back to the raw
        // price.
        return displayPrice == null ? "" : Model.instance().priceAsStringWithMoneySymbol(catalog, displayPrice);
    }

    @Override protected SortingOrder sortingOrder(final ItemSorting sorting) {
        return sorting.assemblyThemes;
    }

    @Override public Pair<FileableType, Long> getFileableInfo() {
        return new Pair<>(FileableType.FILEABLE_TYPE_ASSEMBLY_THEME, id());
    }

    public static class AssemblyThemeTempData extends BaseThemeTempData {

    }
}
