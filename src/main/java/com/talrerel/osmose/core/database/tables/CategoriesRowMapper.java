package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.model.enums.SortingOrder;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps one server record to exactly one categories row. The mapper holds no state, so a single
 * shared instance serves every row.
 */
final class CategoriesRowMapper implements Function {

    private static final CategoriesRowMapper instance = new CategoriesRowMapper();


    private CategoriesRowMapper( ) { }

    public static Function getInstance( ) { return instance; }

    @Override public final Object apply( final Object param ) {
        ValueMap valueMap = (ValueMap) param;
        List< TableData > tables = new ArrayList<>();
        List< RowValues > rows = new ArrayList<>();
        RowValues row;

        row = new RowValues();
        row.put( "_id", valueMap.getLong( "id" ) );
        row.put( "parent_id", valueMap.getLong( "parent_id" ) );
        row.put( "name", valueMap.getString( "name" ) );
        row.put( "has_furnitures", valueMap.optBoolean( "has_furnitures", false ) );
        row.put( "has_captures", valueMap.optBoolean( "has_captures", false ) );
        row.put( "main_category", valueMap.optBoolean( "main_category", false ) );
        row.put( "catalog_id", valueMap.getLong( "catalog_id" ) );
        // The server key "position2" feeds the position column.
        row.put( "position", valueMap.getLong( "position2" ) );
        row.put( "short_name", valueMap.getString( "short_name" ) );
        row.put( "subtitle", valueMap.getString( "subtitle" ) );
        // A missing key stores PARENT_POLICY's server value. Values are lowercased before they are
        // stored.
        row.put( "photo_style", valueMap.optString( "photo_scale_policy", PhotoStyle.PARENT_POLICY.serverValue() ).toLowerCase() );
        row.put( "is_parametric_entry_point", valueMap.optBoolean( "is_parametric_entry_point", false ) );
        // A missing key passes an empty string to safeFromValue. Whatever comes back is stored as
        // its serverValue, which keeps the stored values in the form that readCategory parses.
        row.put( "children_order", SortingOrder.safeFromValue( valueMap.optString( "children_order", "" ) ).serverValue() );
        rows.add( row );


        tables.add( new TableData( "categories", rows ) );
        return tables;
    }
}
