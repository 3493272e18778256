/*
 * Converts one server category record, given as a ValueMap, into a single-row TableData for the
 * categories table. It renames keys such as id to _id and position2 to position, and fills
 * defaults for absent values. The mapper keeps no state, so getInstance hands out one shared
 * instance that CategoriesTable passes to Flowable.map.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.enums.SortingOrder;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class CategoriesRowMapper implements Function {

    private static final CategoriesRowMapper instance = new CategoriesRowMapper();


    private CategoriesRowMapper( ) { }

    public static Function getInstance( ) { return instance; }

    /**
     * Every call returns a fresh list holding exactly one TableData with one row. The cast throws
     * ClassCastException if the stream carries anything but a ValueMap.
     */
    @Override public final Object apply( final Object param ) {
        ValueMap valueMap = (ValueMap) param;
        List< TableData > tables = new ArrayList<>();
        List< RowValues > rows = new ArrayList<>();
        RowValues row;

        row = new RowValues();
        row.put( "_id", valueMap.getLongOrNull( "id" ) );
        row.put( "parent_id", valueMap.getLongOrNull( "parent_id" ) );
        row.put( "name", valueMap.getStringOrNull( "name" ) );
        row.put( "has_furnitures", valueMap.getBoolean( "has_furnitures", false ) );
        row.put( "has_captures", valueMap.getBoolean( "has_captures", false ) );
        row.put( "main_category", valueMap.getBoolean( "main_category", false ) );
        row.put( "catalog_id", valueMap.getLongOrNull( "catalog_id" ) );
        row.put( "position", valueMap.getLongOrNull( "position2" ) );
        row.put( "short_name", valueMap.getStringOrNull( "short_name" ) );
        row.put( "subtitle", valueMap.getStringOrNull( "subtitle" ) );
        // An absent photo_scale_policy falls back to the parent policy's server value, and both
        // cases are lower-cased before storage.
        row.put( "photo_style", valueMap.getStringOr( "photo_scale_policy", PhotoStyle.PARENT_POLICY.serverValue() ).toLowerCase() );
        row.put( "is_parametric_entry_point", valueMap.getBoolean( "is_parametric_entry_point", false ) );
        row.put( "children_order", SortingOrder.safeFromValue( valueMap.getStringOr( "children_order", "" ) ).serverValue() );
        rows.add( row );


        tables.add( new TableData( "categories", rows ) );
        return tables;
    }
}
