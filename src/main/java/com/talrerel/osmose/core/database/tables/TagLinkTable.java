/*
 * Owns the tag_links table. clear creates it along with two indexes whose statements come from
 * TagLinkSchema, dropTable removes it, and observeCategories converts server records with
 * TagLinkRowMapper. ShadeTable reads this table to fill its tag filter, and TagTable joins it to
 * find the tags of a taggable.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.database.schema.statements.TagLinkSchema;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.List;

/**
 * Tag links.
 */
public final class TagLinkTable extends BaseTable {
	/**
	 * @param cache Database cache.
	 * @param cacheContextHandle Cache context.
	 */
	public TagLinkTable( final DatabaseCache cache, final CacheHandle cacheContextHandle ) {
		super( cache, cacheContextHandle );
	}

	@Override
	public void clear() {
		// taggable_type is TEXT and holds the lowercased type written by TagLinkRowMapper.
		database.database.execute( "CREATE TABLE tag_links (_id INTEGER PRIMARY KEY,tag_id INTEGER,taggable_id INTEGER,taggable_type TEXT )" );
		database.database.execute( TagLinkSchema.FIRST_INDEX_STATEMENT );
		database.database.execute( TagLinkSchema.SECOND_INDEX_STATEMENT );
	}

	@Override
	protected void dropTable( final boolean mayDrop ) {
		// mayDrop is handed unchanged to TableUtils.dropTable.
		TableUtils.dropTable( database.database, "tag_links", mayDrop );
	}

	@Override
	public Flowable<List<TableData>> observeCategories( final Flowable<ValueMap> flowable ) {
		return flowable.map( TagLinkRowMapper.getInstance() );
	}

	@Override
	public String getTableName() {
		return "tag_links";
	}

	@Override
	public List<Pair<String, String>> getTranslations() {
		return Lists.newArrayList();
	}
}
