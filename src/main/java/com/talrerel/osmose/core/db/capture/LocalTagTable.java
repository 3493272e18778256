/*
 * Stores tags (a name plus a category) in local_tag, and their links to taggable items in
 * local_tag_link, where each item is identified by a type string and an id; it queries, inserts
 * and deletes both through the database executor. createTables builds both tables with their
 * indexes and a cleanup trigger, and clearTables drops them. Tags are inserted one at a time, and
 * the returned row id is what callers pair with items for insertLocalTagLinks. Deleting links lets
 * the trigger drop any tag that no longer has a link, so a tag row lasts only while a link refers
 * to it.
 */
package com.talrerel.osmose.core.db.capture;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.database.DatabaseHelper;
import com.talrerel.osmose.core.data.dao.local.LocalTagDao;
import com.talrerel.osmose.core.db.SqlExecutor;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.db.schema.tables.LocalTagIndexes;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.interfaces.Taggable.TaggableType;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Local db table for {@link LocalTag}.
 */
public final class LocalTagTable extends AbstractTable implements LocalTagDao {

    LocalTagTable(final DatabaseHelper database,
                  final CacheContext.CacheHandle cacheHandle) {
        super(database, cacheHandle);
    }

    @Override
    final void createTables() {
        database.executor.execute("CREATE TABLE local_tag (_id INTEGER PRIMARY KEY,"
                + "name TEXT NOT NULL,"
                + "category TEXT NOT NULL )");
        database.executor.execute(LocalTagIndexes.LocalTag.CREATE_INDEX);

        // A link row ties one tag to one item, and the declared cascade removes the links of a tag
        // row that is deleted.
        database.executor.execute("CREATE TABLE local_tag_link (_id INTEGER PRIMARY KEY,"
                + "taggable_type TEXT NOT NULL,"
                + "taggable_id INTEGER NOT NULL,"
                + "tag_id INTEGER NOT NULL,"
                + " FOREIGN KEY (tag_id) REFERENCES local_tag (_id) ON DELETE CASCADE )");
        database.executor.execute(LocalTagIndexes.LocalTagLink.TAGGABLE_INDEX);
        database.executor.execute(LocalTagIndexes.LocalTagLink.TAG_INDEX);
        // After each link delete, the trigger removes the old link's tag if no remaining link
        // references it. Removing the last link of a tag therefore also removes the tag, while a
        // tag still linked elsewhere is kept.
        database.executor.execute("CREATE TRIGGER IF NOT EXISTS localtag_link_delete_cleanup "
                + "AFTER DELETE ON local_tag_link "
                + "BEGIN "
                + "DELETE FROM local_tag WHERE _id = old.tag_id "
                + "AND NOT EXISTS ( SELECT _id FROM local_tag_link WHERE local_tag_link.tag_id = local_tag._id); END;");
    }

    @Override
    final void clearTables() {
        TableUtils.dropTable(database.executor, "local_tag", true);
        TableUtils.dropTable(database.executor, "local_tag_link", true);
    }

    @Override
    public final QueryResult queryLocalTags(final Optional<LocalTag> localTagOptional,
                                            final Optional<TaggableType> taggableType,
                                            final Collection<Long> taggableIds) {
        final SqlBuilder localTagQuery = SqlBuilder.create(100);
        // The link table is joined only when filtering by item type or item ids; with neither,
        // each tag row is returned with no link data.
        final boolean fromLinkTable = taggableType.isPresent()
                                      || !taggableIds.isEmpty();
        // A first column is added in both branches so the four column types below line up: the
        // linked item's id when ids are given, otherwise the literal 0. For example, asking for
        // ids {5, 9} yields one row per link of item 5 or 9, each starting with 5 or 9.
        if (!taggableIds.isEmpty()) {
            localTagQuery.select("local_tag_link", true, "taggable_id");
        } else {
            localTagQuery.selectLiteral(0L, true);
        }
        localTagQuery.select("local_tag", true, "_id", "name", "category")
                .from("local_tag");
        if (fromLinkTable) {
            final SqlBuilder.Join join = new SqlBuilder.Join("local_tag_link", "tag_id",
                    "local_tag", "_id");
            // The type and id filters go into the join condition, and because the join is inner,
            // tags without a matching link are dropped.
            if (taggableType.isPresent()) {
                join.andStringEquals("local_tag_link", "taggable_type",
                        taggableType.get().dbValue);
            }
            if (!taggableIds.isEmpty()) {
                join.andIn("local_tag_link", "taggable_id", taggableIds);
            }
            localTagQuery.innerJoin(join);
        }
        // Only the given tag's category and name are matched; its id is not used.
        if (localTagOptional.isPresent()) {
            localTagQuery.whereEquals("local_tag", "category", localTagOptional.get().category());
            localTagQuery.whereEquals("local_tag", "name", localTagOptional.get().name());
        }
        return database.executor.query(localTagQuery.toString(),
                ColumnType.LONG, ColumnType.LONG, ColumnType.STRING, ColumnType.STRING);
    }

    @Override
    public final long insertLocalTag(final LocalTag tag) {
        final RowValues rowValues = new RowValues();
        rowValues.put("name", tag.name());
        rowValues.put("category", tag.category());
        // The value returned is whatever the executor's insert gives back for the new local_tag
        // row.
        return database.executor.insert("local_tag", rowValues);
    }

    @Override
    public final void insertLocalTagLinks(final Collection<Pair<Taggable, Long>> links) {
        // An empty collection issues no insert; otherwise all links go as rows of one TableData in
        // a single executor call. Each pair's first element is the tagged item, which supplies the
        // type string and id, and its second element is the tag's row id.
        if (!links.isEmpty()) {
            final List<RowValues> rows = new ArrayList<>(links.size());
            final List<TableData> tables = new ArrayList<>(1);
            for (final Pair<Taggable, Long> link : links) {
                final RowValues rowValues = new RowValues();
                rowValues.put("taggable_type", link.first.taggableType().dbValue);
                rowValues.put("taggable_id", link.first.taggableId());
                rowValues.put("tag_id", link.second);
                rows.add(rowValues);
            }
            tables.add(new TableData("local_tag_link", rows));
            database.executor.insert(tables);
        }
    }

    @Override
    public final void deleteLocalTagLinks(final TaggableType taggableType,
                                          final long taggableId,
                                          final Collection<Long> tagIds) {
        final SqlExecutor executor = database.executor;
        final StringBuilder typeClause = new StringBuilder(20);
        SqlBuilder.appendCondition(typeClause, "local_tag_link", "taggable_type",
                SqlBuilder.Operator.EQUAL, SqlBuilder.quote(taggableType.dbValue), false);
        // Only links of this item whose tag_id is in tagIds are removed, and each removal fires
        // the cleanup trigger, which may also delete the tag.
        executor.delete("local_tag_link", SqlBuilder.joinWithAnd(
                typeClause.toString(),
                SqlBuilder.equalLongClause("local_tag_link", "taggable_id", taggableId),
                SqlBuilder.inClause("local_tag_link", "tag_id", tagIds)

        ));
    }

}
