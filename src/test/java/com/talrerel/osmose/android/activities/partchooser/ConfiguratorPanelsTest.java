package com.talrerel.osmose.android.activities.partchooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.cart.OpenedConfigurator;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ScreenUtils;
import com.talrerel.osmose.android.util.views.layouts.TalrerelButtonLayout;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.app.toolbox.Toolbox;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The configurator's panels as a user reaches them: its catalog, choosers, help, AR controls and screenshot share. */
@RunWith(RobolectricTestRunner.class)
public class ConfiguratorPanelsTest extends OpenedConfigurator {

    @After
    public void closePanels() {
        if (configurator != null) {
            ApplicationController.getConfigurationService().getToolbox().setMode(Toolbox.ToolboxMode.NO_TOOLBOX);
            ((ProjectPresenter) ApplicationController.getConfigurationService()).setMode(Mode3d.VIEWER);
        }
    }

    private static View control(final View layout, final VisualizationControls.ControlButton button) {
        return clickable(TalrerelButtonLayout.ButtonHolder.getButtonView(((TalrerelButtonLayout) layout).buttonsByType.get(button)));
    }

    private static List<Configuration> configurations(final ProjectPresenter presenter) {
        return presenter.getProjectState().current.project.basicConfigurations();
    }

    /** Opens the sofa, then adds the one with legacy accessory links, which it returns. */
    private Configuration openBergen() throws Exception {
        final ProjectPresenter presenter = openSofa();
        final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
        ConfiguratorHelper.loadConfigurations(103L, Optional.absent(), subscriptions,
            found -> ConfiguratorLauncher.loadConfiguration(subscriptions, found, ConfigLoadOptions.ConfigLoadMode.ADD_CONFIGURATIONS,
                Optional.absent(), error -> { throw new AssertionError(error); }),
            error -> { throw new AssertionError(error); });
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED && configurations(presenter).size() == 2);
        return configurations(presenter).get(1);
    }

    /** The sofa with legacy accessory links and no dressing loads beside the first, with its default link only: the cushion. */
    @Test
    public void theLegacyAccessoryFurnitureLoadsWithItsDefaultAccessories() throws Exception {
        final Configuration bergen = openBergen();
        assertEquals("Sofa Bergen", bergen.furniture().name());
        assertEquals(Arrays.asList("Cushion"), names(bergen));
    }

    /** The themes control opens the chooser; a theme tapped there moves the top bar's price; Back closes the chooser. */
    @Test
    public void theBarsPriceFollowsTheChosenThemeAndBackClosesTheChooser() throws Exception {
        final ProjectPresenter presenter = openSofa();
        await(() -> "499.00 EUR".equals(barPrice()));
        control(activity.findViewById(R.id.fragment_visualization_right_controls), VisualizationControls.ControlButton.THEMES).performClick();
        await(() -> shown("Velvet") != null);
        View row = shown("Velvet");
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        await(() -> "Velvet".equals(configurations(presenter).get(0).themeInstance().theme().get().name()));
        final String total = presenter.getProjectState().current.project.getTotalPriceAsStringWithMoneySymbol();
        assertTrue(!"499.00 EUR".equals(total));
        await(() -> total.equals(barPrice()));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Toolbox.ToolboxMode.NO_TOOLBOX, presenter.getToolbox().getMode());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PartChooserFragmentTag"));
    }

    /** The help over the 3D view: a tap on a page shows the next; a tap on the last closes it. */
    @Test
    public void theHelpPagesOnAndCloses() throws Exception {
        openSofa();
        final ViewPager help = activity.findViewById(R.id.fragment_visualization_external_help);
        assertEquals(View.VISIBLE, help.getVisibility());
        for (int page = 0; page < help.getAdapter().getCount(); page++) {
            assertEquals(page, help.getCurrentItem());
            shadowOf(Looper.getMainLooper()).idle();
            currentPage(help).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, help.getVisibility());
    }

    private static View currentPage(final ViewPager pager) {
        final String text = pager.getContext().getString(HelpPagerAdapter.Item.values()[pager.getCurrentItem()].textRes);
        for (int i = 0; i < pager.getChildCount(); i++) {
            final View page = pager.getChildAt(i);
            if (text.equals(((TextView) page.findViewById(R.id.fragment_visualization_help_page_text)).getText().toString())) {
                return page;
            }
        }
        throw new AssertionError("no page " + text);
    }

    /** In AR the left controls are the AR group: its reset and the switch back to the 3D view. */
    @Test
    public void arShowsTheArControls() throws Exception {
        openSofa();
        final View left = activity.findViewById(R.id.fragment_visualization_left_controls);
        control(left, VisualizationControls.ControlButton.SWITCH_AR).performClick();
        await(() -> ((TalrerelButtonLayout) left).buttonsByType.containsKey(VisualizationControls.ControlButton.RESET_AR));
        assertTrue(((TalrerelButtonLayout) left).buttonsByType.keySet().containsAll(Arrays.asList(
            VisualizationControls.ControlButton.RESET_AR, VisualizationControls.ControlButton.SWITCH_360)));
        assertTrue(!((TalrerelButtonLayout) left).buttonsByType.containsKey(VisualizationControls.ControlButton.SWITCH_AR));
    }

    /** Each entry into AR through its control (again after 360°) tells the user that the tracker's licence is refused. */
    @Test
    public void eachArEntryTellsTheLicenceRefusal() throws Exception {
        openSofa();
        final TalrerelButtonLayout left = activity.findViewById(R.id.fragment_visualization_left_controls);
        for (int entry = 0; entry < 2; entry++) {
            org.robolectric.shadows.ShadowToast.reset();
            await(() -> left.buttonsByType.containsKey(VisualizationControls.ControlButton.SWITCH_AR));
            control(left, VisualizationControls.ControlButton.SWITCH_AR).performClick();
            await(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
                && org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_ar_tracking, "")));
            await(() -> left.buttonsByType.containsKey(VisualizationControls.ControlButton.SWITCH_360));
            control(left, VisualizationControls.ControlButton.SWITCH_360).performClick();
            // The 3D view is back once the engine renders as the viewer again.
            await(() -> com.talrerel.osmose.visualization.gdxengine.command2.CommandFactory.instance.context.renderState.mode
                == com.talrerel.osmose.visualization.gdxengine.layout.RenderState.RenderMode.RENDER_MODE_VIEWER);
        }
    }

    /** A screenshot taken with the photo control is shared through the app's FileProvider, as a content URI. */
    @Test
    public void aScreenshotIsSharedThroughAContentUri() throws Exception {
        openSofa();
        // The user lets the app write its screenshots.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, the public Pictures folder lies in the external storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStorageDirectory(
            android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // The provider keeps the folders of an earlier test's run (each test has its own) in a static cache.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        control(activity.findViewById(R.id.fragment_visualization_left_controls), VisualizationControls.ControlButton.PHOTO).performClick();
        await(() -> ApplicationController.getConfigurationService().getScreenshots().getFile().isPresent());
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.fragment_visualization_screenshot_share).performClick();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        final Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.talrerel.osmose.android.carrion.provider", shared.getAuthority());
        assertNotNull(activity.getContentResolver().openInputStream(shared));
    }

    /** The screenshots' text mode is on the shot: in "configurations" it carries the sofa's name, in "none" nothing. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theScreenshotCarriesTheTextOfItsMode() throws Exception {
        openSofa();
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final android.graphics.Bitmap none = shot(0);
        final android.graphics.Bitmap configurations = shot(2);
        assertTrue(!none.sameAs(configurations));
        // The name as the shot's text is drawn (white, a thirtieth of the shot's height), looked for among its pixels.
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(android.graphics.Color.WHITE);
        paint.setTextSize(Math.max(12, none.getHeight() / 30));
        final android.graphics.Rect bounds = new android.graphics.Rect();
        paint.getTextBounds("Sofa Oslo", 0, 9, bounds);
        final android.graphics.Bitmap name = android.graphics.Bitmap.createBitmap(bounds.width(), bounds.height(),
            android.graphics.Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(name).drawText("Sofa Oslo", -bounds.left, -bounds.top, paint);
        assertTrue(carries(configurations, name));
    }

    /** The shot the photo control writes in the overlay mode (its position in the settings' list). */
    private android.graphics.Bitmap shot(final int mode) throws Exception {
        ScreenUtils.setOverlayMode(activity, mode);
        final Optional<java.io.File> before = ApplicationController.getConfigurationService().getScreenshots().getFile();
        control(activity.findViewById(R.id.fragment_visualization_left_controls), VisualizationControls.ControlButton.PHOTO).performClick();
        await(() -> ApplicationController.getConfigurationService().getScreenshots().getFile().isPresent()
            && !ApplicationController.getConfigurationService().getScreenshots().getFile().equals(before));
        try (java.io.InputStream in = new java.io.FileInputStream(ApplicationController.getConfigurationService().getScreenshots().getFile().get())) {
            return android.graphics.BitmapFactory.decodeStream(in);
        }
    }

    private static boolean carries(final android.graphics.Bitmap shot, final android.graphics.Bitmap text) {
        final int w = text.getWidth();
        final int[] ink = new int[w * text.getHeight()];
        final int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        text.getPixels(ink, 0, w, 0, 0, w, text.getHeight());
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        for (int at = 0; at < pixels.length; at++) {
            boolean same = at % shot.getWidth() + w <= shot.getWidth() && at / shot.getWidth() + text.getHeight() <= shot.getHeight();
            for (int i = 0; same && i < ink.length; i++) {
                same = Math.abs((ink[i] >>> 24) - (pixels[at + i % w + i / w * shot.getWidth()] >>> 24)) < 8;
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    /** The "+" control opens the catalog beside the 3D view: a sofa picked there, its datasheet's 3D button adds it. */
    @Test
    public void theCatalogAddsASecondFurniture() throws Exception {
        final ProjectPresenter presenter = openSofa();
        control(activity.findViewById(R.id.fragment_visualization_right_controls), VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        for (final String step : Arrays.asList("Sofas", "Sofa Bergen")) {
            await(() -> shown(step) != null);
            tap(shown(step));
        }
        await(() -> shown(activity.getString(R.string.furniture_visualize)) != null);
        tap(shown(activity.getString(R.string.furniture_visualize)));
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED && configurations(presenter).size() == 2);
        assertEquals("Sofa Bergen", configurations(presenter).get(1).furniture().name());
    }

    /**
     * A room opened from its datasheet, a sofa added with "+": each round to AR (Camera, the tracker's licence refused) and
     * back (360°) shows the room again beside the sofa, twice; the same with a sofa opened first and the room added.
     */
    @Test
    public void backFromArTheRoomShowsBesideTheFurniture() throws Exception {
        final ProjectPresenter presenter = openFromDatasheet(104L);
        control(VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        add(presenter, "Sofas", "Sofa Bergen");
        control(VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        arAndBack(presenter, "374.00 EUR");
        arAndBack(presenter, "374.00 EUR");
        // The sofa seen in 3D from its datasheet: its own project in the running configurator.
        seeIn3d(100L);
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && presenter.getProjectState().current.project.allConfigurations().size() == 1 && configurations(presenter).size() == 1);
        control(VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        add(presenter, "Tables", "Room Atelier Nord");
        control(VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        arAndBack(presenter, "499.00 EUR");
    }

    /** Camera, then 360°: the scene and the project hold the room, shown, and the furniture; the bar its price; no error. */
    private void arAndBack(final ProjectPresenter presenter, final String price) throws InterruptedException {
        final Configuration room = presenter.getProjectState().current.project.roomConfiguration(false).get();
        final Configuration furniture = configurations(presenter).get(0);
        final TalrerelButtonLayout left = activity.findViewById(R.id.fragment_visualization_left_controls);
        org.robolectric.shadows.ShadowToast.reset();
        await(() -> left.buttonsByType.containsKey(VisualizationControls.ControlButton.SWITCH_AR));
        control(left, VisualizationControls.ControlButton.SWITCH_AR).performClick();
        await(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null
            && left.buttonsByType.containsKey(VisualizationControls.ControlButton.SWITCH_360)
            && presenter.loader.state3d == ConfiguratorModel.State3d.LOADED && presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED);
        control(left, VisualizationControls.ControlButton.SWITCH_360).performClick();
        await(() -> presenter.getProjectState().mode == Mode3d.VIEWER && presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && onEngine(() -> engine().scene.findItemById(room.instanceId()) != null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(onEngine(() -> engine().scene.findItemById(furniture.instanceId())));
        assertEquals(2, (int) onEngine(() -> engine().scene.items.size));
        assertEquals(2, presenter.getProjectState().current.project.allConfigurations().size());
        assertEquals(Arrays.asList(furniture), configurations(presenter));
        assertTrue(!presenter.getProjectState().current.project.hasHiddenRoomConfiguration());
        assertEquals(price, barPrice());
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
            org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_ar_tracking, "")));
    }

    /** Back walks the "+" catalog to its root, then closes it, and the next "+" opens at the root; Back at the bare 3D view leaves the configurator. */
    @Test
    public void backClosesTheCatalogPanelThenLeavesTheConfigurator() throws Exception {
        final ProjectPresenter presenter = openSofa();
        final View right = activity.findViewById(R.id.fragment_visualization_right_controls);
        control(right, VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        for (final String step : Arrays.asList("Sofas", "Sofa Bergen")) {
            await(() -> shown(step) != null);
            tap(shown(step));
        }
        await(() -> shown(activity.getString(R.string.furniture_visualize)) != null);
        for (int press = 0; press < 3; press++) {
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Toolbox.ToolboxMode.NO_TOOLBOX, presenter.getToolbox().getMode());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CatalogFragmentTag"));
        assertTrue(!activity.isFinishing());
        control(right, VisualizationControls.ControlButton.ADD_FURNITURE).performClick();
        await(() -> shown("Sofas") != null);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** A tap on the sofa (the middle of the 3D view) selects it; its replace control shows its collection, where a tap replaces it. */
    @Test
    public void theCatalogReplacesTheSelectedFurniture() throws Exception {
        final ProjectPresenter presenter = openSofa();
        final View scene = activity.getSupportFragmentManager().findFragmentById(R.id.activity_container).getView();
        tap(scene.getWidth() / 2f, scene.getHeight() / 2f);
        await(() -> presenter.getProjectState().current.selection.size() == 1);
        final View right = activity.findViewById(R.id.fragment_visualization_right_controls);
        await(() -> ((TalrerelButtonLayout) right).buttonsByType.containsKey(VisualizationControls.ControlButton.REPLACE_FURNITURE));
        control(right, VisualizationControls.ControlButton.REPLACE_FURNITURE).performClick();
        await(() -> shown("Sofa Bergen") != null);
        tap(shown("Sofa Bergen"));
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && "Sofa Bergen".equals(configurations(presenter).get(0).furniture().name()));
        assertEquals(1, configurations(presenter).size());
    }

    /** The rows of the list that shows the view: each row's first text, or "" for a row with none (a section's end). */
    private static List<String> rows(final View shown) {
        View row = shown;
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            row = (View) row.getParent();
        }
        final ViewGroup list = (ViewGroup) row.getParent();
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(firstText(list.getChildAt(i)));
        }
        return rows;
    }

    private static String firstText(final View view) {
        String found = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        for (int i = 0; found.isEmpty() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = firstText(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /**
     * A tap on the legacy sofa's anchor point, which names two slots (seat, back), opens its accessories chooser: each slot
     * lists its own links once, those not carried by default too (the back its backrest; the seat its throw and cushion).
     * The throw tapped takes the cushion's place, the backrest tapped is added: the bar and the recap follow.
     */
    @Test
    public void eachSlotOfAPointOfInterestListsItsOwnAccessories() throws Exception {
        final Configuration bergen = openBergen();
        control(VisualizationControls.ControlButton.POII).performClick();
        tapAnchorPoint(onEngine(() -> engine().scene.items.get(1)));
        await(() -> shown("Throw") != null);
        assertEquals(Arrays.asList("Backrest", "", "Throw", "Cushion"), rows(shown("Throw")));
        tap(shown("Throw"));
        await(() -> "863.00 EUR".equals(barPrice()));
        assertEquals(Arrays.asList("Throw"), names(bergen));
        tap(shown("Backrest"));
        await(() -> "903.00 EUR".equals(barPrice()));
        assertEquals(Arrays.asList("Backrest", "Throw"), names(bergen));
        activity.onBackPressed();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        tap(shown("903.00 EUR"));
        await(() -> shown("404.00 EUR") != null);
    }

    private static List<String> names(final Configuration configuration) {
        final List<String> names = new ArrayList<>();
        for (final com.talrerel.osmose.core.model.objects.server.Accessory accessory : configuration.accessories().values()) {
            names.add(accessory.name());
        }
        Collections.sort(names);
        return names;
    }
}
