package com.talrerel.osmose.core.model.enums.category_child;

/** Kind of child shown in a category. */
public enum ChildType {
    FURNITURE, SERVER_CAPTURE
}
