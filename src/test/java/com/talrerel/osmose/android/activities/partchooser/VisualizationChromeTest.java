package com.talrerel.osmose.android.activities.partchooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.cart.OpenedConfigurator;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.DirectSendUtils;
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
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.visualization.gdxengine.core.EngineFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The configurator's chrome and recap, over sofas opened from the synced catalog. */
@RunWith(RobolectricTestRunner.class)
public class VisualizationChromeTest extends OpenedConfigurator {

    private final List<ActionSource.ActionType> handedOn = new ArrayList<>();
    private final ActionSource configurator3d = handedOn::add;

    @After
    public void closePanels() {
        if (configurator != null) {
            // The configurator outlives the test: its panels close for the next one.
            ApplicationController.getConfigurationService().getToolbox().setMode(Toolbox.ToolboxMode.NO_TOOLBOX);
            ((ProjectPresenter) ApplicationController.getConfigurationService()).setMode(Mode3d.VIEWER);
        }
        ReflectionHelpers.setStaticField(DirectSendUtils.class, "mode", null);
        ApplicationController.getConfigurationService().unregisterListener(configurator3d);
    }

    private static void load(final long furniture, final ConfigLoadOptions.ConfigLoadMode mode) {
        final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
        ConfiguratorHelper.loadConfigurations(furniture, Optional.absent(), subscriptions,
            found -> ConfiguratorLauncher.loadConfiguration(subscriptions, found, mode, Optional.absent(),
                error -> { throw new AssertionError(error); }),
            error -> { throw new AssertionError(error); });
    }

    /** Syncs the stand-in's catalog, opens the sofa as the datasheet does, then adds more sofas. */
    private VisualizationActivity open(final int sofas) throws Exception {
        final ProjectPresenter presenter = openSofa();
        for (int count = 2; count <= sofas; count++) {
            load(100L, ConfigLoadOptions.ConfigLoadMode.ADD_CONFIGURATIONS);
            final int expected = count;
            await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
                && presenter.getProjectState().current.project.basicConfigurations().size() == expected);
        }
        ApplicationController.getConfigurationService().registerListener(configurator3d);
        return activity;
    }

    /** The recap panel the configurator shows (MainVisualizationFragment.showRecap). */
    private static RecapFragment recap(final VisualizationActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (RecapFragment) activity.getSupportFragmentManager().findFragmentByTag("tooladdtocart_fragment_tag");
    }

    private static View control(final VisualizationActivity activity, final VisualizationControls.ControlButton button) {
        final TalrerelButtonLayout.ButtonHolder holder =
            ((TalrerelButtonLayout) activity.findViewById(R.id.fragment_visualization_left_controls)).buttonsByType.get(button);
        return clickable(TalrerelButtonLayout.ButtonHolder.getButtonView(holder));
    }

    private static String text(final VisualizationActivity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(final View parent, final int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static RecyclerView laidOut(final VisualizationActivity activity) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        return list;
    }

    /**
     * The configurator on a sofa: the 3D view with the model loaded, the viewer's controls, the top
     * bar with the project's price; its AR switch shows the AR help until the AR view is loaded and the tracker's licence refusal.
     */
    @Test
    public void theConfiguratorShowsTheSofaWithItsControlsAndPriceBar() throws Exception {
        final VisualizationActivity activity = open(1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_container) instanceof EngineFragment);
        final TalrerelButtonLayout left = activity.findViewById(R.id.fragment_visualization_left_controls);
        final TalrerelButtonLayout right = activity.findViewById(R.id.fragment_visualization_right_controls);
        assertTrue(left.buttonsByType.keySet().containsAll(Arrays.asList(VisualizationControls.ControlButton.RESET,
            VisualizationControls.ControlButton.SWITCH_AR, VisualizationControls.ControlButton.PHOTO,
            VisualizationControls.ControlButton.DIRECT_SEND, VisualizationControls.ControlButton.CART)));
        assertTrue(right.buttonsByType.keySet().containsAll(Arrays.asList(VisualizationControls.ControlButton.THEMES,
            VisualizationControls.ControlButton.ADD_FURNITURE)));
        // The top bar of the mode's layout (one of an earlier mode may still be fading out).
        final View bar = ((TalrerelButtonLayout) activity.findViewById(R.id.fragment_visualization_top_controls))
            .buttonsByType.get(VisualizationControls.ControlButton.TOP_VIEW).view;
        await(() -> "499.00 EUR".equals(text(bar, R.id.fragment_visualization_controls_secondary_label)));
        assertEquals(activity.getString(R.string.indicative_price), text(bar, R.id.fragment_visualization_controls_price_legend));
        assertEquals(Model.instance().text(Strings.CONFIGURATOR_SELECTION_NONE),
            text(bar, R.id.fragment_visualization_controls_selection_label));

        control(activity, VisualizationControls.ControlButton.SWITCH_AR).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null
            && ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_ar_tracking, "")));
        assertEquals(Mode3d.AR, ApplicationController.getConfigurationService().getProjectState().mode);
        // The AR help closes once the AR view is loaded.
        await(() -> !activity.findViewById(R.id.fragment_visualization_help_ar_loadingimage).isShown());
    }

    /**
     * The cart recap lists both sofas with their total; a row opens its detail, back returns to
     * the list; an unticked row leaves the total; add to cart goes to the configurator, open cart to the cart's sender.
     */
    @Test
    public void theRecapListsDetailsAndTotalsTheConfigurations() throws Exception {
        final VisualizationActivity activity = open(2);
        // The top bar's price opens the cart recap.
        activity.findViewById(R.id.fragment_visualization_controls_price_layout).performClick();
        final RecapFragment recap = recap(activity);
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
        final VisualizationActivity activity = open(2);
        control(activity, VisualizationControls.ControlButton.DIRECT_SEND).performClick();
        recap(activity);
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

        // In the link mode the send recap, closed and opened again, copies the link.
        ReflectionHelpers.setStaticField(DirectSendUtils.class, "mode", DirectSendUtils.DirectSendMode.LINK);
        control(activity, VisualizationControls.ControlButton.DIRECT_SEND).performClick();
        recap(activity);
        control(activity, VisualizationControls.ControlButton.DIRECT_SEND).performClick();
        recap(activity);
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
