/*
 * Declares the furniture search, whose many criteria are Guava Optionals a caller may leave
 * absent, and the furniture index query; both return QueryResult cursors.
 */
package com.talrerel.osmose.core.cache.store.tables;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache.FurnitureLoader.SearchField;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByType;
import java.util.List;

/**
 * The queries of FurnitureTable.
 */
public interface FurnitureStore {

    /**
     * fetchMode is a plain int and the sorting order is required; search pairs its values with
     * SearchField types.
     */
    QueryResult searchFurnitures( Optional<List<Long>> ids, Optional<List<String>> references, Optional<Iterable<Long>> categoryIds, Optional<Long> id, Optional<SearchValueByType<SearchField>> search, Optional<ParametricInformation> info, int fetchMode, SortingOrder sortingOrder);

    QueryResult getIndexQuery();
}
