/*
 * Converts one server capture-link record into a single-row TableData for category_capture_links.
 * The mapper is stateless, shared through getInstance and used by CategoryCaptureLinksTable.
 */
package com.talrerel.osmose.core.database.tables;

import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.ValueMap;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

final class CategoryCaptureLinksRowMapper implements Function {

    private static final CategoryCaptureLinksRowMapper instance = new CategoryCaptureLinksRowMapper();


    private CategoryCaptureLinksRowMapper( ) { }

    public static Function getInstance( ) { return instance; }

    /**
     * Copies only id, category_id and capture_id; id becomes the _id primary key column and the
     * other two keep their names.
     */
    @Override public final Object apply( final Object param ) {
        ValueMap rowValues = (ValueMap) param;
        List< TableData > tableDataList = new ArrayList<>();
        List< RowValues > values = new ArrayList<>();
        RowValues row;

        row = new RowValues();
        row.put( "_id", rowValues.getLongOrNull( "id" ) );
        row.put( "category_id", rowValues.getLongOrNull( "category_id" ) );
        row.put( "capture_id", rowValues.getLongOrNull( "capture_id" ) );
        values.add( row );

        tableDataList.add( new TableData( "category_capture_links", values ) );
        return tableDataList;
    }
}
