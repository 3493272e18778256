/*
 * Turns one server collection record into a single-row TableData for the collections table. The
 * mapper holds no state and is shared through getInstance.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class CollectionsRowMapper implements Function {

    private static final CollectionsRowMapper instance = new CollectionsRowMapper();


    private CollectionsRowMapper( ) {
    }

    public static Function getInstance( ) { return instance; }

    @Override
    public final Object apply( final Object param ) {
        ValueMap valueMap = (ValueMap) param;
        List< TableData > tables = new ArrayList<>();
        List< RowValues > rows = new ArrayList<>();
        RowValues row;

        row = new RowValues();
        row.put( "_id", valueMap.getLongOrNull( "id" ) );
        // An absent catalog_id is stored as 0 and an absent name or reference as an empty string.
        // The other id and text columns take whatever the OrNull getters return.
        row.put( "catalog_id", valueMap.getLongOr( "catalog_id", 0L ) );
        row.put( "name", valueMap.getStringOr( "name", "" ) );
        row.put( "reference", valueMap.getStringOr( "reference", "" ) );
        row.put( "observation", valueMap.getStringOrNull( "observation" ) );
        // The server key is technical_informations, plural, but the column is
        // technical_information.
        row.put( "technical_information", valueMap.getStringOrNull( "technical_informations" ) );
        row.put( "technical_description", valueMap.getStringOrNull( "technical_description" ) );
        row.put( "style", valueMap.getStringOrNull( "style" ) );
        row.put( "provider_id", valueMap.getLongOrNull( "provider_id" ) );
        row.put( "provider_name", valueMap.getStringOrNull( "provider_name" ) );
        row.put( "designer_name", valueMap.getStringOrNull( "designer_name" ) );
        row.put( "congres", valueMap.getStringOrNull( "congres" ) );
        // Both booleans default to false, the same default the category mapper uses for its flags.
        row.put( "active", valueMap.getBoolean( "active", false ) );
        row.put( "web_sending", valueMap.getBoolean( "web_sending", false ) );
        rows.add( row );


        tables.add( new TableData( "collections", rows ) );
        return tables;
    }
}
