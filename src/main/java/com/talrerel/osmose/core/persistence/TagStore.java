/*
 * Reads and writes local tags linked to taggable items through the tag DAO. emitTagsOfType sends
 * all tags of one taggable type as a single list. fetchTags either returns the tags of a list of
 * taggables or adds them to each taggable. storeTags compares a taggable's current tags with the
 * stored ones, deletes links that are gone, and inserts links for new tags, inserting unknown tags
 * first. Rows are read by readTagEntry, which expects the taggable id in column 0 and the tag in
 * columns 1 to 3.
 */
package com.talrerel.osmose.core.persistence;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.data.dao.local.LocalTagDao;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.SingleEmitter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Loads and saves the tags of taggable items. */
public final class TagStore extends AbstractCache {

  public TagStore(final CacheContext context) {
    super(context);
  }

  public final LocalTagDao getDao() {
    return context.database.dataSource().tagDao();
  }

  /** Emits all the tags of the given taggable type. */
  public static void emitTagsOfType(
      final TagStore store, final Taggable.TaggableType taggableType, final SingleEmitter emitter) {
    final QueryResult tagRows =
        store.getDao().queryLocalTags(Optional.absent(), Optional.of(taggableType), Collections.emptyList());
    final List<LocalTag> tags = Lists.newArrayList();
    try {
      // Disposal is checked before each row. A disposed emitter gets neither the list nor an error
      // for rows never read.
      while (!emitter.isDisposed() && tagRows.next()) {
        tags.add(readTagEntry(tagRows).second);
      }
      if (!emitter.isDisposed()) {
        emitter.onSuccess(tags);
      }
    } catch (Exception e) {
      emitter.onError(e);
      return;
    } finally {
      tagRows.close();
    }
  }

  public final void saveTags(final Taggable<LocalTag> taggable) {
    // The replacement runs through the data source's execute, with this store supplying the DAO.
    context.database.dataSource().execute(() -> storeTags(this, taggable));
  }

  /** Replaces the stored tag links of the taggable with its current tags. */
  static void storeTags(final TagStore store, final Taggable<LocalTag> taggable) {
    final List<LocalTag> storedTags =
        CacheContext.tagStore().fetchTags(Lists.newArrayList(taggable), TagFetchMode.GET);
    final Collection<Long> removedTagIds = Lists.newArrayList();
    for (final LocalTag tag : storedTags) {
      // Membership relies on LocalTag equality in both directions of the comparison.
      if (!taggable.tags().contains(tag)) {
        removedTagIds.add(tag.id());
      }
    }
    store.getDao().deleteLocalTagLinks(taggable.taggableType(), taggable.taggableId(), removedTagIds);
    final Collection links = Lists.newArrayList();
    for (final LocalTag tag : taggable.tags()) {
      if (!storedTags.contains(tag)) {
        // Resolve the id of a tag that has none yet, inserting the tag if it is unknown
        if (tag.id() <= -1L) {
          final QueryResult tagRows =
              store.getDao().queryLocalTags(Optional.of(tag), Optional.absent(), Collections.emptyList());
          try {
            if (tagRows.next()) {
              tag.setId(tagRows.getLong(1));
            }
          } finally {
            tagRows.close();
          }
          if (tag.id() < 0L) {
            tag.setId(store.getDao().insertLocalTag(tag));
          }
        }
        links.add(new Pair<>(taggable, tag.id()));
      }
    }
    store.getDao().insertLocalTagLinks(links);
  }

  public final List<LocalTag> fetchTags(
      final List<? extends Taggable<LocalTag>> taggables, final TagFetchMode tagFetchMode) {
    // In FILL mode the result is null, and tags go to their taggables instead.
    final boolean shouldFill = tagFetchMode.equals(TagFetchMode.FILL);
    final List<LocalTag> result =
        taggables.isEmpty() ? (shouldFill ? null : Lists.newArrayList()) : (shouldFill ? null : Lists.newArrayList());
    if (!taggables.isEmpty()) {
      // Keyed by taggable id; taggables sharing an id keep only the last one.
      final Map<Long, Taggable<LocalTag>> taggableMap = Maps.newHashMapWithExpectedSize(taggables.size());
      for (final Taggable<LocalTag> i : taggables) {
        taggableMap.put(i.taggableId(), i);
      }
      final QueryResult tagRows =
          getDao().queryLocalTags(Optional.absent(),
              Optional.of(taggables.get(0).taggableType()),
              taggableMap.keySet());
      try {
        while (tagRows.next()) {
          final Pair<Long, LocalTag> entry = readTagEntry(tagRows);
          if (shouldFill) {
            // Each tag row is routed to its taggable through the id read from column 0.
            taggableMap.get(entry.first).tags().add(entry.second);
          } else {
            result.add(entry.second);
          }
        }
      } finally {
        tagRows.close();
      }
    }
    return result;
  }

  /**
   * Reads the taggable id and its tag from the current row.
   *
   * @param queryResult result positioned on a tag row
   */
  private static Pair<Long, LocalTag> readTagEntry(final QueryResult queryResult) {
    return new Pair<>(
        queryResult.getLong(0),
        new LocalTag(queryResult.getNullableLong(1), queryResult.getString(2), queryResult.getString(3)));
  }

  /** Defines the two ways of fetching tags. */
  public enum TagFetchMode {
    /** Adds the tags to their taggables and returns null. */
    FILL,
    /** Returns a list of requested tags. */
    GET
  }
}
