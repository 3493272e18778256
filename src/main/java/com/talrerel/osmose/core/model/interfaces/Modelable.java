package com.talrerel.osmose.core.model.interfaces;

import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.util.Pair;

/**
 * Returns the fileableType and id of the implementing object.
 */
public interface Modelable {

    /**
     * The pair order is fixed: the FileableType first, then the id.
     */
    Pair<FileableType, Long> getFileableInfo();
}
