/*
 * Stores comments per furniture item and reads them back as Comment objects. Incoming server rows
 * are mapped through TableRowsMapper. The static helpers convert between ValueMap, Comment and a
 * single-row TableData, and emitComments streams one furniture's comments into a caller-supplied
 * FlowableEmitter.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.RowValues;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.objects.server.Comment;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CommentsTable extends BaseTable {
    public CommentsTable(
        final DatabaseCache database,
        final CacheContext.CacheHandle cacheCreator
    ) {
        super( database, cacheCreator );
    }

    /**
     * The furniture_id index backs the lookup in emitComments, the only query this class runs.
     */
    @Override public final void clear() {
        database.database.execute( "CREATE TABLE comments (_id INTEGER PRIMARY KEY,furniture_id INTEGER,author VARCHAR,rating INTEGER,text TEXT )" );

        database.database.execute( "CREATE INDEX comments_furniture_id_idx ON comments(furniture_id ASC)" );
    }

    @Override protected final void dropTable( final boolean ifExists ) {
        TableUtils.dropTable( database.database, "comments", ifExists );
    }


    @Override
    public final Flowable<List<TableData>> observeCategories( Flowable< ValueMap > rows ) {
        return rows.map( TableRowsMapper.getInstance() );
    }

    /**
     * Builds the row by first reading a Comment with readComment and then boxing its accessors
     * back into Longs. The stored values therefore come from the Comment rather than straight from
     * the map, in one TableData holding one comments row.
     */
    static List< TableData > toTableData( final ValueMap valueMap ) {
        List< TableData > tables = new ArrayList<>();
        List< RowValues > rows = new ArrayList<>();
        RowValues row = new RowValues();
        Comment comment = readComment( valueMap );
        row.put( "_id", Long.valueOf( comment.id() ) );
        row.put( "furniture_id", Long.valueOf( comment.furnitureId() ) );
        row.put( "author", comment.author() );
        row.put( "rating", Long.valueOf( comment.rating() ) );
        row.put( "text", comment.text() );
        rows.add( row );
        tables.add( new TableData( "comments", rows ) );
        return tables;
    }

    @Override public final String getTableName() {
        return "comments";
    }

    @Override public final List< Pair< String, String > > getTranslations() {
        return Lists.newArrayList();
    }

    /**
     * Values go to the Comment constructor in the table's column order: id, furniture_id, author,
     * rating, text.
     */
    static Comment readComment( final ValueMap rowValues ) {
        return new Comment(
            rowValues.getLongOrNull( "id" ),
            rowValues.getLongOrNull( "furniture_id" ),
            rowValues.getStringOrNull( "author" ),
            rowValues.getLongOrNull( "rating" ),
            rowValues.getStringOrNull( "text" )
        );
    }

    static ValueMap toValueMap( final Map map ) {
        return new ValueMap( map, true );
    }

    // Emits every comment of the given furniture, then completes.
    public static void emitComments( final CommentsTable table, final Long furnitureId, final FlowableEmitter emitter ) {
        // Selects every column of comments for the furniture, and the five types follow the
        // table's column order, read back by index 0 to 4. The query runs before the try block, so
        // an exception while querying reaches the caller instead of onError.
        SqlBuilder sql = SqlBuilder.create( 400 ).select( "comments", true, new String[0] )
            .from( new String[]{ "comments" } ).whereEqualsLong( "comments", "furniture_id", furnitureId );
        QueryResult cursor = table.database.database.query(
            sql.toString(),
            ColumnType.INT,
            ColumnType.INT,
            ColumnType.STRING,
            ColumnType.INT,
            ColumnType.STRING
        );
        try {
            // Cancellation is checked before each row, so a cancelled subscriber stops reading
            // early and gets no onComplete. The cursor is closed in finally in every case.
            while ( !emitter.isCancelled() && cursor.moveToNext() ) {
                emitter.onNext( new Comment(
                    cursor.getInt( 0 ),
                    cursor.getInt( 1 ),
                    cursor.getString( 2 ),
                    cursor.getInt( 3 ),
                    cursor.getString( 4 )
                ) );
            }
            if ( !emitter.isCancelled() ) emitter.onComplete();
        } catch ( Exception e ) {
            emitter.onError( e );
        } finally {
            cursor.close();
        }
    }
}
