package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache.AbstractCache;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.content.download.DownloadMode;
import com.talrerel.osmose.core.database.exceptions.MarkerSetNotFoundException;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.files.FileDescriptor;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableMultiple;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableWithKeys;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DocumentCache extends AbstractCache {
  private static final List<FileType> requiredFileTypes;
  private static final List<FileType> photoFileTypes;
  public final Cache<Long, Boolean> documentCache;

  static {
    requiredFileTypes = Lists.newArrayList(FileType.CATALOG_BACKGROUND, FileType.MARKSET_XML, FileType.MARKERSET_DAT, FileType.TTF);
    // photoFileTypes starts as a copy of the required list, so adding PHOTO leaves
    // requiredFileTypes at its four types.
    photoFileTypes = Lists.newArrayList(requiredFileTypes);
    photoFileTypes.add(FileType.PHOTO);
  }

  public DocumentCache(CacheContext context) {
    super(context);
    this.documentCache = CacheBuilder.newBuilder().maximumSize(1000L).build();
  }

  @Override
  public final void reset() {
    super.reset();
    this.documentCache.invalidateAll();
  }

  /**
   * ALL maps to an empty set and every other mode to a fresh copy, so callers may change the
   * result. A mode with no case throws, and a null mode fails at the switch with a
   * NullPointerException.
   */
  private static Set<FileType> fileTypesFor(DownloadMode mode) {
    switch(mode) {
      case ALL:
        return Sets.newHashSet();
      case REQUIRED:
        return Sets.newHashSet(requiredFileTypes);
      case REQUIRED_WITH_PHOTOS:
        return Sets.newHashSet(photoFileTypes);
      default:
        throw new IllegalArgumentException("Unsuported download mode : " + mode);
    }
  }

  /**
   * The values follow HashSet iteration order, not the order of the lists above.
   */
  private static List<String> serverValuesFor(DownloadMode mode) {
    List<String> values = Lists.newArrayList();
    Iterator<FileType> iterator = fileTypesFor(mode).iterator();

    while(iterator.hasNext()) {
      FileType type = iterator.next();
      values.add(type.serverValue());
    }

    return values;
  }

  /**
   * True only when the query returns a row whose first column is above zero; no row gives false.
   */
  public final boolean hasDocuments(DownloadMode mode) {
    QueryResult result = this.context.database.queries().documents().getIdsNotDownloaded(serverValuesFor(mode));

    boolean found;
    try {
      found = result.moveToNext() && result.getLong(0) > 0L;
    } finally {
      result.close();
    }

    return found;
  }

  /**
   * The total is read at once, from column 0 of the size query or 0 if there is no row. The
   * document query inside the Flowable runs anew, on the io scheduler, for each subscriber. BUFFER
   * keeps unrequested descriptors in memory rather than dropping them.
   */
  public final Pair<Long, Flowable<FileDescriptor>> streamDocuments(DownloadMode mode) {
    QueryResult countResult = this.context.database.queries().documents().getSizesNotDownloaded(serverValuesFor(mode));

    long total;
    try {
      total = countResult.moveToNext() ? countResult.getLong(0) : 0L;
    } finally {
      countResult.close();
    }

    return new Pair<>(total, Flowable.<FileDescriptor>create((emitter) -> {
      QueryResult documents = this.context.database.queries().documents().queryDocuments(Optional.absent(), fileTypesFor(mode), Collections.emptySet(), Optional.absent(), Optional.of(false));

      try {
        // Cancellation is checked before each row, and the finally block closes the cursor whether
        // the loop ends, is cancelled or throws.
        while(!emitter.isCancelled() && documents.moveToNext()) {
          Document document = toDocument(documents);
          FileDescriptor descriptor = FileCache.toFileDescriptor(document);
          emitter.onNext(descriptor);
        }

        if (!emitter.isCancelled()) {
          emitter.onComplete();
        }
      } catch (Exception e) {
        emitter.onError(e);
      } finally {
        documents.close();
      }

    }, BackpressureStrategy.BUFFER).subscribeOn(io.reactivex.schedulers.Schedulers.io()));
  }

  
  /**
   * Takes the first markerset XML document, passing an empty id set, and resolves its cached file.
   * No cache entry, no file on disk or an IOException leaves the result absent, which becomes a
   * MarkerSetNotFoundException, so a normal return always carries a file.
   */
  public final Optional<File> getMarkerSetFile() {
    Optional<File> markerFile = Optional.absent();
    List<Document> documents = this.findDocuments(Sets.newHashSet(new FileType[]{FileType.MARKSET_XML}), Collections.emptySet(), FileableType.FILEABLE_TYPE_MARKERSET);
    if (!documents.isEmpty()) {
      try {
        markerFile = FileCache.cacheFileFor(documents.get(0).url(), false);
        if (!markerFile.isPresent() || !markerFile.get().exists()) {
          markerFile = Optional.absent();
        }
      } catch (IOException e) {
        markerFile = Optional.absent();
      }
    }

    if (!markerFile.isPresent()) {
      throw new MarkerSetNotFoundException(Model.instance().text(Strings.ERROR_NO_MARKER));
    } else {
      return markerFile;
    }
  }

  
  public final List<Document> findDocuments(Set<FileType> fileTypes, Set<Long> fileableIds, FileableType fileableType) {
    List<Document> documents = Lists.newArrayList();
    QueryResult result = this.context.database.queries().documents().queryDocuments(Optional.absent(), fileTypes, fileableIds, Optional.of(fileableType), Optional.absent());

    try {
      while(result.moveToNext()) {
        Document document = toDocument(result);
        documents.add(document);
      }
    } finally {
      result.close();
    }

    return documents;
  }

  public final void attachDocuments(Modelable modelable) {
    this.attachDocuments(Lists.newArrayList(modelable));
  }

  public final void attachDocuments(Collection<? extends Modelable> modelables) {
    Set<FileType> fileTypes = Sets.newHashSet();
    Set<Long> fileableIds = Sets.newHashSet();
    // Objects that share a fileable id go into one list, so one document row updates all of them.
    Map modelablesById = Maps.newHashMap();
    FileableType fileableType = null;

    for (Modelable modelable : modelables) {
      Pair fileableInfo = modelable.getFileableInfo();
      fileableIds.add((Long) fileableInfo.second);
      List sameFileable = (List) modelablesById.get(fileableInfo.second);
      if (sameFileable == null) {
        sameFileable = Lists.newArrayList();
        modelablesById.put(fileableInfo.second, sameFileable);
      }

      sameFileable.add(modelable);
      if (fileableType == null) {
        // The fileable type comes from the first object only, and the query uses it for the whole
        // batch, so objects passed together must share it.
        fileableType = (FileableType) fileableInfo.first;
      }

      // The file types asked for are the union over all objects; for example, a PhotoableSingle
      // with a TypedDataable asks for PHOTO, ANCHOR, MODEL, PARAM and TEXTURE.
      if (modelable instanceof PhotoableSingle) {
        fileTypes.add(FileType.PHOTO);
      }

      if (modelable instanceof PhotoableMultiple) {
        fileTypes.add(FileType.PHOTO);
      }

      if (modelable instanceof PhotoableWithKeys) {
        for (FileType key : ((PhotoableWithKeys) modelable).photoKeys()) {
          fileTypes.add(key);
        }
      }

      if (modelable instanceof TypedDataable) {
        fileTypes.add(FileType.ANCHOR);
        fileTypes.add(FileType.MODEL);
        fileTypes.add(FileType.PARAM);
        fileTypes.add(FileType.TEXTURE);
      }
    }

    // An empty collection skips the query entirely.
    if (!fileableIds.isEmpty()) {
      for (Document document : this.findDocuments(fileTypes, fileableIds, fileableType)) {
        List<Modelable> sameFileable = (List<Modelable>) modelablesById.get(document.fileableId());
        // The first object of a group decides which branches apply, and each branch then updates
        // every object in the group.
        Modelable first = sameFileable.get(0);

        // Each PHOTO row overwrites the one before, so with several rows the last one returned
        // wins; a row without a URL sets an absent photo.
        if (first instanceof PhotoableSingle && document.fileType().equals(FileType.PHOTO)) {
          Optional photo = document.url().isPresent() ? Optional.of(new Photo(document)) : Optional.absent();
          for (Modelable target : sameFileable) {
            ((PhotoableSingle) target).setPhoto(photo);
          }
        }

        // Only rows with a URL are added, but the lists are sorted again for every PHOTO row.
        if (first instanceof PhotoableMultiple && document.fileType().equals(FileType.PHOTO)) {
          if (document.url().isPresent()) {
            for (Modelable target : sameFileable) {
              ((PhotoableMultiple) target).photos().add(new Photo(document));
            }
          }

          for (Modelable target : sameFileable) {
            Collections.sort(((PhotoableMultiple) target).photos());
          }
        }

        if (first instanceof PhotoableWithKeys) {
          for (FileType key : ((PhotoableWithKeys) first).photoKeys()) {
            if (document.url().isPresent() && document.fileType().equals(key)) {
              for (Modelable target : sameFileable) {
                ((PhotoableWithKeys) target).setPhoto(key, Optional.of(new Photo(document)));
              }
            }
          }
        }

        // Typed data is added only for downloadable types that have a URL; a FurniturePart passes
        // its relationship to the TypedData, and other objects pass null.
        if (first instanceof TypedDataable && FileCache.DOWNLOADABLE_TYPES.contains(document.fileType())) {
          for (Modelable target : sameFileable) {
            PartInstance instance = target instanceof FurniturePart ? ((FurniturePart) target).relationship() : null;
            if (document.url().isPresent()) {
              ((TypedDataable) target).getTypedDatas().add(new TypedData(document, instance));
            }
          }
        }
      }
    }
  }

  
  /**
   * Columns are read by position and not in constructor order (column 6 gives the file type,
   * column 5 the fileable type), so this must match the select list of every query whose rows it
   * maps.
   */
  public static Document toDocument(QueryResult result) {
    return new Document(result.getLong(0), result.getString(1), result.getLong(2), result.getLong(3), FileType.fromValue(result.getString(6)), result.getLong(4), FileableType.fromValue(result.getString(5)), result.getOptionalString(7), result.getBoolean(8));
  }
}
