/*
 * Builds and queries the shades table. Server records pass through ShadeRowMapper into "shades"
 * rows, and selectShades reads them back for one container. Its tag filter first fills the scratch
 * table TempShadeTagLinks from tag_links, then tests each shade against it in an EXISTS subquery.
 * That scratch table is therefore state shared between calls, and each tagged call rewrites it
 * before the main query runs.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.capture.database.repositories.ShadeRepository;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.SqlBuilder.ConditionGroup;
import com.talrerel.osmose.core.query.SqlBuilder.Join;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

/**
 * Shades.
 */
public final class ShadeTable extends BaseTable implements ShadeRepository {
	/**
	 * @param cache Database cache.
	 * @param cacheContextHandle Cache context.
	 */
	public ShadeTable( final DatabaseCache cache, final CacheHandle cacheContextHandle ) {
		super( cache, cacheContextHandle );
	}

	@Override
	public void clear() {
		// Creates the tables rather than emptying them. The shades columns are listed in the order
		// that the ColumnType array in selectShades reads them.
		database.database.execute( "CREATE TABLE shades (_id INTEGER PRIMARY KEY,name VARCHAR,price REAL,catalog_id INTEGER,reference VARCHAR,surface REAL,unit VARCHAR,description VARCHAR,categories VARCHAR,position INTEGER )" );
		database.database.execute( "CREATE INDEX shades_catalog_id_idx ON shades(catalog_id ASC)" );

		// Scratch table holding one row per matching pair of shade and tag group for the tag
		// filter.
		database.database.execute( "CREATE TABLE TempShadeTagLinks (_id INTEGER PRIMARY KEY,shade_id INTEGER,category INTEGER )" );
		database.database.execute( "CREATE INDEX TempShadeTagLinks_shade_id_idx ON TempShadeTagLinks(shade_id ASC)" );
	}

	@Override
	protected void dropTable( final boolean ifExists ) {
		TableUtils.dropTable( database.database, "shades", ifExists );

		// The scratch table is dropped along with shades, since clear recreates both.
		TableUtils.dropTable( database.database, "TempShadeTagLinks", ifExists );
	}

	@Override
	public Flowable<List<TableData>> observeCategories( final Flowable<ValueMap> flowable ) {
		return flowable.map( ShadeRowMapper.getInstance() );
	}

	@Override
	public String getTableName() {
		return "shades";
	}

	@Override
	public List<Pair<String, String>> getTranslations() {
		return Lists.newArrayList();
	}

	@Override
	public QueryResult selectShades(
		final Optional<Long> optionalShadeId,
		final PartInstance container,
		final Optional<List<List<Long>>> optionalTagIdsGroups,
		final Optional<String> optionalFilter,
		final boolean count,
		final SortingOrder order
	) {
		// An empty group list counts as no tag filter. The scratch table is then left untouched
		// and no EXISTS clause is added.
		final boolean hasTagsFilter =
			optionalTagIdsGroups.isPresent() && !optionalTagIdsGroups.get().isEmpty();

		if ( hasTagsFilter ) {
			// Removes the rows left by an earlier call; otherwise stale pairs would count toward
			// the HAVING threshold below.
			database.database.delete( "TempShadeTagLinks", null );

			SqlBuilder query = null;
			for ( int i = 0; i < optionalTagIdsGroups.get().size(); i++ ) {
				final List<Long> categoryTagIds = optionalTagIdsGroups.get().get( i );

				// One SELECT per group yields the shade id and the group index i for each shade
				// linked to any tag in that group; groups [[1,2],[5]] give selects tagged 0 and 1.
				final SqlBuilder temporaryQuery = SqlBuilder.create( 60 )
					.select( "tag_links", true, "taggable_id" )
					.selectLiteral( i, false )
					.from( "tag_links" )
					.whereEquals( "tag_links", "taggable_type", Taggable.TaggableType.SHADES.dbValue )
					.whereIn( "tag_links", "tag_id", categoryTagIds );

				// The per-group selects are chained with UNION into one statement, whose rows are
				// inserted as shade_id and category.
				if ( query != null ) query.union( temporaryQuery );
				else query = temporaryQuery;
			}
			if ( query != null ) {
				database.database.execute(
					SqlBuilder
						.create( 1000 )
						.insertInto( "TempShadeTagLinks", query, "shade_id", "category" )
						.toString()
				);
			}
		}

		final SqlBuilder query = SqlBuilder.create( 5000 );
		if ( count ) {
			query.selectCountColumn( "shades", "_id", true );
		} else {
			query.select( "shades", true );
		}
		// The inner join keeps only shades linked in dressing_shade_link to both the container's
		// target id and its container id.
		query
			.from( "shades" )
			.innerJoin(
				new Join( "dressing_shade_link", "shade_id", "shades", "_id" )
					.andLongEquals(
						"dressing_shade_link",
						"zone_id",
						container.compatibility().targetId
					)
					.andLongEquals(
						"dressing_shade_link",
						"dressing_id",
						container.compatibility().containerId
					)
			);

		if ( hasTagsFilter ) {
			// Counts scratch rows per shade and needs at least as many as there are groups. With
			// [[1,2],[5]], a shade tagged only 5 has one row and fails, while one tagged 1 and 5
			// has two rows and passes.
			query.whereExists(
				SqlBuilder
					.create( 80 )
					.select( "TempShadeTagLinks", true, "category" )
					.from( "TempShadeTagLinks" )
					.whereEqualsColumn( "TempShadeTagLinks", "shade_id", "shades", "_id" )
					.groupBy( "TempShadeTagLinks", "shade_id" )
					.havingCount( SqlBuilder.Operator.MORE_OR_EQUAL, optionalTagIdsGroups.get().size() )
			);
		}

		if ( optionalFilter.isPresent() && !optionalFilter.get().isEmpty() ) {
			// A non-empty filter keeps shades whose name or reference matches it.
			query.whereGroup(
				ConditionGroup
					.createOr()
					.addLikeCondition( "shades", "name", optionalFilter.get() )
					.addLikeCondition( "shades", "reference", optionalFilter.get() )
			);
		}

		if ( optionalShadeId.isPresent() ) {
			query.whereEqualsLong( "shades", "_id", optionalShadeId.get() );
		}

		// Ordering is skipped for a count, which returns a single value.
		if ( !count ) {
			switch ( order ) {
				case NAME_DSC:
					query.orderBy( "shades", "name", SqlBuilder.SortOrder.DESC );
					break;
				case POSITION:
					query.orderBy( "shades", "position", SqlBuilder.SortOrder.ASC );
					break;
				case PRICE_ASC:
					query.orderBy( "shades", "price", SqlBuilder.SortOrder.ASC );
					break;
				case PRICE_DSC:
					query.orderBy( "shades", "price", SqlBuilder.SortOrder.DESC );
					break;
				// Any order not listed falls back to name ascending.
				case NAME_ASC:
				default:
					query.orderBy( "shades", "name", SqlBuilder.SortOrder.ASC );
			}
		}

		// Types are read by position, so they must match the ten shades columns in table order, or
		// be a single LONG for the count.
		final ColumnType[] columns = count
			? new ColumnType[] { ColumnType.LONG }
			: new ColumnType[] { ColumnType.LONG, ColumnType.STRING, ColumnType.BIG_DECIMAL, ColumnType.INT, ColumnType.STRING, ColumnType.BIG_DECIMAL, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.LONG };

		return database.database.query( query.toString(), columns );
	}
}
