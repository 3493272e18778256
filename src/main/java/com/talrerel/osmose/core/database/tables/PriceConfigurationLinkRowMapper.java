/*
 * Converts one server price configuration link into a single price_configuration_links row, first
 * resolving price_configurable_type through ConfigurableType.safeFromValue. If that call throws
 * IllegalArgumentException, the object is skipped and an empty list comes back, so nothing is
 * written for it.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.enums.prices.ConfigurableType;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class PriceConfigurationLinkRowMapper implements Function<ValueMap, List<TableData>> {
  private static final PriceConfigurationLinkRowMapper INSTANCE =
      new PriceConfigurationLinkRowMapper();

  private PriceConfigurationLinkRowMapper() {}

  public static PriceConfigurationLinkRowMapper instance() {
    return INSTANCE;
  }

  @Override
  public final List<TableData> apply(final ValueMap object) {
    List<TableData> tables = new ArrayList<>();
    final List<RowValues> rows = new ArrayList<>();
    final ConfigurableType type;
    try {
      type = ConfigurableType.safeFromValue(object.getStringOrNull("price_configurable_type"));
    } catch (final IllegalArgumentException e) {
      return tables;
    }

    RowValues row = new RowValues();
    row.put("_id", object.getLongOrNull("id"));
    row.put("price_configurable_id", object.getLongOrNull("price_configurable_id"));
    // The enum's serverValue() is stored, which is the same form findByConfigurables compares
    // against when it filters on price_configurable_type.
    row.put("price_configurable_type", type.serverValue());
    row.put("price_configuration_id", object.getLongOrNull("price_configuration_id"));
    rows.add(row);

    tables.add(new TableData("price_configuration_links", rows));

    return tables;
  }
}
