/*
 * Creates and drops the category_capture_links table, which pairs category ids with capture ids.
 * It maps incoming server rows into that table through CategoryCaptureLinksRowMapper and offers no
 * read methods of its own.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;

import io.reactivex.Flowable;

import java.util.List;

public final class CategoryCaptureLinksTable extends BaseTable {

    public CategoryCaptureLinksTable(
        final DatabaseCache database,
        final CacheContext.CacheHandle cacheCreator
    ) {
        super( database, cacheCreator );
    }

    /**
     * Both link columns get their own index, so rows can be looked up by category or by capture.
     */
    @Override public final void clear() {
        database.database.execute( "CREATE TABLE category_capture_links (_id INTEGER PRIMARY KEY," +
                        "category_id INTEGER," +
                        "capture_id INTEGER " +
                        ")" );

        database.database.execute( "CREATE INDEX category_capture_links_category_id_idx ON category_capture_links(category_id ASC)" );
        database.database.execute( "CREATE INDEX category_capture_links_capture_id_idx ON category_capture_links(capture_id ASC)" );
    }

    @Override protected final void dropTable( final boolean ifExists ) {
        TableUtils.dropTable( database.database, "category_capture_links", ifExists );
    }


    @Override
    public final Flowable<List<TableData>> observeCategories( Flowable< ValueMap > rows ) {
        return rows.map( CategoryCaptureLinksRowMapper.getInstance() );
    }

    @Override public final String getTableName() {
        return "category_capture_links";
    }

    /**
     * No translation pairs are declared for this table; a new empty list is returned on each call.
     */
    @Override public final List< Pair< String, String > > getTranslations() {
        return Lists.newArrayList();
    }
}
