/*
 * Declares the application services the model relies on: currency and price coefficient for a
 * catalog, price and ecotax strings with the money symbol, the project sorting setting, and text
 * lookup and formatting. Implementations are passed to Model.initialize and reached through
 * Model.instance().
 */
package com.talrerel.osmose.core.model.application;

import com.talrerel.osmose.core.model.enums.application.FormatType;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.project.ProjectSorting;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.math.BigDecimal;

public interface ModelApp {

    String correctedCurrency(Catalog catalog);

    BigDecimal correctedPriceCoefficient(Catalog selectedCatalog);

    String ecotaxAsStringWithMoneySymbol(Catalog catalog,
                                         BigDecimal rate);

    String priceAsStringWithMoneySymbol(Catalog catalog,
                                        BigDecimal price);

    ProjectSorting projectSorting();

    String formatText(FormatType type, String input);

    String text(Strings code);

}
