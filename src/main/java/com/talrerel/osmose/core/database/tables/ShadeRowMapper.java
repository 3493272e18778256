/*
 * Turns one server shade record into a one-element list holding a single "shades" row.
 * ShadeTable's observeCategories applies it to each record in the stream.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import java.util.ArrayList;
import java.util.List;

final class ShadeRowMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {
	/**
	 * The mapper is stateless, so one shared instance serves every call.
	 */
	private static final ShadeRowMapper INSTANCE = new ShadeRowMapper();

	private ShadeRowMapper() {}

	public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
		return INSTANCE;
	}

	@Override
	public List<TableData> apply( final ValueMap map ) {
		final List<TableData> returnValue = new ArrayList<>();

		final List<RowValues> values = new ArrayList<>();

		final RowValues rowValues = new RowValues();
		// The server's "id" key is stored as the local primary key "_id".
		rowValues.put( "_id", map.getLongOrNull( "id" ) );
		rowValues.put( "name", map.getStringOrNull( "name" ) );
		rowValues.put( "price", map.getDouble( "price" ) );
		rowValues.put( "catalog_id", map.getLongOrNull( "catalog_id" ) );
		rowValues.put( "reference", map.getStringOrNull( "reference" ) );
		rowValues.put( "description", map.getStringOrNull( "description" ) );
		rowValues.put( "surface", map.getDoubleOrNull( "surface" ) );
		rowValues.put( "unit", map.getStringOrNull( "unit" ) );
		rowValues.put( "categories", map.getStringOrNull( "categories" ) );
		// A record without "position" gets 0 rather than null, which matters for POSITION ordering
		// in selectShades.
		rowValues.put( "position", map.getLongOr( "position", 0 ) );
		values.add( rowValues );
		// The table name must match the table that ShadeTable.clear creates.
		returnValue.add( new TableData( "shades", values ) );

		return returnValue;
	}
}
