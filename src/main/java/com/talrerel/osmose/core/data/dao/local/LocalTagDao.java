/*
 * Declares the reads and writes of local tags. The query takes an optional tag, an optional
 * taggable type and a collection of taggable ids. Inserting one tag returns a long. Links pair a
 * Taggable with a Long and are inserted in bulk, or deleted by taggable type, taggable id and a
 * collection of tag ids.
 */
package com.talrerel.osmose.core.data.dao.local;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.interfaces.Taggable.TaggableType;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;

/**
 * The queries of LocalTagTable.
 */
public interface LocalTagDao {

    QueryResult queryLocalTags(Optional<LocalTag> localTag, Optional<TaggableType> taggableType,
                               Collection<Long> taggableIds);

    long insertLocalTag(LocalTag tag);

    void insertLocalTagLinks(Collection<Pair<Taggable, Long>> links);

    void deleteLocalTagLinks(TaggableType taggableType, long taggableId, Collection<Long> tagIds);
}
