/*
 * Declares the view of an item that carries options: its linked furniture and optional variant,
 * catalog, zones, shades on the item, optional theme instance, reference, optional categories
 * string and parametric information. It also exposes an option manager, whether the item is in a
 * configuration, and an option item id that can be read and replaced.
 */
package com.talrerel.osmose.core.model.interfaces;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.OptionManager;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.ThemeInstance;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.Furniture;
import com.talrerel.osmose.core.model.objects.server.FurnitureVariant;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Zone;

import java.util.Collection;
import java.util.List;

public interface Optionable {

    Optional<FurnitureVariant> furnitureVariant();

    Furniture linkedFurniture();

    Catalog catalog();

    Collection<Zone> zones();

    Optional<Long> optionItemId();

    OptionManager optionManager();

    /**
     * Takes a Guava Optional; optionItemId() above reads the same value back.
     */
    void setOptionItemId(Optional<Long> value);

    List<Shade> shadesOnItem();

    Optional<ThemeInstance> themeInstance();

    String reference();

    boolean isInConfiguration();

    Optional<String> categoriesAsString();

    Optional<ParametricInformation> parametricInformation();
}
