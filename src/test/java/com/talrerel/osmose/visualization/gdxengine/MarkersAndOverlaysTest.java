/*
 * Checks on the engine thread, through onEngine from EngineTestBase, that a loaded table's first
 * front-layer point of interest projects to the screen and gains a Handle and, once locked, an
 * Arrow3D. It also checks that the floor grid, ring, text label, room boundary and ambient
 * occlusion strip each build their render items. Finally it checks that setting a label in the
 * scene's item cache reaches poiiClicks observers as a click event carrying the label's key and
 * instance id.
 */
package com.talrerel.osmose.visualization.gdxengine;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.overlay.FloorGrid;
import com.talrerel.osmose.visualization.gdxengine.furniture.overlay.Ring;
import com.talrerel.osmose.visualization.gdxengine.furniture.overlay.TextLabel;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.furniture.scenery.AmbientOcclusionStrip;
import com.talrerel.osmose.visualization.gdxengine.furniture.scenery.RoomBoundary;
import com.talrerel.osmose.visualization.gdxengine.furniture.scenery.RoomSpec;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.NodeLayoutController;
import com.talrerel.osmose.visualization.gdxengine.layout.OverlayTracker;
import com.talrerel.osmose.visualization.gdxengine.events.poi.PoiClickEvent;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;
import com.talrerel.osmose.visualization.gdxengine.shapes.Arrow3D;
import com.talrerel.osmose.visualization.gdxengine.shapes.Handle;
import com.talrerel.osmose.visualization.gdxengine.shapes.LineBatch;
import com.talrerel.osmose.visualization.gdxengine.shapes.RenderItem;

import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MarkersAndOverlaysTest extends EngineTestBase {

  /**
   * Scans the render items in order and returns true at the first one that is an instance of kind,
   * so subclasses count too; an empty array gives false.
   */
  private static boolean has(final Array<RenderItem> items, final Class<?> kind) {
    for (final RenderItem item : items) {
      if (kind.isInstance(item)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void markersProjectToTheScreenWithTheirHandleAndArrow() throws Exception {
    final Furniture2 table = loadTable(51);
    onEngine(() -> {
      final BasepointRepresentation poi = table.getFrontLayer().first();
      // The sync has to run before the screen position is read, because the expected value is
      // projected from the same camera; only x and y of that projection are compared, and its
      // depth is dropped.
      poi.syncScreenPosition(ContextStore.getInstance().camera);
      final Vector3 expected = ContextStore.getInstance().camera.perspectiveCamera.project(poi.getWorldPosition());
      assertEquals(new Vector2(expected.x, expected.y), poi.getScreenPosition());
      assertEquals(poi.getScreenPosition(), poi.getScreenAnchor());
      assertTrue(has(poi.renderItems, Handle.class));
      // The Handle is checked before locking and the Arrow3D only after switching to LOCKED.
      poi.setState(NodeLayoutController.LayoutMode.LOCKED);
      assertTrue(has(poi.renderItems, Arrow3D.class));
      return null;
    });
  }

  @Test
  public void overlaysAndSceneryBuild() throws Exception {
    onEngine(() -> {
      // A 2000 grid in floor orientation, lowered by 5 on y, must produce exactly one render item.
      final FloorGrid grid = new FloorGrid(2000, Model3D.Orientation.floor, new Vector3(0, -5, 0));
      assertEquals(1, grid.renderItems.size);
      final Ring ring = new Ring(300);
      // The cast relies on the ring's first render item being a LineBatch, which must hold one arc
      // and a non-empty set of lines.
      final LineBatch lines = (LineBatch) ring.renderItems.first();
      assertEquals(1, lines.arcs.size);
      assertTrue(lines.lines.size > 0);
      // Any non-empty text drawn with the default BitmapFont should give the label a positive
      // width and height.
      final TextLabel label = new TextLabel("120 cm", new BitmapFont());
      assertTrue(label.width > 0 && label.height > 0);

      final RoomSpec room = new RoomSpec();
      room.width = 4000;
      room.height = 2400;
      room.depth = 3000;
      // The room profile is two points 100 apart along x.
      room.profile.addAll(new Vector3(0, 0, 0), new Vector3(100, 0, 0));
      // two side walls, the floor, and a top band up to 2500
      assertEquals(4, new RoomBoundary(room).children.size - 1);

      // The same two-point wall is passed as both path arguments; with it the strip must yield two
      // render items.
      final Array<Vector3> wall = new Array<>(new Vector3[] {new Vector3(0, 0, 0), new Vector3(1000, 0, 0)});
      final AmbientOcclusionStrip strip = new AmbientOcclusionStrip(50, 10, wall, wall, new Material(), null);
      assertEquals(2, strip.renderItems.size);
      return null;
    });
  }

  @Test
  public void aPointOfInterestLabelIsAPoiiClickOfItsFurniture() throws Exception {
    // The observer is registered before the label is set, so the click is not missed; the
    // reference is read on the test thread only after onEngine has returned.
    final AtomicReference<PoiClickEvent> click = new AtomicReference<>();
    SceneLoader.poiiClicks().addObserver(click::set);
    onEngine(() -> {
      // Setting this label with key "drawer" and instance 7 is what must raise the click that the
      // assertions below read.
      engine().scene.itemCache.labels.set(
          new OverlayTracker.Label2("drawer", 7L, new Vector2(), new Vector3(), null));
      return null;
    });
    assertEquals(7L, click.get().instanceId);
    assertEquals("drawer", click.get().poiKey);
  }
}
