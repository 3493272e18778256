/*
 * Checks accessory placement on a furniture loaded from the packaged model with test metadata
 * through EngineTestBase. The first test gives the table an explicit size and expects load to
 * refuse an accessory too large for it. The second checks that metadata given Z up lands Y up,
 * that a lamp hangs on the table's slot and widens its bounds, and that an accessory with no
 * matching slot is refused without adding a layer. load rethrows the error the engine reports, so
 * a refusal surfaces as an AccessoryException.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.util.error.AccessoryException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FurnitureNodeTest extends EngineTestBase {

  @Test
  public void accessoriesMustFitTheFreeAreaTheFurnitureAllows() throws Exception {
    final Model3D<File> table = model("shelf", "/engine/table.json", Model3D.Type.furniture);
    table.furnitureId = 15;
    table.pointsOfInterest = true;
    // 2000 on each axis, centred at y 1000, against which the accessories' sizes are compared.
    table.size.set(2000, 2000, 2000);
    table.sizeCenter.set(0, 1000, 0);
    load(table);
    final Model3D<File> fits = model("small", "/engine/lamp.json", Model3D.Type.accessory);
    fits.furnitureId = 16;
    // parentId 15 points the accessory at the table loaded as furniture 15.
    fits.parentId = 15;
    fits.size.set(100, 100, 100);
    fits.sizeCenter.set(0, 50, 0);
    load(fits);
    final Model3D<File> tooBig = model("big", "/engine/lamp.json", Model3D.Type.accessory);
    tooBig.furnitureId = 17;
    tooBig.parentId = 15;
    // 3000 along x against the table's 2000, so load must throw.
    tooBig.size.set(3000, 100, 100);
    tooBig.sizeCenter.set(0, 50, 0);
    try {
      load(tooBig);
      // Reached only if load returned without the engine reporting an error.
      fail("an accessory larger than the free area is refused");
    } catch (final AccessoryException expected) {
      // refused
    }
  }

  @Test
  public void metadataPlacedFromZUpAndAnAccessoryHungOnItsSlot() throws Exception {
    final Model3D<File> table = model("table", "/engine/table.json", Model3D.Type.furniture);
    table.furnitureId = 11;
    table.pointsOfInterest = true;
    load(table);
    final Furniture2 item = onEngine(() -> engine().scene.findItemById(11));
    // the anchor given at z = 800 (Z up) stands 800 above the table's origin (Y up)
    final Vector3 anchor = onEngine(() -> item.getBackLayer().first().getWorldPosition().sub(item.getWorldPosition()));
    assertEquals(800f, anchor.y, 0.01f);
    assertEquals(0f, anchor.z, 0.01f);

    final Model3D<File> lamp = model("lamp", "/engine/lamp.json", Model3D.Type.accessory);
    lamp.furnitureId = 12;
    lamp.parentId = 11;
    load(lamp);
    final LayeredRepresentation hung = onEngine(() -> {
      // The hung accessory is found as the table's first LayeredRepresentation child.
      for (final SceneNode child : item.children) {
        if (child instanceof LayeredRepresentation) {
          return (LayeredRepresentation) child;
        }
      }
      return null;
    });
    assertNotNull("the lamp hangs on the table", hung);
    // on the "top" slot, 800 up once turned from Z up
    assertEquals(800f, hung.translation.y, 0.01f);
    // the table's bounds now reach the lamp's top
    assertEquals(1600f, (float) onEngine(() -> item.getBounds().dimensions.y), 1f);

    // an accessory no slot takes is refused with an accessory error
    final Model3D<File> chair = model("chair", "/engine/chair.json", Model3D.Type.accessory);
    chair.furnitureId = 13;
    // parentId 11 points at the table, which already carries the lamp.
    chair.parentId = 11;
    try {
      load(chair);
      fail("an incompatible accessory is refused");
    } catch (final AccessoryException expected) {
      // Still one layered child, the lamp, so the refused chair left no layer behind.
      assertEquals(1, (int) onEngine(() -> {
        int layers = 0;
        for (final SceneNode child : item.children) {
          layers += child instanceof LayeredRepresentation ? 1 : 0;
        }
        return layers;
      }));
    }
  }
}
