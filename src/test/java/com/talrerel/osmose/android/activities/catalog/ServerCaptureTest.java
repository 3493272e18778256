package com.talrerel.osmose.android.activities.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.activities.cart.OpenedConfigurator;
import com.talrerel.osmose.android.activities.partchooser.VisualizationControls;
import com.talrerel.osmose.android.adapter.FurnitureAdapter;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.services.CatalogServices;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A category's room photos (the stand-in's server captures), listed in the catalog and opened in the 3D view. */
@RunWith(RobolectricTestRunner.class)
public class ServerCaptureTest extends OpenedConfigurator {

    /** The names the category's grid shows, in its order, once its furniture and room photos are loaded. */
    private static List<String> shownNames(final CatalogActivity catalog, final int count) throws InterruptedException {
        final RecyclerView[] grid = new RecyclerView[1];
        await(() -> (grid[0] = catalog.findViewById(R.id.fragment_furniture_recycler)) != null
            && ((FurnitureAdapter) grid[0].getAdapter()).getFilteredItems(false).size() >= count);
        grid[0].measure(0, 0);
        grid[0].layout(0, 0, 1080, 4000);
        final List<String> names = new ArrayList<>();
        for (final FurnitureAdapter.Item item : ((FurnitureAdapter) grid[0].getAdapter()).getFilteredItems(false)) {
            if (item.child instanceof ServerCapture) {
                assertTrue(item.child.name(), ((ServerCapture) item.child).photo().isPresent());
            }
            if (item.child != null) {
                final View shown = grid[0].getLayoutManager().findViewByPosition(names.size());
                assertEquals(item.child.name(), ((TextView) shown.findViewById(R.id.item_furniture_name)).getText().toString());
                names.add(item.child.name());
            }
        }
        return names;
    }

    /** Taps the grid's item of that name. */
    private static void tapItem(final CatalogActivity catalog, final String name) {
        final RecyclerView grid = catalog.findViewById(R.id.fragment_furniture_recycler);
        for (int i = 0; i < grid.getChildCount(); i++) {
            final View item = grid.getChildAt(i);
            if (name.equals(((TextView) item.findViewById(R.id.item_furniture_name)).getText().toString())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * The 3D view shows the room photo: its mode, the engine's camera at its position and turned its way (direction and
     * up), its photo behind the furniture.
     */
    private static Texture assertOpenedOn(final ProjectPresenter presenter, final long captureId, final Texture before,
                                          final int width, final int height, final float focal, final float sensor,
                                          final Vector3 position, final Vector3 direction, final Vector3 up)
            throws InterruptedException {
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && presenter.getProjectState().mode == Mode3d.FREEZE_PRECOMPUTED
            && presenter.getProjectState().current.project.environment().serverCaptures().capture().isPresent()
            && ((ServerCapture) presenter.getProjectState().current.project.environment().serverCaptures().capture().get()).id()
                == captureId);
        final Texture photo = photoBehind(before, width, height, (float) Math.toDegrees(2 * Math.atan(sensor / (2 * focal))));
        // The capture's position, from the photo's z-up world to the engine's y-up one.
        await(() -> onEngine(() -> ContextStore.getInstance().camera.perspectiveCamera.position.epsilonEquals(position, 1f)));
        assertLooks(direction, up);
        return photo;
    }

    /**
     * Tables lists its furniture, then its two room photos in the catalog's capture order; a tap on one opens the 3D
     * view on it, where "+" adds a furniture; the project, named, left and reopened from the projects screen, shows the
     * same room photo and furniture, and stays on the photo once its furniture is removed; the other room photo,
     * tapped in the catalog, opens on its own photo and pose.
     */
    @Test
    public void aCategorysRoomPhotoIsListedAndOpensTheConfiguratorOnIt() throws Exception {
        startApp();
        final Catalog stocked = CacheContext.catalogs().getCatalogById(1);
        final CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class).putExtra("NAVIGATION_STATE", new NavigationState(
                stocked, CatalogServices.instance.findCompany(stocked), NavigationState.DisplayMode.DIRECT_CHILDREN))).setup().get();
        await(() -> shown(catalog, "Tables") != null);
        tap(shown(catalog, "Tables"));
        final List<String> expected = Arrays.asList("Table Bergen", "Room Atelier Nord", "Loft, morning", "Kitchen at dusk");
        assertEquals(expected, shownNames(catalog, 4));

        tapItem(catalog, "Loft, morning");
        final ProjectPresenter presenter = configuratorStarted(0);
        // Loft's rotation turns the photo's camera to the horizon: it looks along -z, above the scene's middle.
        final Vector3 loft = new Vector3(0, 1500, 3000);
        final Vector3 level = new Vector3(0, 0, -1);
        final Texture loftPhoto = assertOpenedOn(presenter, 800, null, 320, 240, 4f, 3.6f, loft, level, Vector3.Y);

        control(VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        add(presenter, "Sofas", "Sofa Oslo");
        await(() -> presenter.getProjectState().current.project.id() >= 0);
        assertLooks(level, Vector3.Y);
        final long id = presenter.getProjectState().current.project.id();
        openMenu();
        name("Loft", "Martin");
        reopen(presenter, "Loft", id);
        assertOpenedOn(presenter, 800, loftPhoto, 320, 240, 4f, 3.6f, loft, level, Vector3.Y);
        final Project reopened = presenter.getProjectState().current.project;
        assertEquals(1, reopened.basicConfigurations().size());
        assertEquals("Sofa Oslo", reopened.basicConfigurations().get(0).furniture().name());

        // The sofa removed, the project stays on its photo.
        final long sofa = reopened.basicConfigurations().get(0).instanceId();
        final float[] at = onScreen(onEngine(() -> engine().scene.items.get(0)), -800);
        tap(at[0], at[1]);
        await(() -> presenter.getProjectState().current.selection.equals(Collections.singletonList(sofa)));
        control(VisualizationControls.ControlButton.REMOVE_FURNITURE).performClick();
        await(() -> presenter.getProjectState().current.project.basicConfigurations().isEmpty());
        final Project emptied = presenter.getProjectState().current.project;
        assertEquals(EnvironmentType.SERVER_CAPTURE, emptied.environment().type());
        assertEquals(800L, ((ServerCapture) emptied.environment().serverCaptures().capture().get()).id());

        tapItem(catalog, "Kitchen at dusk");
        ScreensFixture.idle();
        // Kitchen's is turned 30° to the left about the vertical as well.
        assertOpenedOn(presenter, 801, null, 240, 180, 5f, 3f, new Vector3(1000, 1200, 2500), new Vector3(-0.5f, 0, -0.866f),
            Vector3.Y);
    }
}
