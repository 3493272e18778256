package com.talrerel.osmose.core.model.objects.server;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;

import java.io.Serializable;
import java.util.List;

/**
 * A downloadable document (model, anchor, parameters, texture) of a part or structure; instance is
 * the part's place in its configuration, null for a structure.
 */
public class TypedData implements Serializable {

    private final Document document;
    private final PartInstance instance;

    public TypedData(final Document document, final PartInstance instance) {
        this.document = document;
        this.instance = instance;
    }

    public Document document() {
        return document;
    }

    public PartInstance instance() {
        return instance;
    }

    /**
     * The documents of the given file type, in list order.
     */
    public static List<Document> documentsFor(final List<TypedData> typedDatas, final FileType type) {
        final List<Document> documents = Lists.newArrayList();
        for (final TypedData typedData : typedDatas) {
            if (typedData.document.fileType() == type) {
                documents.add(typedData.document);
            }
        }
        return documents;
    }
}
