/*
 * Owns the collections table: clear() creates it, dropTable removes it, and observeCategories maps
 * incoming server rows through CollectionsRowMapper. getCollectionsByIds serves the CollectionsDao
 * lookup. The column list in clear() must stay in step with the keys that CollectionsRowMapper
 * writes.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.dao.tables.CollectionsDao;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;

import io.reactivex.Flowable;

import java.util.Collection;
import java.util.List;

public final class CollectionsTable extends BaseTable implements CollectionsDao {

    public CollectionsTable(
        final DatabaseCache databaseCache,
        final CacheContext.CacheHandle cacheHandle
    ) {
        super( databaseCache, cacheHandle );
    }

    @Override
    public final void clear() {
        // No index is created besides the _id primary key, which is the only column
        // getCollectionsByIds filters on.
        database.database.execute( "CREATE TABLE collections (" +
                        "_id INTEGER PRIMARY KEY," +
                        "catalog_id INTEGER," +
                        "name TEXT," +
                        "reference TEXT," +
                        "observation TEXT," +
                        "technical_information TEXT," +
                        "technical_description TEXT," +
                        "style TEXT," +
                        "provider_id INTEGER," +
                        "provider_name TEXT," +
                        "designer_name TEXT," +
                        "congres TEXT," +
                        "active BOOLEAN," +
                        "web_sending BOOLEAN " +
                        ")" );
    }

    @Override
    protected final void dropTable( final boolean ifExists ) {
        TableUtils.dropTable( database.database, "collections", ifExists );
    }

    @Override
    public final Flowable<List<TableData>> observeCategories( final Flowable< ValueMap > rows ) {
        return rows.map( CollectionsRowMapper.getInstance() );
    }

    @Override
    public final String getTableName( ) {
        return "collections";
    }

    /**
     * Returns a new empty list; this table declares no translation pairs.
     */
    @Override
    public final List< Pair< String, String > > getTranslations( ) {
        return Lists.newArrayList();
    }

    /**
     * Selects _id, name and technical_information for the given ids, typed LONG, STRING, STRING in
     * that order, so readers index columns 0 to 2. The cursor is returned open, and closing it is
     * left to the caller.
     */
    @Override
    public final QueryResult getCollectionsByIds( final Collection< Long > ids ) {
        return database.database.query(
            SqlBuilder.create( 60 ).select( "collections", false, new String[]{ "_id", "name", "technical_information" } ).from( new String[]{ "collections" } )
                .whereIn( "collections", "_id", ids ).toString(),
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.STRING
        );
    }

}
