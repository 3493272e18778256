/*
 * Converts one server price configuration into a single price_configuration row, resolving the
 * variable and application strings through their enums' safeFromValue. If either lookup throws
 * IllegalArgumentException, the object is skipped and an empty list comes back. Both values are
 * stored as the enums' serverValue() strings.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.enums.prices.Application;
import com.talrerel.osmose.core.model.enums.prices.Variable;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class PriceConfigurationRowMapper implements Function<ValueMap, List<TableData>> {
  private static final PriceConfigurationRowMapper INSTANCE = new PriceConfigurationRowMapper();

  private PriceConfigurationRowMapper() {}

  public static PriceConfigurationRowMapper instance() {
    return INSTANCE;
  }

  @Override
  public final List<TableData> apply(final ValueMap object) {
    List<TableData> tables = new ArrayList<>();
    final List<RowValues> rows = new ArrayList<>();
    final Variable variable;
    final Application application;
    // Both lookups share one try block, so an unknown application drops the row even when the
    // variable is valid.
    try {
      variable = Variable.safeFromValue(object.getStringOrNull("variable"));
      application = Application.safeFromValue(object.getStringOrNull("application"));
    } catch (final IllegalArgumentException e) {
      return tables;
    }

    RowValues row = new RowValues();
    row.put("_id", object.getLongOrNull("id"));
    row.put("variable", variable.serverValue());
    row.put("application", application.serverValue());
    rows.add(row);

    tables.add(new TableData("price_configuration", rows));

    return tables;
  }
}
