package com.talrerel.osmose.core.model.interfaces;

import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.TypedData;

import java.util.List;

/**
 * An object carrying typed documents (3D models, anchors, parameters, textures).
 */
public interface TypedDataable {

    List<TypedData> getTypedDatas();

    /**
     * Only the documents of the given file type, in the order of the typed data.
     */
    List<Document> getDocuments(FileType type);
}
