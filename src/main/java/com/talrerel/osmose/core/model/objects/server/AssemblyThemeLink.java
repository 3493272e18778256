/*
 * Creates assembly theme links, always passing an empty list as the last BaseThemeLinks argument.
 */
package com.talrerel.osmose.core.model.objects.server;

import java.util.Collections;

public class AssemblyThemeLink extends BaseThemeLinks {

    public AssemblyThemeLink(
            final long id,
            final long themeId,
            final long materialId,
            final long finishingId,
            final boolean isActive,
            final String internalId) {
        super(id, themeId, materialId, finishingId, isActive, internalId, Collections.emptyList());
    }
}
