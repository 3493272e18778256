/*
 * Declares the lookups the model asks of its controller: the main catalog, a shade configuration
 * by id, and an accessory configuration by id with an optional item id.
 */
package com.talrerel.osmose.core.model.application;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.furniture.AccessoryConfig;
import com.talrerel.osmose.core.model.enums.furniture.ShadeConfig;
import com.talrerel.osmose.core.model.objects.server.Catalog;

public interface ControllerInterface {

    Catalog mainCatalog();

    ShadeConfig shadeConfigFor(long id);

    AccessoryConfig accessoryConfigFor(long id,
                                       Optional<Long> itemId);

}
