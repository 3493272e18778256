/*
 * Stores furniture options in the ecolix_option table and serves the options query for a furniture
 * item. clear() creates the table and then runs the shared setup statements. observeCategories
 * passes each incoming entry through OptionListMapper, which produces a row keyed by the columns
 * created here. buildOptionsQuery joins options to their configuration matches, filters by
 * furniture and themes, and reads back three typed columns.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.database.schema.statements.SetupStatements;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.cache.CacheContext.CacheHandle;
import com.talrerel.osmose.core.storage.dao.tables.EcolixOptionDao;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;

import java.util.Collection;
import java.util.List;

public final class EcolixOptionTable extends BaseTable implements EcolixOptionDao {
  public EcolixOptionTable(DatabaseCache database, CacheHandle cacheHandle) {
    super(database, cacheHandle);
  }

  @Override
  public void clear() {
    // The column names here must match the keys OptionListMapper writes, because observeCategories
    // feeds that mapper's rows into this table; the setup statements run only after the table
    // exists.
    this.database.connection.execute(
        "CREATE TABLE ecolix_option (_id INTEGER PRIMARY KEY,name TEXT,full_name TEXT,description TEXT,catalog_id INTEGER,color_reference TEXT,current_article_id TEXT,current_id INTEGER,parent_id INTEGER,price REAL,promo_price REAL,ecopart_code TEXT,ecopart_rate_code TEXT,ecopart_amount REAL,node_type TEXT )");
    this.database.connection.execute(SetupStatements.ECOLIX_OPTION_SETUP);
  }

  @Override
  protected void dropTable(boolean cacheExists) {
    // Removing the table is handled by TableUtils, using the name from getTableName.
    TableUtils.dropTable(this.database.connection, this.getTableName(), cacheExists);
  }

  @Override
  public Flowable<List<TableData>> observeCategories(Flowable<ValueMap> incomingEntries) {
    // Every emitted entry becomes its own one-element list of TableData, and the mapper keeps no
    // state, so one shared instance handles the whole stream.
    return incomingEntries.map(OptionListMapper.getInstance());
  }

  @Override
  public String getTableName() {
    return "ecolix_option";
  }

  @Override
  public List<Pair<String, String>> getTranslations() {
    // This table has no column translations, so a new empty list is returned on each call.
    return Lists.<Pair<String, String>>newArrayList();
  }

  // Theme id, article id and price of the options configured for the furniture in the given themes.
  @Override
  public QueryResult buildOptionsQuery(long furnitureId, Collection<Long> themeIds) {
    // Because of the inner join, only options with a configuration match for this furniture and
    // one of the themes are returned. For example, furniture 7 with themes {1, 2} yields one row
    // for each such matching pair.
    SqlBuilder q =
        SqlBuilder.create(200)
            .select(
                "ecolix_configuration_matching",
                true,
                new String[] {"theme_id"})
            .select(
                "ecolix_option",
                true,
                new String[] {"current_article_id", "price"})
            .from(new String[] {"ecolix_option"})
            .innerJoin(
                new SqlBuilder.Join(
                        "ecolix_configuration_matching",
                        "ecolix_option_id",
                        "ecolix_option",
                        "_id")
                    .andLongEquals(
                        "ecolix_configuration_matching", "furniture_id", Long.valueOf(furnitureId))
                    .andIn("ecolix_configuration_matching", "theme_id", themeIds));
    // The column types must follow the select order: theme_id as LONG, current_article_id as
    // STRING, then price as BIG_DECIMAL. If the selects are reordered, these types must be
    // reordered to match.
    return this.database.connection.query(
        q.toString(),
        ColumnTypes.ColumnType.LONG,
        ColumnTypes.ColumnType.STRING,
        ColumnTypes.ColumnType.BIG_DECIMAL);
  }
}
