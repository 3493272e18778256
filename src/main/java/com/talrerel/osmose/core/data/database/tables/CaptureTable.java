/*
 * Declares the storage of captures, keyed by CaptureType and project id. Sets of captures and
 * their masks are inserted with a list of ids returned per insert. A capture can be updated part
 * by part, or its mask alone, and captures and masks can be queried and deleted by type.
 * Precomputed captures and environment rooms are linked through lists of id pairs and read back by
 * project. Photo and mask file queries read a type's captures by project or by capture ids.
 */
package com.talrerel.osmose.core.data.database.tables;

import com.talrerel.osmose.core.capture.persistence.CaptureManager;
import com.talrerel.osmose.core.data.QueryResult;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture.CaptureType;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;
import java.util.Set;

/**
 * The queries of CaptureDao: captures and their masks, precomputed captures and 3D rooms.
 */
public interface CaptureTable {

    List<Long> insertCaptures(CaptureType type, Set<? extends BaseCapture> captures, long projectId);

    /**
     * The CapturePart varargs name which parts of the capture are written.
     */
    void updateCaptureFields(BaseCapture capture, CaptureManager.CapturePart... what);

    QueryResult buildCaptureQuery(CaptureType type, long projectId);

    void deleteCapture(CaptureType type, long captureId);

    List<Long> insertMasks(CaptureType type, Set<? extends BaseCapture> captures);

    void updateMask(BaseCapture capture);

    QueryResult buildMaskQuery(CaptureType type, long captureId);

    void deleteMasks(CaptureType type, long captureId);

    List<Long> insertPrecomputedCaptures(List<Pair<Long, Long>> links);

    QueryResult buildPrecomputedQuery(long projectId);

    void insertEnvironmentRooms(List<Pair<Long, Long>> links);

    QueryResult buildEnvironmentRoomQuery(long projectId);

    QueryResult buildPhotoQuery(CaptureType type, long projectId);

    QueryResult buildMaskFileQuery(CaptureType type, List<Long> captureIds);
}
