/*
 * Stores categories and their furniture links in two database tables and reads them back as
 * Category objects. Server rows flow through observeCategories into CategoriesRowMapper. Every
 * read goes through buildCursor, which assembles one filtered, ordered SELECT, and then
 * readCategory, which turns a row into a Category and registers it with CacheContext. The public
 * Flowable methods wrap this in queryCategories, or, for loadTree, repeat it level by level. Reads
 * rely on CacheContext.catalogs() both for ordering and for resolving each row's catalog.
 */
package com.talrerel.osmose.core.database.tables;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.PhotoStyle;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.query.ColumnTypes;
import com.talrerel.osmose.core.query.ColumnTypes.ColumnType;
import com.talrerel.osmose.core.query.SqlBuilder;
import com.talrerel.osmose.core.query.TableData;
import com.talrerel.osmose.core.query.TableUtils;
import com.talrerel.osmose.core.query.ValueMap;
import com.talrerel.osmose.core.cache.sync.DatabaseCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public final class CategoriesTable extends BaseTable {
    public CategoriesTable(
        DatabaseCache cache,
        CacheContext.CacheHandle cacheCreator
    ) {
        super( cache, cacheCreator );
    }

    /**
     * Creates the 13-column categories table, whose column order must match the types in
     * buildCursor and the indices in readCategory, plus the category_links join table. The indexes
     * cover the columns buildCursor filters and joins on.
     */
    @Override public final void clear() {
        database.database.execute("CREATE TABLE categories (" +
                           "_id INTEGER PRIMARY KEY," +
                           "parent_id INTEGER," +
                           "name VARCHAR," +
                           "has_furnitures BOOLEAN," +
                           "has_captures BOOLEAN," +
                           "main_category BOOLEAN," +
                           "catalog_id INTEGER," +
                           "position INTEGER," +
                           "short_name VARCHAR," +
                           "subtitle VARCHAR," +
                           "photo_style VARCHAR," +
                           "is_parametric_entry_point BOOLEAN," +
                           "children_order TEXT " +
                           ")" );

        database.database.execute( "CREATE INDEX categories_parent_id_idx ON categories(parent_id ASC)" );
        database.database.execute( "CREATE INDEX categories_catalog_id_idx ON categories(catalog_id ASC)" );
        database.database.execute( "CREATE INDEX categories_main_category_idx ON categories(main_category ASC)" );

        database.database.execute( "CREATE TABLE category_links (_id INTEGER PRIMARY KEY,category_id INTEGER,furniture_id INTEGER )" );

        database.database.execute( "CREATE INDEX category_links_category_id_idx ON category_links(category_id ASC)" );
        database.database.execute( "CREATE INDEX category_links_furniture_id_idx ON category_links(furniture_id ASC)" );
    }

    /**
     * Drops both tables that clear() creates, so category_links is rebuilt along with categories.
     */
    @Override protected final void dropTable( boolean ifExists ) {
        TableUtils.dropTable( database.database, "categories", ifExists );
        TableUtils.dropTable( database.database, "category_links", ifExists );
    }

    /**
     * Each incoming server row becomes one single-row TableData for categories only; nothing here
     * writes category_links.
     */
    @Override
    public final Flowable<List<TableData>> observeCategories( Flowable< ValueMap > rows ) {
        return rows.map( CategoriesRowMapper.getInstance() );
    }

    @Override public final String getTableName() {
        return "categories";
    }

    @Override public final List< Pair< String, String > > getTranslations() {
        return Lists.newArrayList();
    }

    /**
     * Main categories of every catalog with no parent filter, ordered by the catalog that
     * CacheContext.catalogs().getCatalog(false) returns. The query reruns on the io scheduler for
     * each subscription.
     */
    public final Flowable< Category > getAllCategories() {
        return queryCategories( Optional.absent(), Optional.absent(), Optional.absent(), true ).subscribeOn( Schedulers.io() );
    }

    /**
     * Top-level categories of one catalog, since -1 selects rows whose parent_id is -1. cache()
     * runs the query once and replays the same Category objects to later subscribers.
     */
    public final Flowable< Category > getCategoriesOfCatalog( final Catalog catalog ) {
        return queryCategories( Optional.of( catalog ), Optional.absent(), Optional.of( -1L ), false ).subscribeOn( Schedulers.io() ).cache();
    }

    /**
     * Direct children of parent in any catalog, as no catalog filter is set. Each result gets
     * parent as its parent reference, and results are cached as in getCategoriesOfCatalog.
     */
    public final Flowable< Category > getChildren( final Category parent ) {
        return queryCategories(
            Optional.absent(),
            Optional.of( parent ),
            Optional.of( parent.id() ),
            false
        ).subscribeOn( Schedulers.io() ).cache();
    }

    /**
     * Runs one blocking query per upstream category for its direct children in the same catalog,
     * and attaches them before passing the category on.
     */
    public final Flowable< Category > addChildren( final Flowable< Category > source ) {
        CategoriesTable self = this;
        return source.map( ( Category input ) -> {
            input.addCategoryChildren( self.listCategories(
                Optional.of( input.catalog() ),
                Optional.of( input ),
                Optional.of( input.id() ),
                false
            ) );
            return input;
        } ).subscribeOn( Schedulers.io() );
    }

    /**
     * Primary-key lookup that returns the first row or null. The result carries no parent
     * reference, and the cursor is closed even if reading throws.
     */
    public final Category getCategory( final long categoryId ) {
        QueryResult cursor = buildCursor(
            Optional.of( categoryId ),
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            false
        );

        Category category = null;
        try {
            if ( cursor.moveToNext() ) {
                category = readCategory( cursor, new Category.CategoryTempData(), Optional.absent() );
            }
        } finally {
            cursor.close();
        }
        return category;
    }


    /**
     * Matches through category_links and returns only the first linked category, by the default
     * catalog's order, or null when the furniture has no link.
     */
    public final Category getCategoryByFurniture( final long furnitureId ) {
        QueryResult cursor = buildCursor(
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.of( furnitureId ),
            false
        );
        Category category = null;
        try {
            if ( cursor.moveToNext() ) {
                category = readCategory( cursor, new Category.CategoryTempData(), Optional.absent() );
            }
        } finally {
            cursor.close();
        }
        return category;


    }


    // Walks the category tree and emits every category that holds items.
    public final Flowable< Category > loadTree(
        final Optional< Category > parent,
        final Catalog catalog
    ) {
        CategoriesTable self = this;

        // Depth-first walk: remaining is a stack whose last id is popped and queried for its
        // children in catalog. A child with items is emitted and not descended into; one without
        // items is pushed. Starting from [-1] with roots A (items) and B (none), A is emitted, B's
        // id is pushed, and the next pass queries B's children.
        return Flowable.create( ( final FlowableEmitter< Category > emitter ) -> {
            try {
                // A starting parent that already has items is the only emission, and no query
                // runs.
                if ( parent.isPresent() && parent.get().hasChildItems() ) {
                    emitter.onNext( parent.get() );
                } else {
                    final List< Long > remaining = new ArrayList<>( 20 );
                    if ( parent.isPresent() ) remaining.add( ( parent.get() ).id() );
                    else {
                        remaining.add( -1L );
                    }

                    Category.CategoryTempData data = new Category.CategoryTempData();

                    while ( !emitter.isCancelled() && !remaining.isEmpty() ) {
                        Long parentValue = remaining.remove( remaining.size() - 1 );

                        QueryResult cursor = self.buildCursor(
                            Optional.absent(),
                            Optional.of( catalog ),
                            Optional.of( null == parentValue ? -1L : parentValue ),
                            Optional.absent(),
                            false
                        );
                        try {
                            while ( !emitter.isCancelled() && cursor.moveToNext() ) {
                                // Every category found in the walk gets the starting parent as its
                                // parent reference, whatever its depth.
                                Category c = readCategory( cursor, data, parent );

                                if ( c.hasChildItems() ) {
                                    emitter.onNext( c );
                                } else {
                                    remaining.add( c.id() );
                                }
                            }
                        } finally { cursor.close(); }
                    }
                }

                // Cancellation is checked before each query and each row, so a cancelled walk ends
                // without onComplete. Any exception, including one from a query, goes to onError.
                if ( !emitter.isCancelled() ) emitter.onComplete();
            } catch ( Exception e ) { emitter.onError( e ); }
        }, BackpressureStrategy.BUFFER ).subscribeOn( Schedulers.io() );
    }


    /**
     * Reads the whole list before the first emission, so the cursor is already closed while
     * subscribers run. BUFFER keeps items not yet requested, and cancellation stops emission and
     * suppresses onComplete.
     */
    private Flowable< Category > queryCategories(
        final Optional< Catalog > catalog,
        final Optional< Category > parent,
        final Optional< Long > parentId,
        final boolean mainCategoryOnly
    ) {
        CategoriesTable self = this;
        return Flowable.create( ( final FlowableEmitter< Category > emitter ) -> {
            try {
                final List< Category > categories =
                    self.listCategories( catalog, parent, parentId, mainCategoryOnly );
                for ( final Category category : categories ) {
                    if ( emitter.isCancelled() ) break;
                    emitter.onNext( category );
                }
                if ( !emitter.isCancelled() ) emitter.onComplete();
            } catch ( Exception e ) {
                emitter.onError( e );
            }
        }, BackpressureStrategy.BUFFER );

    }


    /**
     * Reads every matching row into a new list, which is empty when nothing matches. The cursor is
     * closed even if a row fails to read.
     */
    private List< Category > listCategories(
        final Optional< Catalog > catalog,
        final Optional< Category > parent,
        final Optional< Long > parentId,
        final boolean mainCategoryOnly
    ) {
        final List< Category > categories = Lists.newArrayList();
        QueryResult cursor = buildCursor(
            Optional.absent(),
            catalog,
            parentId,
            Optional.absent(),
            mainCategoryOnly
        );
        try {
            Category.CategoryTempData tempData = new Category.CategoryTempData();

            while ( cursor.moveToNext() ) categories.add(
                readCategory( cursor, tempData, parent )
            );
        } finally { cursor.close(); }

        return categories;
    }

    /**
     * Each present Optional adds one condition and absent ones add none, so all-absent arguments
     * with mainCategoryOnly false select every category. Order comes from the given catalog's
     * category sorting, or from the catalog that CacheContext.catalogs().getCatalog(false)
     * returns.
     */
    @SuppressWarnings( "SameParameterValue" )
    private QueryResult buildCursor(
        final Optional< Long > categoryId,
        final Optional< Catalog > catalog,
        final Optional< Long > parentId,
        final Optional< Long > forFurniture,
        final boolean mainCategoryOnly
    ) {
        final SortingOrder categoryOrder =
            catalog.isPresent() ?
                catalog.get().sorting().categories :
                CacheContext.catalogs().getCatalog( false ).sorting().categories;
        final SqlBuilder sql =
            SqlBuilder.create( 600 ).select( "categories", true, new String[0] ).from( new String[]{ "categories" } );


        // The furniture filter sits in the join condition, so only categories linked to that
        // furniture through category_links come back.
        if ( forFurniture.isPresent() ) {
            sql.innerJoin(
                new SqlBuilder.Join(
                    "category_links",
                    "category_id",
                    "categories",
                    "_id"
                ).andLongEquals( "category_links", "furniture_id", forFurniture.get() )
            );
        }
        if ( catalog.isPresent() ) sql.whereEqualsLong( "categories", "catalog_id", catalog.get().getId() );
        if ( parentId.isPresent() ) {
            // Any negative id is the root marker: -5 and -1 both match parent_id = -1.
            if ( parentId.get() < 0 ) {
                sql.whereLong( "categories", "parent_id", SqlBuilder.Operator.EQUAL, -1L );
            } else {
                sql.whereEqualsLong( "categories", "parent_id", parentId.get() );
            }
        }
        if ( mainCategoryOnly ) sql.whereEqualsBoolean( "categories", "main_category", true );
        if ( categoryId.isPresent() ) sql.whereEqualsLong( "categories", "_id", categoryId.get() );

        // POSITION sorts by position ascending, NAME_DSC by name descending, and every other value
        // by name ascending.
        switch ( categoryOrder ) {
            case POSITION:
                sql.orderBy( "categories", "position", SqlBuilder.SortOrder.ASC );
                break;
            case NAME_DSC:
                sql.orderBy( "categories", "name", SqlBuilder.SortOrder.DESC );
                break;
            default:
                sql.orderBy( "categories", "name", SqlBuilder.SortOrder.ASC );
        }

        // The 13 types follow the column order of the table created in clear(), which readCategory
        // reads by index.
        return database.database.query(
            sql.toString(),
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.BOOLEAN,
            ColumnType.BOOLEAN,
            ColumnType.BOOLEAN,
            ColumnType.LONG,
            ColumnType.LONG,
            ColumnType.STRING,
            ColumnType.STRING,
            ColumnType.STRING,
            ColumnType.BOOLEAN,
            ColumnType.STRING
        );
    }


    /**
     * Reads columns by index into tempData, builds a Category from it and registers that Category
     * with CacheContext. A null or empty photo_style becomes PARENT_POLICY, and catalog_id is
     * resolved through CacheContext. Callers reuse one holder across rows, so each field set here
     * is overwritten for every row.
     */
    private static Category readCategory(
        final QueryResult cursor,
        final Category.CategoryTempData tempData,
        final Optional< Category > parent
    ) {
        tempData.id = cursor.getLong( 0 );
        tempData.parentId = cursor.getLong( 1 );
        tempData.name = cursor.getString( 2 );
        tempData.hasFurnitures = cursor.getBoolean( 3 );
        tempData.hasCaptures = cursor.getBoolean( 4 );
        tempData.isMainCategory = cursor.getBoolean( 5 );
        tempData.catalog = CacheContext.catalogs().getCatalogById( cursor.getLong( 6 ) );
        tempData.position = cursor.getLong( 7 );
        tempData.shortName = cursor.getString( 8 );
        tempData.subtitle = cursor.getString( 9 );
        String buffer = cursor.getString( 10 );
        tempData.photoStyle = buffer == null || buffer.isEmpty() ?
            PhotoStyle.PARENT_POLICY :
            PhotoStyle.fromValue( buffer );
        tempData.isParametricEntryPoint = cursor.getBoolean( 11 );
        tempData.childrenSorting = SortingOrder.fromValue( cursor.getString( 12 ) );
        tempData.parent = parent;

        Category category = new Category( tempData );
        CacheContext.getInstance().register( category );
        return category;
    }
}
