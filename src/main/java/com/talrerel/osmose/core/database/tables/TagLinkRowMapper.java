/*
 * Maps one server tag-link record into a single "tag_links" row, renaming "id" to "_id" and
 * keeping the tag and taggable ids nullable.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import java.util.ArrayList;
import java.util.List;

final class TagLinkRowMapper implements io.reactivex.functions.Function<ValueMap, List<TableData>> {
	private static final TagLinkRowMapper INSTANCE = new TagLinkRowMapper();

	private TagLinkRowMapper() {}

	public static io.reactivex.functions.Function<ValueMap, List<TableData>> getInstance() {
		return INSTANCE;
	}

	@Override
	public List<TableData> apply( final ValueMap map ) {
		final List<TableData> returnValue = new ArrayList<>();

		final List<RowValues> values = new ArrayList<>();

		final RowValues rowValues = new RowValues();
		rowValues.put( "_id", map.getLongOrNull( "id" ) );
		rowValues.put( "tag_id", map.getLongOrNull( "tag_id" ) );
		rowValues.put( "taggable_id", map.getLongOrNull( "taggable_id" ) );
		// A missing type becomes the empty string, and every type is lowercased. Queries on
		// taggable_type, such as ShadeTable's tag filter, compare against this lowercased form.
		rowValues.put( "taggable_type", map.getStringOr( "taggable_type", "" ).toLowerCase() );
		values.add( rowValues );
		returnValue.add( new TableData( "tag_links", values ) );

		return returnValue;
	}
}
