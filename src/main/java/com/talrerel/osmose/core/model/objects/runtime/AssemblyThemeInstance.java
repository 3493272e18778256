/*
 * Assembly-theme variant of the theme instance. It reports a priced theme only when a current
 * theme exists and has a raw price. It also applies an accessory to the item map when the
 * accessory's parent location allows automatic adding.
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.AssemblyTheme;

public class AssemblyThemeInstance extends BaseThemeInstance<AssemblyTheme> {
  public AssemblyThemeInstance(Configuration configuration) {
    super(configuration);
  }

  @Override
  public final boolean hasThemeWithPrice() {
    return theme().isPresent() && theme().get().rawPrice().isPresent();
  }

  public final boolean applyAccessory(Accessory accessory, Configuration configuration) {
    final long parentId = accessory.relationship().location().parentId;
    final long compatibleRackId = accessory.relationship().compatibility().targetId;
    // A parent id of -1 selects the configuration's structure; any other id looks up the accessory
    // instance with that id, and a missing parent returns false.
    final Optional<? extends Modifiable> accessoryParent =
        parentId == -1
            ? Optional.fromNullable(configuration.structure())
            : Optional.fromNullable(configuration.accessoryForInstanceId(accessory.relationship().location().parentId).orNull());
    if (!accessoryParent.isPresent()) return false;

    final AssemblyLocation parentCompatibility =
        (AssemblyLocation) accessoryParent
            .get()
            .targets(Modifiable.ModifiableType.ACCESSORIES)
            .get(compatibleRackId);
    // The parent's accessory target, keyed by the compatibility target id, must exist and be
    // flagged for auto-add on theme before the item is applied.
    if (parentCompatibility == null) return false;
    else if (!parentCompatibility.autoAddOnTheme()) return false;
    applyItem(BaseThemeInstance.ThemeItem.of(accessory), accessory.relationship().compatibility().targetId);
    return true;
  }
}
