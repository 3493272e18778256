package com.talrerel.osmose.android.activities.partchooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.interfaces.controllers.RecapController;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.util.DirectSendUtils;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.app.toolbox.Toolbox;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;
import com.talrerel.stubs.apiserver.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The configurator's chrome and recap, over two sofas opened from the synced catalog. */
@RunWith(RobolectricTestRunner.class)
public class VisualizationChromeTest {

    private ApiServer server;
    private ActivityController<VisualizationActivity> configurator;
    private final List<ActionSource.ActionType> handedOn = new ArrayList<>();
    private final ActionSource configurator3d = handedOn::add;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        if (configurator != null) {
            // The configurator outlives the test: its panels close for the next one.
            ApplicationController.getConfigurationService().getToolbox().setMode(Toolbox.ToolboxMode.NO_TOOLBOX);
            configurator.pause().stop().destroy();
        }
        ReflectionHelpers.setStaticField(DirectSendUtils.class, "mode", null);
        ApplicationController.getConfigurationService().unregisterListener(configurator3d);
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Intent started(final Class<?> activity) {
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (next.getComponent() != null && activity.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    private static void load(final long furniture, final ConfigLoadOptions.ConfigLoadMode mode) {
        final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
        ConfiguratorHelper.loadConfigurations(furniture, Optional.absent(), subscriptions,
            found -> ConfiguratorLauncher.loadConfiguration(subscriptions, found, mode, Optional.absent(),
                error -> { throw new AssertionError(error); }),
            error -> { throw new AssertionError(error); });
    }

    /** Syncs the stand-in's catalog, opens the sofa as the datasheet does, then adds a second sofa. */
    private VisualizationActivity openTwoSofas() throws Exception {
        File root = new File("").getAbsoluteFile();
        while (!new File(root, "stubs/api-server").isDirectory()) {
            root = root.getParentFile();
        }
        server = new ApiServer(new File(root, "stubs/api-server"), 8766);
        server.start();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class),
            Robolectric.buildService(CacheService.class).create().get().onBind(new Intent()));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        final Intent[] home = new Intent[1];
        await(() -> (home[0] = home[0] != null ? home[0] : started(HomeActivity.class)) != null);
        load(100L, ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG);
        final Intent[] visualization = new Intent[1];
        await(() -> (visualization[0] = visualization[0] != null ? visualization[0] : started(VisualizationActivity.class)) != null);
        configurator = Robolectric.buildActivity(VisualizationActivity.class, visualization[0]).setup();
        await(SceneLoader::isReady);
        final ProjectPresenter presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && presenter.getProjectState().current.project.basicConfigurations().size() == 1);
        load(100L, ConfigLoadOptions.ConfigLoadMode.ADD_CONFIGURATIONS);
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && presenter.getProjectState().current.project.basicConfigurations().size() == 2);
        ApplicationController.getConfigurationService().registerListener(configurator3d);
        return configurator.get();
    }

    /** Opens the recap of a screen type as the configurator's recap panel does (MainVisualizationFragment.showRecap). */
    private RecapFragment recap(final VisualizationActivity activity, final ScreenType type) {
        if (activity.getController(ScreenType.RECAP_SEND) == null) {
            activity.addController(ScreenType.RECAP_SEND, new RecapController(ScreenType.RECAP_SEND));
        }
        final RecapFragment recap = RecapFragment.newInstance(type);
        activity.getSupportFragmentManager().beginTransaction()
            .add(R.id.visualization_toolbox_left_container, recap, "tooladdtocart_fragment_tag").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return recap;
    }

    private static String text(final VisualizationActivity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView laidOut(final VisualizationActivity activity) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        return list;
    }

    /**
     * The cart recap lists both sofas with their total; a row opens its detail, back returns to
     * the list; an unticked row leaves the total; add to cart goes to the configurator, open cart to the cart's sender.
     */
    @Test
    public void theRecapListsDetailsAndTotalsTheConfigurations() throws Exception {
        final VisualizationActivity activity = openTwoSofas();
        final RecapFragment recap = recap(activity, ScreenType.RECAP_CART);
        final List<Configuration> configurations = new ArrayList<>(recap.controller.getSelections().keySet());
        final Configuration sofa = configurations.get(0);
        final Configuration second = configurations.get(1);
        final BigDecimal both = sofa.prices().total().add(second.prices().total());
        assertEquals(Model.instance().priceAsStringWithMoneySymbol(sofa.furniture().catalog(), both),
            text(activity, R.id.fragment_recap_price));
        assertEquals(activity.getString(R.string.recap_total), text(activity, R.id.fragment_recap_price_label));
        final RecyclerView list = laidOut(activity);
        assertEquals(2, list.getAdapter().getItemCount());

        // A row opens the configuration's detail; back to the list shows both again.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second.prices().totalAsString(), text(activity, R.id.fragment_recap_price));
        assertEquals(activity.getString(R.string.recap_item_total), text(activity, R.id.fragment_recap_price_label));
        activity.findViewById(R.id.fragment_recap_backtolist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, laidOut(activity).getAdapter().getItemCount());

        // The sofa unticked, the total is the second one's; nothing ticked, nothing to add to the cart.
        ((android.widget.CheckBox) laidOut(activity).getChildAt(0).findViewById(R.id.item_recap_configuration_selection)).setChecked(false);
        assertEquals(Model.instance().priceAsStringWithMoneySymbol(second.furniture().catalog(), second.prices().total()),
            text(activity, R.id.fragment_recap_price));
        final Button openCart = activity.findViewById(R.id.fragment_recap_first_button);
        final Button addToCart = activity.findViewById(R.id.fragment_recap_second_button);
        assertEquals(activity.getString(R.string.recap_add_to_cart), addToCart.getText().toString());
        addToCart.performClick();
        ((android.widget.CheckBox) laidOut(activity).getChildAt(1).findViewById(R.id.item_recap_configuration_selection)).setChecked(false);
        assertFalse(addToCart.isEnabled());
        assertEquals(activity.getString(R.string.recap_open_cart), openCart.getText().toString());
        openCart.performClick();
        assertTrue(handedOn.contains(ActionSource.ActionType.ADD_TO_CART));
        // The cart's sender (CartFragment) starts the cart's send steps: the store password first.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SENDER_IN_ACTIVITY-SenderControllerDialog-PASSWORD"));
    }

    /**
     * The direct-send recap: mail and quote (both enabled while something is ticked) hand their
     * action on; in the link mode the link is copied.
     */
    @Test
    public void theSendRecapMailsQuotesAndCopiesTheLink() throws Exception {
        final VisualizationActivity activity = openTwoSofas();
        recap(activity, ScreenType.RECAP_SEND);
        final Button mail = activity.findViewById(R.id.fragment_recap_first_button);
        final Button quote = activity.findViewById(R.id.fragment_recap_second_button);
        assertEquals(activity.getString(R.string.recap_direct_send_quote), quote.getText().toString());
        assertTrue(mail.isEnabled());
        assertTrue(quote.isEnabled());
        mail.performClick();
        quote.performClick();
        assertEquals("[DIRECT_SEND_MAIL, DIRECT_SEND_QUOTE]", handedOn.toString());
        // The sender (CartFragment) asks the client's address for the mail.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SENDER_IN_ACTIVITY-SenderControllerDialog-EMAIL"));

        ReflectionHelpers.setStaticField(DirectSendUtils.class, "mode", DirectSendUtils.DirectSendMode.LINK);
        recap(activity, ScreenType.RECAP_SEND);
        final ArrayList<View> links = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(links, activity.getString(R.string.recap_direct_send_link),
            View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNotNull(clipboard.getPrimaryClip());
        assertEquals(activity.getString(R.string.recap_direct_send_link_value),
            clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
