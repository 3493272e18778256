package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.loading.BatchLoader;
import com.talrerel.osmose.core.data.loading.FillMode;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByType;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Category;
import com.talrerel.osmose.core.model.objects.server.FCollection;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Object used to cache furnitures. */
public final class FurnitureLoader
        extends AbstractCache {
    /**
     * Fields on which furnitures can be searched.
     * {@link FieldType#NUMBER} fields carry the bounds read from the database in {@link #minValue} and {@link #maxValue}.
     */
    public enum SearchField {
        /** Collection search field. */
        COLLECTION(FieldType.STRING),

        /** X dimension search fields. */
        DIMENSION_X_MIN(FieldType.NUMBER),
        DIMENSION_X_MAX(FieldType.NUMBER),

        /** Y dimension search fields. */
        DIMENSION_Y_MIN(FieldType.NUMBER),
        DIMENSION_Y_MAX(FieldType.NUMBER),

        /** Z dimension search fields. */
        DIMENSION_Z_MIN(FieldType.NUMBER),
        DIMENSION_Z_MAX(FieldType.NUMBER),

        /** Furniture name search field. */
        NAME(FieldType.STRING),

        /** Provider search field. */
        PROVIDER(FieldType.STRING),

        /** Furniture reference search field. */
        REFERENCE(FieldType.STRING);

        /** The type of this field. */
        private final FieldType fieldType;

        /** See {@link #minValue()}. */
        private BigDecimal minValue = BigDecimal.ZERO;

        /** See {@link #maxValue()}. */
        private BigDecimal maxValue = BigDecimal.ZERO;

        /**
         * Create a new search field and populate it with the provided field type.
         *
         * @param pFieldType The type of this.
         */
        SearchField(FieldType pFieldType) {
            fieldType = pFieldType;
        }

        /** @return The type of this field. */
        public FieldType fieldType() {
            return fieldType;
        }

        /** @return The lowest value of this field. */
        public BigDecimal minValue() {
            return minValue;
        }

        /** @return The highest value of this field. */
        public BigDecimal maxValue() {
            return maxValue;
        }
    }

    /** Public {@code enum} used to represent the type of the fields used in {@link SearchField}. */
    public enum FieldType {
        /** {@link #NUMBER} type. */
        NUMBER,

        /** {@link #STRING} type. */
        STRING
    }

    /** Modes of the in-memory displayability filter of {@link FurnitureLoader}. */
    public static final class FilterMode {
        /** Every loaded furniture is kept. */
        public static final int FILTER_DISPLAYABLE = 1;

        /** Only the {@link Furniture#isDisplayable()} furnitures are kept. */
        public static final int FILTER_ALL = 2;

        /** All the mode values. */
        private static final int[] VALUES = new int[]{FILTER_DISPLAYABLE, FILTER_ALL};

        /** <i>Enum</i>-emulating constructor. */
        protected FilterMode() {
        }
    }

    /** Fetching modes passed to the furniture query of {@link FurnitureLoader}. */
    public static final class FetchMode {
        /** Fetch all the furnitures, regardless of their {@link Furniture#isDisplayable()} status. */
        public static final int FETCH_ALL = 2;

        /** Fetch only the {@link Furniture#isDisplayable()} furnitures. */
        public static final int FETCH_DISPLAYABLE = 1;

        /** All the mode values. */
        private static final int[] VALUES = new int[]{FETCH_DISPLAYABLE, FETCH_ALL};

        /** <i>Enum</i>-emulating constructor. */
        protected FetchMode() {
        }
    }

    /** The furnitures' search fields. */
    private List<SearchField> searchFields;

    /** Used to temporarily store this configuration property between queries. */
    boolean isMultimeubleEnabled;

    /** Create a new furniture cache. */
    public FurnitureLoader(CacheContext pCacheContext) {
        // No search field is loaded here; the first call to getSearchFields runs that query.
        super(pCacheContext);
    }

    /**
     * Clear this cache.
     *
     * <p>Clear the {@link #searchFields} too.
     */
    @Override
    public void clear() {
        super.clear();
        // Only the field list is reset. The bounds stored on the SearchField constants keep their
        // last values until getSearchFields reads them again.
        searchFields = null;
    }

    /**
     * Get the search fields available in the database; the dimension fields
     * are only added when both of their bounds are known.
     *
     * @return The fields.
     */
    public List<SearchField> getSearchFields() {
        // The list is built lazily and kept until clear(). A null value means the database has not
        // been read since construction or since the last clear().
        if (searchFields == null) {
            // The list order is fixed: NAME, REFERENCE, then COLLECTION, PROVIDER and the X, Y and
            // Z pairs. Each of the later fields is added only when the row reports it.
            searchFields = Lists.newArrayList();
            // Add the basic fields.
            searchFields.add(SearchField.NAME);
            searchFields.add(SearchField.REFERENCE);
            // Add complementary fields if we find them.
            final QueryResult result = context.database.queries().furnitures().getIndexQuery();
            try {
                // Only the first row is read. When there is no row at all, the list keeps just
                // NAME and REFERENCE.
                if (result.next()) {
                    // There's a result as required.
                    if (result.getLong(0) > 0) {
                        // There is a collection.
                        searchFields.add(SearchField.COLLECTION);
                    }
                    // Columns 0 and 1 are tested only for being positive. Zero or a negative value
                    // leaves the field out.
                    if (result.getLong(1) > 0) {
                        // There is a provider.
                        searchFields.add(SearchField.PROVIDER);
                    }
                    // Get the bounds of the dimensions.
                    final Optional<BigDecimal> _minimumXDimension = result.getOptionalDecimal(2);
                    // Columns 2 to 7 hold the minimum and maximum for X, then Y, then Z. An absent
                    // value means that bound is unknown.
                    final Optional<BigDecimal> _maximumXDimension = result.getOptionalDecimal(3);
                    final Optional<BigDecimal> _minimumYDimension = result.getOptionalDecimal(4);
                    final Optional<BigDecimal> _maximumYDimension = result.getOptionalDecimal(5);
                    final Optional<BigDecimal> _minimumZDimension = result.getOptionalDecimal(6);
                    final Optional<BigDecimal> _maximumZDimension = result.getOptionalDecimal(7);
                    // An axis is offered only when both of its bounds are present. If either bound
                    // is missing, both the MIN and MAX fields of that axis are dropped, and their
                    // stored bounds keep whatever they held before.
                    final boolean _resultHasDimensionX =
                            _minimumXDimension.isPresent() && _maximumXDimension.isPresent();
                    if (_resultHasDimensionX) {
                        // The bounds are stored on the enum constants, which every loader in the
                        // process shares. Both constants of an axis get the same range: with a
                        // minimum of 30 and a maximum of 120, DIMENSION_X_MIN and DIMENSION_X_MAX
                        // both report 30 to 120.
                        SearchField.DIMENSION_X_MIN.minValue = SearchField.DIMENSION_X_MAX.minValue = _minimumXDimension.get();
                        SearchField.DIMENSION_X_MIN.maxValue = SearchField.DIMENSION_X_MAX.maxValue = _maximumXDimension.get();
                        searchFields.add(SearchField.DIMENSION_X_MIN);
                        searchFields.add(SearchField.DIMENSION_X_MAX);
                    }
                    final boolean _resultHasDimensionY =
                            _minimumYDimension.isPresent() && _maximumYDimension.isPresent();
                    if (_resultHasDimensionY) {
                        SearchField.DIMENSION_Y_MIN.minValue = SearchField.DIMENSION_Y_MAX.minValue = _minimumYDimension.get();
                        SearchField.DIMENSION_Y_MIN.maxValue = SearchField.DIMENSION_Y_MAX.maxValue = _maximumYDimension.get();
                        searchFields.add(SearchField.DIMENSION_Y_MIN);
                        searchFields.add(SearchField.DIMENSION_Y_MAX);
                    }
                    final boolean _resultHasDimensionZ =
                            _minimumZDimension.isPresent() && _maximumZDimension.isPresent();
                    if (_resultHasDimensionZ) {
                        SearchField.DIMENSION_Z_MIN.minValue = SearchField.DIMENSION_Z_MAX.minValue = _minimumZDimension.get();
                        SearchField.DIMENSION_Z_MIN.maxValue = SearchField.DIMENSION_Z_MAX.maxValue = _maximumZDimension.get();
                        searchFields.add(SearchField.DIMENSION_Z_MIN);
                        searchFields.add(SearchField.DIMENSION_Z_MAX);
                    }
                }
            } finally {
                // The cursor is closed on every path, including a failed read.
                result.close();
            }
        }
        return (searchFields);
    }

    /**
     * Emit the furnitures with the given references, without filling their details.
     *
     * @param pLoader              The loader reading the furnitures.
     * @param pFurnitureReferences The furniture references to query.
     * @param pEmitter             The emitter receiving the furnitures.
     */
    public static void emitByReferences(final FurnitureLoader pLoader,
                                        final List<String> pFurnitureReferences,
                                        final FlowableEmitter pEmitter) {
        // Query the Furnitures.
        final QueryResult _result =
                pLoader.openCursor(
                        Optional.<List<Long>>absent(),
                        Optional.of(pFurnitureReferences),
                        Optional.<Iterable<Long>>absent(),
                        Optional.<Long>absent(),
                        Optional.<SearchValueByType<SearchField>>absent(),
                        Optional.<ParametricInformation>absent(),
                        FetchMode.FETCH_ALL,
                        SortingOrder.NAME_ASC);
        try {
            final Furniture.FurnitureTempData _furnitureTempData =
                    new Furniture.FurnitureTempData();
            // No detailsFiller is set, so these furnitures are emitted without their details. The
            // empty category map leaves every parent absent. With FETCH_ALL and no in-memory
            // filter, non-displayable furnitures are emitted too.
            final BatchLoader<Furniture> _loader = BatchLoader.create(100);
            _loader.cursor = _result;
            _loader.rowMapper =
                    FurnitureRowFunction.of(pLoader, _furnitureTempData);
            _loader.emitter = pEmitter;
            _loader.run();
            // a() is called only while b() is false. It runs after the loader returns and before
            // the cursor is closed.
            if (!pEmitter.isCancelled()) {
                pEmitter.onComplete();
            }
        } catch (Exception pInternalError) {
            // Any failure from the loader or the row mapping is handed to the emitter instead of
            // being thrown. The cursor is still closed in finally.
            pEmitter.onError(pInternalError);
        } finally {
            _result.close();
        }
    }

    /**
     * Load the furnitures with the given identifiers, with all their details filled.
     *
     * @param pFurnitureIds the list of {@link Furniture} identifiers to load
     * @return the flowable-producing furniture
     */
    public Flowable<Furniture> findByIds(final List<Long> pFurnitureIds) {
        // The query runs inside the lambda given to Flowable.a, not when findByIds itself is called.
        return Flowable.create(
                        (emitter) -> {
                            final FurnitureLoader _self = this;
                            // Query the Furnitures.
                            final QueryResult _result =
                                    _self.openCursor(
                                            Optional.of(pFurnitureIds),
                                            Optional.<List<String>>absent(),
                                            Optional.<Iterable<Long>>absent(),
                                            Optional.<Long>absent(),
                                            Optional.<SearchValueByType<SearchField>>absent(),
                                            Optional.<ParametricInformation>absent(),
                                            FetchMode.FETCH_ALL,
                                            SortingOrder.NAME_ASC);
                            try {
                                final Furniture.FurnitureTempData _furnitureTempData =
                                        new Furniture.FurnitureTempData();
                                // Rows are mapped without parent categories, and fillDetails with
                                // FillMode.ALL is set as the details filler, unlike in
                                // emitByReferences.
                                final BatchLoader<Furniture> _loader = BatchLoader.create(100);
                                _loader.cursor = _result;
                                _loader.detailsFiller =
                                        (pFurnitures) ->
                                                fillDetails(pFurnitures, FillMode.ALL);
                                _loader.rowMapper =
                                        PlainFurnitureRowFunction.of(_self, _furnitureTempData);
                                _loader.emitter = emitter;
                                _loader.run();
                                if (!emitter.isCancelled()) {
                                    emitter.onComplete();
                                }
                            } catch (Exception pInternalError) {
                                emitter.onError(pInternalError);
                            } finally {
                                _result.close();
                            }
                        },
                        io.reactivex.BackpressureStrategy.BUFFER)
                .cast(Furniture.class)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /** @return A fully loaded {@link Furniture} object, or null if no Furniture is found for the given database identifier. */
    public Furniture findById(final long pFurnitureId) {
        // Query the Furnitures.
        final QueryResult _result =
                openCursor(
                        Optional.of(Lists.newArrayList(pFurnitureId)),
                        Optional.<List<String>>absent(),
                        Optional.<Iterable<Long>>absent(),
                        Optional.<Long>absent(),
                        Optional.<SearchValueByType<SearchField>>absent(),
                        Optional.<ParametricInformation>absent(),
                        FetchMode.FETCH_ALL,
                        SortingOrder.NAME_ASC);
        try {
            // Only the first row is read; any further rows are ignored.
            if (_result.next()) {
                // There's a result as required.
                final Furniture.FurnitureTempData _furnitureTempData =
                        new Furniture.FurnitureTempData();
                // The empty map leaves the parent absent. No fillDetails call is made here.
                return (readFurniture(_furnitureTempData, _result, Collections.emptyMap()));
            }
            // Null, not an exception, when no row matches the identifier.
            return (null);
        } finally {
            _result.close();
        }
    }

    /**
     * Query the furnitures of a collection.
     *
     * @param pCatalog Catalog from which the furnitures are coming to query.
     * @param pCollectionId    The collection identifier to query.
     * @param pSearchValueByType      The optional search field and its values which may be queried.
     * @param pParametricInformation  The optional parametric information that may be queried.
     * @param pFilterMode                  The mode for the displayable filter: {@link FilterMode#FILTER_DISPLAYABLE} or {@link FilterMode#FILTER_ALL}.
     * @param pFetchMode              The mode for the containment filter: {@link FetchMode#FETCH_DISPLAYABLE} or {@link FetchMode#FETCH_ALL}.
     * @return A new {@link f_2} emitting the furnitures.
     */
    public Flowable<Furniture> findByCatalog(final Catalog pCatalog,
                                        final long pCollectionId,
                                        final Optional<ParametricInformation> pParametricInformation,
                                        Optional<SearchValueByType<SearchField>> pSearchValueByType,
                                        final int pFilterMode,
                                        final int pFetchMode) {
        // queryFurnitures takes the fetch mode before the filter mode, the reverse of this
        // method's parameter order. The sorting comes from the catalog's furniture sorting.
        return queryFurnitures(Optional.absent(),
                               Optional.absent(),
                               Optional.absent(),
                               Optional.of(pCollectionId),
                               pSearchValueByType,
                               pParametricInformation,
                               pFetchMode,
                               pFilterMode,
                               pCatalog.sorting().furnitures);
    }

    /**
     * Create a new {@link f_2} of the furnitures included in the specified categories.
     *
     * @param pCategories      The categories in which to search.
     * @param pSearchValueByType       The optional search value which may be queried.
     * @param pParametricInformation   The optional parametric information that may be queried.
     * @param pFilterMode                   The mode for the displayable filter: {@link FilterMode#FILTER_DISPLAYABLE} or {@link FilterMode#FILTER_ALL}.
     * @param pFetchMode               The mode for the containment filter: {@link FetchMode#FETCH_DISPLAYABLE} or {@link FetchMode#FETCH_ALL}.
     * @return A new {@link f_2} emitting the furnitures present in the specified categories, empty when there are none.
     */
    public Flowable<Furniture> findByCategories(final Collection<Category> pCategories,
                                           final Optional<SearchValueByType<SearchField>> pSearchValueByType,
                                           final Optional<ParametricInformation> pParametricInformation,
                                           final int pFilterMode,
                                           final int pFetchMode) {
        final Flowable<Furniture> _flowable;
        // An empty collection returns Flowable.b() without opening any cursor.
        if (pCategories.isEmpty()) {
            _flowable = Flowable.empty();
        } else {
            // The sorting of the first category's catalog applies to all categories. Which
            // category comes first depends on the iteration order of the given collection.
            SortingOrder _sortingOrder = pCategories.iterator().next().catalog().sorting().furnitures;
            // The fetch mode goes before the filter mode, as in findByCatalog.
            _flowable = queryFurnitures(Optional.absent(),
                                        Optional.absent(),
                                        Optional.of(pCategories),
                                        Optional.absent(),
                                        pSearchValueByType,
                                        pParametricInformation,
                                        pFetchMode,
                                        pFilterMode,
                                        _sortingOrder);
        }
        return _flowable;
    }

    /**
     * @param pFurnitureIds The furniture IDs to query.
     * @param pFurnitureReferences The furniture references to query.
     * @param pCategories The categories in which we work.
     * @param pCollectionId The collection in which we are.
     * @param pSearchValueByType The search filter constraints.
     * @param pParametricInformation The parametric constraints.
     * @param pFetchMode The containment filtering mode. See {@link FetchMode}.
     * @param pFilterMode Filters furnitures according to {@link FilterMode}.
     * @param pSortingOrder Sorting method to be applied to the results.
     * @return A new {@link f_2} emitting the furnitures with their details filled.
     */
    private Flowable<Furniture> queryFurnitures(final Optional<List<Long>> pFurnitureIds,
                                           final Optional<List<String>> pFurnitureReferences,
                                           final Optional<Iterable<Category>> pCategories,
                                           final Optional<Long> pCollectionId,
                                           final Optional<SearchValueByType<SearchField>> pSearchValueByType,
                                           final Optional<ParametricInformation> pParametricInformation,
                                           final int pFetchMode,
                                           final int pFilterMode,
                                           final SortingOrder pSortingOrder) {
        // openCursor also runs inside the outer try, so a failure there reaches the emitter like
        // any other.
        return Flowable.create((pEmitter) -> {
            try {
                final FurnitureLoader _self = this;
                final Map<Long, Category> _categories = Maps.newHashMap();

                // Extract the category identifiers.
                if (pCategories.isPresent()) {
                    for (Category _category : pCategories.get()) {
                        // Categories are keyed by id, so a category repeated in the input keeps
                        // its last instance. The key set becomes the category filter of the query.
                        // A present but empty input still sends an empty id set rather than an
                        // absent one.
                        _categories.put(_category.id(), _category);
                    }
                }

                // Query the Furnitures.
                QueryResult _result = _self.openCursor(pFurnitureIds,
                                                       pFurnitureReferences,
                                                       pCategories.isPresent() ? Optional.of(_categories.keySet()) : Optional.<Iterable<Long>>absent(),
                                                       pCollectionId,
                                                       pSearchValueByType,
                                                       pParametricInformation,
                                                       pFetchMode,
                                                       pSortingOrder);
                try {
                    final Furniture.FurnitureTempData _furnitureTempData = new Furniture.FurnitureTempData();
                    final BatchLoader<Furniture> _loader = BatchLoader.create(100);
                    _loader.cursor = _result;
                    _loader.detailsFiller = (pFurnitures) -> _self.fillDetails(pFurnitures, FillMode.ALL);
                    // This same map resolves each row's parent. Outside the category path the map
                    // is empty and every parent is absent.
                    _loader.rowMapper = CategorizedFurnitureRowFunction.of(_self, _furnitureTempData, _categories);
                    _loader.emitter = pEmitter;
                    // In FILTER_DISPLAYABLE mode every furniture is kept. Any other value,
                    // FILTER_ALL included, keeps only displayable furnitures, on top of what the
                    // fetch mode already excluded in the query.
                    _loader.filter = DisplayableFilter.of(pFilterMode);
                    _loader.run();
                } finally {
                    // The cursor is closed before a() is called, so completion is never signalled
                    // while the cursor is open.
                    _result.close();
                }
                // Once we are done, we close the rxjava event stream.
                if (!pEmitter.isCancelled()) {
                    pEmitter.onComplete();
                }
            } catch (Exception pInternalError) {
                pEmitter.onError(pInternalError);
            }
        }, io.reactivex.BackpressureStrategy.BUFFER).cast(Furniture.class).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Query all the displayable furnitures, without filling their details.
     *
     * @return A new {@link f_2} emitting the queried furnitures. Filters for {@link FetchMode#FETCH_DISPLAYABLE}.
     */
    public Flowable<Furniture> findDisplayable() {
        return Flowable.<Furniture>create((pEmitter) -> {
            final FurnitureLoader _self = this;
            // FETCH_DISPLAYABLE filters in the query. The isDisplayable check below still applies
            // readFurniture's rule on structure and the multimeuble setting.
            final QueryResult _result = _self.openCursor(Optional.<List<Long>>absent(),
                                                         Optional.<List<String>>absent(),
                                                         Optional.<Iterable<Long>>absent(),
                                                         Optional.<Long>absent(),
                                                         Optional.<SearchValueByType<SearchField>>absent(),
                                                         Optional.<ParametricInformation>absent(),
                                                         FetchMode.FETCH_DISPLAYABLE,
                                                         SortingOrder.NAME_ASC);
            try {
                final Furniture.FurnitureTempData _furnitureTempData = new Furniture.FurnitureTempData();

                // Stop once the subscriber has cancelled.
                while (!pEmitter.isCancelled() && _result.next()) {
                    // No details are filled on these furnitures.
                    final Furniture _furniture =
                            _self.readFurniture(_furnitureTempData, _result, Maps.newHashMap());

                    // Only the displayable furnitures are emitted.
                    if (_furniture.isDisplayable()) {
                        pEmitter.onNext(_furniture);
                    }
                }
                if (!pEmitter.isCancelled()) {
                    pEmitter.onComplete();
                }
            } catch (Exception pInternalError) {
                pEmitter.onError(pInternalError);
            } finally {
                _result.close();
            }
        }, io.reactivex.BackpressureStrategy.BUFFER).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Read a {@link Furniture} from the current row of the given {@link QueryResult}.
     *
     * @param pFurnitureData Temporary furniture model object for loading itself.
     * @param pResult        Database query result.
     * @param pCategories    Categories by identifier, used to resolve the furniture's parent.
     */
    final Furniture readFurniture(final Furniture.FurnitureTempData pFurnitureData,
                                  final QueryResult pResult,
                                  final Map<Long, Category> pCategories) {
        // Columns are read by position, so this order must match the select list of the furniture
        // query. The same temp data is passed for every row of a cursor. A field added to it must
        // therefore be set here on every call, or it keeps the previous row's value.
        pFurnitureData.id = pResult.getLong(0);
        pFurnitureData.reference = pResult.getString(1);
        pFurnitureData.name = pResult.getString(2);
        pFurnitureData.shortDescription = pResult.getOptionalString(3);
        pFurnitureData.description = pResult.getOptionalString(4);
        pFurnitureData.url = pResult.getOptionalString(5);
        pFurnitureData.commentsNumber = pResult.getInt(6);
        pFurnitureData.popularity = pResult.getFloat(7);
        pFurnitureData.dressingId = pResult.getOptionalLong(9);
        pFurnitureData.assemblyId = pResult.getOptionalLong(10);
        pFurnitureData.collectionId = pResult.getOptionalLong(11);
        pFurnitureData.price = pResult.getDecimal(12);
        pFurnitureData.ecotax = pResult.getDecimal(13);
        pFurnitureData.symbols = pResult.getOptionalString(14);
        pFurnitureData.x = pResult.getDecimal(15);
        pFurnitureData.y = pResult.getDecimal(16);
        pFurnitureData.z = pResult.getDecimal(17);
        pFurnitureData.xOverall = pResult.getDecimal(18);
        pFurnitureData.yOverall = pResult.getDecimal(19);
        pFurnitureData.zOverall = pResult.getDecimal(20);
        pFurnitureData.leftExcess = pResult.getDecimal(21);
        pFurnitureData.frontExcess = pResult.getDecimal(22);
        pFurnitureData.upExcess = pResult.getDecimal(23);
        pFurnitureData.diameter = pResult.getDecimal(24);
        pFurnitureData.volume = pResult.getDecimal(25);
        pFurnitureData.weight = pResult.getDecimal(26);
        pFurnitureData.maxLoad = pResult.getDecimal(27);
        pFurnitureData.size = pResult.getOptionalString(28);
        pFurnitureData.materials = pResult.getOptionalString(29);
        pFurnitureData.color = pResult.getOptionalString(30);
        pFurnitureData.providerName = pResult.getOptionalString(31);
        pFurnitureData.family = pResult.getOptionalString(32);
        pFurnitureData.subfamily = pResult.getOptionalString(33);
        {
            // The raw integer is read so that a null cell stays null instead of becoming a number.
            final Integer _parcelCount = pResult.integers.get(34);

            // Null and 0 both mean no parcel count: 0 gives absent, while 3 gives Optional.of(3).
            if (_parcelCount == null || _parcelCount == 0) {
                pFurnitureData.parcelCount = Optional.absent();
            } else {
                pFurnitureData.parcelCount = Optional.of(_parcelCount);
            }
        }
        pFurnitureData.parametricTempData.depthDefault = pResult.getOptionalDecimal(35);
        pFurnitureData.parametricTempData.depthMax = pResult.getOptionalDecimal(36);
        pFurnitureData.parametricTempData.depthMin = pResult.getOptionalDecimal(37);
        pFurnitureData.parametricTempData.heightDefault = pResult.getOptionalDecimal(38);
        pFurnitureData.parametricTempData.heightMax = pResult.getOptionalDecimal(39);
        pFurnitureData.parametricTempData.heightMin = pResult.getOptionalDecimal(40);
        pFurnitureData.parametricTempData.widtDefault = pResult.getOptionalDecimal(41);
        pFurnitureData.parametricTempData.widthMax = pResult.getOptionalDecimal(42);
        pFurnitureData.parametricTempData.widthMin = pResult.getOptionalDecimal(43);
        pFurnitureData.parametricTempData.doorMaximumSize = pResult.getOptionalDecimal(44);
        pFurnitureData.parametricTempData.doorMinimumSize = pResult.getOptionalDecimal(45);
        pFurnitureData.volumeCheckerTempData.workspaceX = BigDecimal.valueOf(pResult.getDouble(46));
        pFurnitureData.volumeCheckerTempData.workspaceY = BigDecimal.valueOf(pResult.getDouble(47));
        pFurnitureData.volumeCheckerTempData.workspaceZ = BigDecimal.valueOf(pResult.getDouble(48));
        pFurnitureData.volumeCheckerTempData.workspaceOffsetX = BigDecimal.valueOf(pResult.getDouble(49));
        pFurnitureData.volumeCheckerTempData.workspaceOffsetY = BigDecimal.valueOf(pResult.getDouble(50));
        pFurnitureData.volumeCheckerTempData.workspaceOffsetZ = BigDecimal.valueOf(pResult.getDouble(51));
        pFurnitureData.position = pResult.getLong(52);
        pFurnitureData.structureId = pResult.getLong(53);
        pFurnitureData.isRoom = pResult.getBoolean(54);
        pFurnitureData.displayPrice = pResult.getBoolean(55);
        // The catalog is resolved by id through the context, not built from the row.
        pFurnitureData.catalog = context.catalogs().getCatalogById(pResult.getLong(56));
        // The parent is absent when the id in column 57 is not a key of the given categories,
        // which is always the case for an empty map.
        pFurnitureData.parent = Optional.fromNullable(pCategories.get(pResult.getLong(57)));
        // This uses isMultimeubleEnabled as set by the last openCursor call. Example: with
        // structureId 12 and isRoom true, the furniture is displayable only when multimeuble is
        // enabled. With structureId 0 it is never displayable.
        pFurnitureData.isDisplayable = pFurnitureData.structureId > 0 && (!pFurnitureData.isRoom || isMultimeubleEnabled);

        return new Furniture(pFurnitureData);
    }

    /** Fill the given furnitures with the details requested by the fill mode. */
    public void fillDetails(Collection<Furniture> pFurnitures,
                            FillMode pFillMode) {
        // fillOther gates the variants, the furniture details, the collections and the linked
        // data. fillOptions gates only the options, and the two flags are independent.
        if (pFillMode.fillOther) {
            final FurnitureVariantLinks _furnitureVariantLinks =
                    (FurnitureVariantLinks) context.cache(CacheContext.CacheHandle.FURNITURE_VARIANT_LINKS);
            final Map<Long, List<Furniture>> _furnitureIdForReferencedFurnitures = Maps.newHashMap();
            final Map<Long, Furniture> _furniturePool = Maps.newHashMap();
            // The same id may appear several times. Every instance is listed under its id so that
            // all of them receive the variants. The pool keeps only the last instance per id and
            // is used only for its catalog.
            for (final Furniture _furniture : pFurnitures) {
                List<Furniture> _referencedFurnitures =
                        _furnitureIdForReferencedFurnitures.get(_furniture.id());
                if (_referencedFurnitures == null) {
                    _referencedFurnitures = Lists.newArrayList(_furniture);
                    _furnitureIdForReferencedFurnitures.put(_furniture.id(), _referencedFurnitures);
                } else {
                    _referencedFurnitures.add(_furniture);
                }
                _furniturePool.put(_furniture.id(), _furniture);
            }
            // A single query covers all distinct ids, reached through the context of the variant
            // links cache.
            QueryResult _variantsIds =
                    _furnitureVariantLinks.context.database.queries().furnitureVariantLinks()
                            .queryLinksByFurnitureIds(_furnitureIdForReferencedFurnitures.keySet());
            try {
                while (_variantsIds.next()) {
                    final long _furnitureId = _variantsIds.getLongValue(0);
                    final boolean _isDefault = _variantsIds.getBoolean(1);
                    // A variant takes the catalog of the furniture it belongs to.
                    final Catalog _variantCatalog = _furniturePool.get(_furnitureId).catalog();
                    final FurnitureVariant _furnitureVariant =
                            new FurnitureVariant(_variantsIds.getLong(2),
                                                 _variantCatalog,
                                                 _variantsIds.getString(3),
                                                 _variantsIds.getString(4),
                                                 _variantsIds.getLong(5),
                                                 _isDefault);
                    final Pair<Long, FurnitureVariant> _furnitureFurnitureVariantPair =
                            new Pair<>(_furnitureId, _furnitureVariant);
                    final List<Furniture> _tempFurniture =
                            _furnitureIdForReferencedFurnitures.get(_furnitureFurnitureVariantPair.first);
                    if (_tempFurniture == null) continue;
                    // One FurnitureVariant object is shared by all instances with that id.
                    for (final Furniture _furniture : _tempFurniture) {
                        _furniture.addVariant(_furnitureFurnitureVariantPair.second);
                    }
                }
            } finally {
                _variantsIds.close();
            }

            // This runs after the variants are attached and before the collections are resolved.
            CacheContext.furnitureDetails().fill(pFurnitures);

            final CollectionCache _collectionCache =
                    (CollectionCache) context.cache(CacheContext.CacheHandle.COLLECTIONS);
            // Furnitures are grouped by collection id, so each collection row is built once and
            // set on every furniture that references it.
            final Map<Long, List<Furniture>> _furnitureIdForCollectionId =
                    Maps.newHashMapWithExpectedSize(pFurnitures.size());
            for (final Furniture _furniture : pFurnitures) {
                // Furnitures without a collection are left untouched here.
                if (_furniture.hasCollection()) {
                    final long _collectionId = _furniture.collection().get().id();
                    List<Furniture> _furnitureForCollectionId =
                            _furnitureIdForCollectionId.get(_collectionId);
                    if (_furnitureForCollectionId == null) {
                        _furnitureForCollectionId = Lists.newArrayList();
                        _furnitureIdForCollectionId.put(_collectionId, _furnitureForCollectionId);
                    }
                    _furnitureForCollectionId.add(_furniture);
                }
            }
            // Now query the collections.
            final QueryResult _collectionsResult =
                    _collectionCache.context.database.queries().collections()
                            .getCollectionsByIds(_furnitureIdForCollectionId.keySet());
            try {
                final FCollection.CollectionTempData _collectionModel =
                        new FCollection.CollectionTempData();
                // The temp data is reused for every collection row, so each field is reassigned on
                // every iteration.
                while (_collectionsResult.next()) {
                    _collectionModel.id = _collectionsResult.getLongValue(0);
                    _collectionModel.name = _collectionsResult.getString(1);
                    // Only id, name and technical information come from the row. The rest are
                    // fixed: an empty reference, absent optional fields, and active with web
                    // sending enabled.
                    _collectionModel.reference = "";
                    _collectionModel.observation = Optional.absent();
                    _collectionModel.technicalInformation = _collectionsResult.getOptionalString(2);
                    _collectionModel.technicalDescription = Optional.absent();
                    _collectionModel.style = Optional.absent();
                    _collectionModel.providerId = Optional.absent();
                    _collectionModel.providerName = Optional.absent();
                    _collectionModel.designerName = Optional.absent();
                    _collectionModel.congres = Optional.absent();
                    _collectionModel.isActive = true;
                    _collectionModel.isWebSendingEnabled = true;
                    final FCollection _collection = new FCollection(_collectionModel);
                    for (final Furniture _furniture : _furnitureIdForCollectionId.get(_collection.id())) {
                        _furniture.setCollection(Optional.of(_collection));
                    }
                    // Removing the matched id leaves in the map only the ids the query did not
                    // return.
                    _furnitureIdForCollectionId.remove(_collection.id());
                }
                // Whatever is left doesn't have a collection.
                for (final List<Furniture> _furniture : _furnitureIdForCollectionId.values()) {
                    for (final Furniture _currentFurniture : _furniture) {
                        _currentFurniture.setCollection(Optional.<FCollection>absent());
                    }
                }
            } finally {
                _collectionsResult.close();
            }
            // Now the variants and collections are filled.
            context.linkedData().fill(LinkedDataCache.ObjectType.FURNITURE, pFurnitures);
        }

        // Options fetch part.
        if (pFillMode.fillOptions) {
            // The options are filled after the other details when fillOther is set, or on their
            // own otherwise.
            context.options().fill(pFurnitures);
        }
    }

    /**
     * Open a {@link QueryResult} on the database to fetch the furnitures.
     *
     * @param pFurnitureIds          The furniture IDs to query.
     * @param pFurnitureReferences   The furniture references to query.
     * @param pCategories            The categories in which we work.
     * @param pCollectionId          The collection in which we are.
     * @param pSearchValueByType     The search filter constraints.
     * @param pParametricInformation The parametric constraints.
     * @param pFetchMode             The containment filtering mode. See {@link FetchMode}.
     * @param pSortingOrder       Sorting method to be applied to the results.
     */
    public QueryResult openCursor(final Optional<List<Long>> pFurnitureIds,
                                  final Optional<List<String>> pFurnitureReferences,
                                  final Optional<Iterable<Long>> pCategories,
                                  final Optional<Long> pCollectionId,
                                  final Optional<SearchValueByType<SearchField>> pSearchValueByType,
                                  final Optional<ParametricInformation> pParametricInformation,
                                  final int pFetchMode,
                                  final SortingOrder pSortingOrder) {
        // Read at each query, used by readFurniture to compute the displayability of rooms.
        isMultimeubleEnabled = context.settings().current().enableMultimeuble;
        // This only opens the cursor; the caller owns it and must close it.
        return context.database.queries().furnitures().searchFurnitures(pFurnitureIds,
                pFurnitureReferences,
                pCategories,
                pCollectionId,
                pSearchValueByType,
                pParametricInformation,
                pFetchMode,
                pSortingOrder);
    }
}
