/*
 * Creates, drops and reads the structures table. StructureRowMapper turns each server record into
 * a row on the way in, and selectStructure reads one row back by id. clear and dropTable manage
 * the table and its two indexes, on catalog_id and is_room.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.capture.database.repositories.StructureRepository;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

/**
 * Structures table.
 */
public final class StructureTable extends BaseTable implements StructureRepository {

	/**
	 * @param cache Database cache.
	 * @param cacheContext Cache context.
	 */
	public StructureTable( final DatabaseCache cache, final CacheHandle cacheContext ) {
		super( cache, cacheContext );
	}

	@Override
	public void clear() {
		// The column order here fixes the order of the ColumnType list in selectStructure, so a
		// new column needs both changed.
		database.database.execute( "CREATE TABLE structures (_id INTEGER PRIMARY KEY,name VARCHAR,price REAL,catalog_id INTEGER,reference VARCHAR,surface REAL,opacity_style VARCHAR,rotation_style VARCHAR,is_room BOOLEAN,support INTEGER,transformation INTEGER,is_shelf BOOLEAN,needs_shelf BOOLEAN )" );
		database.database.execute( "CREATE INDEX structures_catalog_id_idx ON structures(catalog_id ASC)" );
		database.database.execute( "CREATE INDEX structures_is_room_idx ON structures(is_room ASC)" );
	}

	@Override
	protected void dropTable( final boolean mayDrop ) {
		// mayDrop is passed straight to TableUtils.dropTable as its third argument.
		TableUtils.dropTable( database.database, "structures", mayDrop );
	}

	@Override
	public Flowable<List<TableData>> observeCategories( final Flowable<ValueMap> flowable ) {
		return flowable.map( StructureRowMapper.getInstance() );
	}

	@Override
	public String getTableName() {
		return "structures";
	}

	@Override
	public List<Pair<String, String>> getTranslations() {
		return Lists.newArrayList();
	}

	/**
	 * Builds a plain select of every structures column, filtered on _id.
	 */
	@Override
	public QueryResult selectStructure( final long structureId ) {
		final SqlBuilder query = SqlBuilder
			.create( 100 )
			.select( "structures", true )
			.from( "structures" )
			.whereEqualsLong( "structures", "_id", structureId );
		// There are thirteen types, one per column in table order. Price and surface are read as
		// BIG_DECIMAL; catalog_id, support and transformation as INT; and the three flag columns
		// as BOOLEAN.
		return database.database.query(
			query.toString(),
			ColumnType.LONG, ColumnType.STRING, ColumnType.BIG_DECIMAL, ColumnType.INT, ColumnType.STRING, ColumnType.BIG_DECIMAL, ColumnType.STRING, ColumnType.STRING, ColumnType.BOOLEAN, ColumnType.INT, ColumnType.INT, ColumnType.BOOLEAN, ColumnType.BOOLEAN
		);
	}
}
