/*
 * Declares what an object exposes when its shades or accessories can be modified: its catalog,
 * optional container ids, fileable info, optional parent assembly location, and its targets, all
 * chosen by ModifiableType.
 */
package com.talrerel.osmose.core.model.interfaces;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface Modifiable {

    Catalog catalog();

    Optional<Long> containerId(ModifiableType type);

    Pair<FileableType, Long> getFileableInfo();

    <T extends BaseTarget> List<T> allTargets(ModifiableType shades);

    <T extends BaseTarget> Collection<T> filteredTargets(ModifiableType shades, String... serverLabels);

    <T extends BaseTarget> Collection<T> overridableTargets(ModifiableType shades, String... serverLabels);

    /**
     * The value type is ? super BaseTarget, so callers can store BaseTarget values but read them
     * back only as Object.
     */
    Map<Long, ? super BaseTarget> targets(ModifiableType shades);

    Optional<AssemblyLocation> parentLocation();

    /**
     * Selects which family of targets the methods above address; parameters named shades still
     * take either constant.
     */
    enum ModifiableType {
        ACCESSORIES, SHADES
    }
}
