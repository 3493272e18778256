package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.SqlBuilder.Join;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.ServerTag;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.List;

/**
 * Tags.
 */
public final class TagTable extends BaseTable {
	/**
	 * @param cache Database cache.
	 * @param cacheContextHandle Cache context.
	 */
	public TagTable( final DatabaseCache cache, final CacheHandle cacheContextHandle ) {
		super( cache, cacheContextHandle );
	}

	@Override
	public void clear() {
		// The column order here matches readTag's indices 0 to 3 and the type list in
		// buildTagQuery.
		database.database.execute( "CREATE TABLE tags (_id INTEGER PRIMARY KEY,name VARCHAR,catalog_id INTEGER,position INTEGER )" );
		database.database.execute( "CREATE INDEX tags_catalog_id_idx ON tags(catalog_id ASC)" );
	}

	@Override
	protected void dropTable( final boolean ifExists ) {
		TableUtils.dropTable( database.database, "tags", ifExists );
	}

	@Override
	public Flowable<List<TableData>> observeCategories( final Flowable<ValueMap> flowable ) {
		return flowable.map( TagRowMapper.getInstance() );
	}

	@Override
	public String getTableName() {
		return "tags";
	}

	@Override
	public List<Pair<String, String>> getTranslations() {
		return Lists.newArrayList();
	}

	/**
	 * Emit the tags of a catalog, in the catalog's tag order, until the emitter is cancelled.
	 *
	 * @param table Tags table.
	 * @param catalog Catalog whose tags are emitted.
	 * @param emitter Receives the tags, then completion or the error.
	 */
	public static void emitCatalogTags( final TagTable table, final Catalog catalog, final FlowableEmitter emitter ) {
		// Tags come in the catalog.sorting().tags order, with no taggable filter.
		final QueryResult cursor =
			table.buildTagQuery(
				Optional.of( catalog.getId() ),
				Optional.absent(),
				catalog.sorting().tags
			);

		try {
			// emitter.b() is checked before every row and again before the completion call, so
			// nothing follows once it is true.
			while ( !emitter.isCancelled() && cursor.moveToNext() ) {
				emitter.onNext( readTag( cursor ) );
			}
			if ( !emitter.isCancelled() ) {
				emitter.onComplete();
			}
		} catch ( final Exception e ) {
			// Any failure while reading goes to the emitter rather than the caller. The cursor is
			// closed either way.
			emitter.onError( e );
		} finally {
			cursor.close();
		}
	}

	/**
	 * Get all tags linked to a taggable.
	 *
	 * @param taggableId A taggable ID.
	 * @return Tags collection
	 */
	public List<ServerTag> loadTagsOfTaggable( final long taggableId ) {
		final List<ServerTag> result = Lists.newArrayList();
		// Only taggable_id is matched, and taggable_type takes no part in this query.
		final QueryResult cursor =
			buildTagQuery(
				Optional.absent(),
				Optional.of( taggableId ),
				SortingOrder.NAME_ASC
			);

		try {
			while ( cursor.moveToNext() ) {
				result.add( readTag( cursor ) );
			}
		} finally {
			cursor.close();
		}

		return result;
	}

	/**
	 * Get filtered tags.
	 *
	 * @param catalogId Tags base catalog.
	 * @param taggableId A filter to get only the tags linked to this taggable.
	 * @param sortingOrder Sort order.
	 * @return Cursor
	 */
	public QueryResult buildTagQuery(
		final Optional<Long> catalogId,
		final Optional<Long> taggableId,
		final SortingOrder sortingOrder
	) {
		final SqlBuilder query = SqlBuilder
			.create( 300 )
			.select( "tags", true )
			.from( "tags" );

		// Both filters are optional. With neither, every tag is returned.
		if ( catalogId.isPresent() ) {
			query.whereEqualsLong(
				"tags",
				"catalog_id",
				catalogId.get()
			);
		}
		if ( taggableId.isPresent() ) {
			// The join keeps only tags that have a link to this taggable.
			query.innerJoin(
				new Join( "tag_links", "tag_id", "tags", "_id" )
					.andLongEquals( "tag_links", "taggable_id", taggableId.get() )
			);
		}

		// Orders not listed here, such as the price orders, fall back to name ascending.
		switch ( sortingOrder ) {
			case NAME_DSC:
				query.orderBy( "tags", "name", SqlBuilder.SortOrder.DESC );
				break;
			case POSITION:
				query.orderBy( "tags", "position", SqlBuilder.SortOrder.ASC );
				break;
			case NAME_ASC:
			default:
				query.orderBy( "tags", "name", SqlBuilder.SortOrder.ASC );
		}

		// Name ascending is requested after the chosen order on every path. The types are
		// positional: _id, name, catalog_id, position.
		return database.database.query(
			query
				.orderBy( "tags", "name", SqlBuilder.SortOrder.ASC )
				.toString(),
			ColumnType.LONG, ColumnType.STRING, ColumnType.LONG, ColumnType.INT
		);
	}

	/**
	 * Read a tag from the current database row.
	 *
	 * @param cr Database row on which the tag is.
	 * @return Tag
	 */
	private static ServerTag readTag( final QueryResult cr ) {
		// The indices follow the tags column order. The catalog is looked up through
		// CacheContext.current() for every row read.
		return new ServerTag(
			cr.getLong( 0 ),
			cr.getString( 1 ),
			CacheContext.current().getCatalog( cr.getLong( 2 ) ),
			cr.getInt( 3 )
		);
	}
}
