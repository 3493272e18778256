/*
 * Maps one server tag record into a single "tags" row with id, name, catalog id and position,
 * renaming "id" to "_id". TagTable applies the shared stateless instance in its observeCategories.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import java.util.ArrayList;
import java.util.List;

final class TagRowMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {
	private static final TagRowMapper INSTANCE = new TagRowMapper();

	private TagRowMapper() {}

	public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
		return INSTANCE;
	}

	@Override
	public List<TableData> apply( final ValueMap map ) {
		final List<TableData> returnValue = new ArrayList<>();

		final List<RowValues> values = new ArrayList<>();

		final RowValues rowValues = new RowValues();
		rowValues.put( "_id", map.getLongOrNull( "id" ) );
		rowValues.put( "name", map.getStringOrNull( "name" ) );
		rowValues.put( "catalog_id", map.getLongOrNull( "catalog_id" ) );
		// Position stays null when absent, unlike shades, where it defaults to 0.
		rowValues.put( "position", map.getLongOrNull( "position" ) );
		values.add( rowValues );
		returnValue.add( new TableData( "tags", values ) );

		return returnValue;
	}
}
