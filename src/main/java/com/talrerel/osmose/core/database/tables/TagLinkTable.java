package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.capture.CacheContext.CacheHandle;
import com.talrerel.osmose.core.database.schema.statements.TagLinkSchema;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.util.Pair;

import io.b.f_2;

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
		// Each row links tag_id to a taggable_id of the kind named in taggable_type. ShadeTable
		// reads these rows filtered on Taggable.TaggableType.SHADES.dbValue. The index definitions
		// come from TagLinkSchema.
		cache.database.execute( "CREATE TABLE tag_links (_id INTEGER PRIMARY KEY,tag_id INTEGER,taggable_id INTEGER,taggable_type TEXT )" );
		cache.database.execute( TagLinkSchema.FIRST_INDEX_STATEMENT );
		cache.database.execute( TagLinkSchema.SECOND_INDEX_STATEMENT );
	}

	@Override
	protected void dropTable( final boolean mayDrop ) {
		TableUtils.dropTable( cache.database, "tag_links", mayDrop );
	}

	@Override
	public f_2<List<TableData>> observeCategories( final f_2<ValueMap> flowable ) {
		return flowable.d( TagLinkRowMapper.getInstance() );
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
