/*
 * Drives the recap screen, hosting either the list of selected configurations or the detail of one
 * configuration in a child container. It also shows an action bar whose buttons depend on the
 * screen type and direct-send mode, plus a price summary. onAttach registers the fragment with the
 * configuration service and the RecapController and fetches the sender controller; onDetach undoes
 * all three. The controller reports changes through updateLayout, updatePrice and
 * onSelectionChanged, each of which does nothing while views are not attached. View-bound state
 * lives in RecapViews, attached in onCreateView and detached in onDestroyView.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.interfaces.controllers.RecapController;
import com.talrerel.osmose.android.interfaces.controllers.RecapSender;
import com.talrerel.osmose.android.interfaces.controllers.RecapView;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.util.DirectSendUtils;
import com.talrerel.osmose.android.util.ProjectOpener;
import com.talrerel.osmose.android.util.ViewUtils;
import com.talrerel.osmose.android.util.views.ViewAttachment;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.math.BigDecimal;
import java.util.Map;

public final class RecapFragment
        extends BaseCatalogFragment
        implements RecapView {

    /**
     * Buttons the action bar can show. configureButton maps each one onto one of the two layout
     * buttons, and updateButtonStates ties only ADD_TO_CART, SEND_MAIL and SEND_QUOTE to the
     * selection.
     */
    private enum ButtonAction {
        ADD_TO_CART,
        OPEN_CART,
        OPEN_LINK,
        SEND_MAIL,
        SEND_QUOTE
    }

    /**
     * Package-private so the back-to-list and open-cart click listeners can reach it; set in
     * onAttach and null after onDetach.
     */
    RecapController controller;

    /**
     * Created once with the fragment, but holds view references only while a view exists.
     */
    private final RecapViews views = new RecapViews();
    /**
     * Controller registered under SENDER_IN_ACTIVITY, exposed through getSender.
     */
    private RecapSender sender;

    /**
     * Builds the fragment with NORMAL display mode and the given screen type in its arguments; the
     * screen type decides which buttons onCreateView configures.
     */
    public static RecapFragment newInstance(final ScreenType screenType) {
        final RecapFragment fragment = new RecapFragment();
        final Bundle arguments = new Bundle();
        BaseCatalogFragment.putArguments(arguments, DisplayMode.NORMAL, screenType);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public final void onAttach(final Context context) {
        // super.onAttach runs first because the lookups below read screenType.
        super.onAttach(context);
        // Each registration made here is undone in onDetach, and the sender is told which screen
        // type it serves.
        ApplicationController.getConfigurationService().registerListener(this);
        controller = (RecapController) host.getController(screenType);
        controller.addListener(this);
        sender = (RecapSender) host.getController(ScreenType.SENDER_IN_ACTIVITY);
        sender.setScreenContext(screenType);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on onAttach having set the controller; the project is taken from the
        // configuration service's current project state.
        controller.setProject(ApplicationController.getConfigurationService().getProjectState().current.project);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater,
                                   final ViewGroup container,
                                   final Bundle savedInstanceState) {
        final View fragment = inflater.inflate(R.layout.fragment_recap, container, false);
        // bind views
        views.attach(fragment, savedInstanceState);

        // The count becomes the button bar's weight sum; for example, RECAP_CART configures two
        // buttons, giving a weight sum of 2. Views must already be attached because
        // configureButton writes into them.
        int numberOfButtons = 0;
        switch (screenType) {
            case RECAP_SEND:
                // Mail is offered in every direct-send mode except DISABLED, and the mode is read
                // again for each check. CONNECTOR adds the quote button and LINK the copy-link
                // button, so either gives two buttons, while DISABLED gives none.
                final boolean displayFirstButton = DirectSendUtils.getMode(getContext())
                                                                  .equals(DirectSendUtils.DirectSendMode.DISABLED)
                                                           == false;
                if (displayFirstButton) {
                    ++numberOfButtons;
                    configureButton(ButtonAction.SEND_MAIL);
                }
                if (DirectSendUtils.getMode(getContext()).equals(DirectSendUtils.DirectSendMode.CONNECTOR)) {
                    ++numberOfButtons;
                    configureButton(ButtonAction.SEND_QUOTE);
                }
                if (DirectSendUtils.getMode(getContext()).equals(DirectSendUtils.DirectSendMode.LINK)) {
                    ++numberOfButtons;
                    configureButton(ButtonAction.OPEN_LINK);
                }
                break;
            case RECAP_CART:
                final int cartButtonCount = 2;
                numberOfButtons += cartButtonCount;
                configureButton(ButtonAction.ADD_TO_CART);
                configureButton(ButtonAction.OPEN_CART);
                break;
            case RECAP_ONLY:
                break;
            default:
                // View creation fails with IllegalArgumentException for any screen type other than
                // the three recap types.
                throw new IllegalArgumentException("Unsuported controller : " + screenType.name());
        }
        views.buttonsLayout.setWeightSum(numberOfButtons);

        // bind listeners
        views.backToListButton.setOnClickListener(BackToListClickListener.create(this));

        // update views initial state
        updateLayout();
        // Both updates run after the buttons are configured, so updateLayout can set their enabled
        // state from the selection.
        updatePrice();

        return fragment;
    }

    /**
     * Shows the matching layout button with its label and listener, and records it in
     * buttonsByAction. Actions share the two physical buttons: SEND_MAIL and OPEN_CART use the
     * first, and SEND_QUOTE, OPEN_LINK and ADD_TO_CART use the second.
     */
    private void configureButton(final ButtonAction buttonAction) {
        final String title;
        final View.OnClickListener clickListener;
        final Button button;
        switch (buttonAction) {
            case SEND_MAIL:
                button = views.firstButton;
                title = getString(R.string.recap_direct_send_mail);
                clickListener = SendMailClickListener.getInstance();
                break;
            case SEND_QUOTE:
                button = views.secondButton;
                title = getString(R.string.recap_direct_send_quote);
                clickListener = SendQuoteClickListener.getInstance();
                break;
            case OPEN_LINK:
                button = views.secondButton;
                title = getString(R.string.recap_direct_send_link);
                clickListener = CopyLinkClickListener.create(this);
                break;
            case OPEN_CART:
                button = views.firstButton;
                // Cart labels come from ProjectOpener rather than from string resources.
                title = ProjectOpener.getLabel(getContext(), ProjectOpener.StringKey.OPEN_CART);
                clickListener = OpenCartClickListener.create(this);
                break;
            case ADD_TO_CART:
                button = views.secondButton;
                title = ProjectOpener.getLabel(getContext(), ProjectOpener.StringKey.ADD_TO_CART);
                clickListener = AddToCartClickListener.getInstance();
                break;
            default:
                throw new IllegalArgumentException("Unsuported button : " + buttonAction.name());
        }
        // Only configured buttons are made visible here; nothing in this class hides the others.
        button.setVisibility(View.VISIBLE);
        button.setText(title);
        button.setOnClickListener(clickListener);
        // updateButtonStates consults this map. It is cleared with the views on detach, so buttons
        // are registered again on each view creation.
        views.buttonsByAction.put(buttonAction, button);
    }

    @Override
    public final void onDestroyView() {
        // Releases the view-bound state before the base teardown; updateLayout and updatePrice
        // guard on views.attached for callbacks that arrive without a view.
        views.detach();
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        // Undoes the three registrations from onAttach. After this the controller is null,
        // including for the click listeners that read it.
        ApplicationController.getConfigurationService().unregisterListener(this);
        controller.removeListener(this);
        controller = null;
        sender = null;
        super.onDetach();
    }

    @Override
    public final boolean onBackPressed() {
        final boolean handled;
        // While the state shows the back button, Back returns to the list and is consumed;
        // otherwise the base class decides.
        if (controller.getDisplayState().displayBackButton()) {
            controller.backToList();
            handled = true;
        } else {
            handled = super.onBackPressed();
        }
        return handled;
    }

    @Override
    public final void updateLayout() {
        if (views.attached) {
            // An empty child container means nothing has been shown yet, so transactions use fades
            // instead of slides. For example, the first list display fades in, while a list shown
            // after a detail slides in from the right.
            final boolean firstDisplay = getChildFragmentManager()
                                                 .findFragmentById(R.id.fragment_recap_container)
                                                 == null;

            final RecapController.DisplayState displayState = controller.getDisplayState();
            updateButtonStates();

            // The back button and the action bar are mutually exclusive: when the state shows the
            // back button it fades in and the bar fades out, and the reverse otherwise.
            ViewUtils.AlphaTransition.create(
                    views.backToListButton,
                    displayState.displayBackButton() ? ViewUtils.AnimationType.ALPHA_IN : ViewUtils.AnimationType.ALPHA_OUT)
                                     .start();
            ViewUtils.AlphaTransition.create(
                    views.buttonsLayout,
                    displayState.displayBackButton() ? ViewUtils.AnimationType.ALPHA_OUT : ViewUtils.AnimationType.ALPHA_IN)
                                     .start();

            if (displayState.hasContent()) {
                ViewUtils.AlphaTransition.create(views.emptyView, ViewUtils.AnimationType.ALPHA_OUT).start();
                if (displayState.displayList()) {
                    // A new list fragment replaces the container on every call in list state, even
                    // if a list is already shown. It gets the same screen type, so it resolves the
                    // same controller.
                    final ConfigurationsRecapFragment listFragment = new ConfigurationsRecapFragment();
                    final Bundle listArguments = new Bundle();
                    ConfigurationsRecapFragment.putArguments(listArguments, DisplayMode.NORMAL, screenType);
                    listFragment.setArguments(listArguments);
                    getChildFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    firstDisplay ? android.R.anim.fade_in : R.anim.slide_in_right,
                                    firstDisplay ? android.R.anim.fade_out : R.anim.slide_out_right
                            )
                            .replace(
                                    R.id.fragment_recap_container,
                                    listFragment
                            )
                            .commit();
                } else {
                    // In detail state the controller is expected to hold a selected item, since
                    // get() on an absent optional throws. The configuration reaches
                    // ConfigurationRecapFragment under its argument key, spelled out here as a
                    // literal.
                    final Configuration configuration = controller.getSelectedItem().get();
                    final ConfigurationRecapFragment itemFragment = new ConfigurationRecapFragment();
                    final Bundle itemArguments = new Bundle();
                    ConfigurationRecapFragment.putArguments(itemArguments, DisplayMode.NORMAL, screenType);
                    itemArguments.putSerializable("tool_recap_item_configuration_key", configuration);
                    itemFragment.setArguments(itemArguments);
                    getChildFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    firstDisplay ? android.R.anim.fade_in : R.anim.slide_in_left,
                                    firstDisplay ? android.R.anim.fade_out : R.anim.slide_out_left
                            )
                            .replace(
                                    R.id.fragment_recap_container,
                                    itemFragment
                            )
                            .commit();
                }
            } else {
                // With no content, any child fragment is removed and the empty view fades in; if
                // the container is already empty, only the fade runs.
                final Fragment previouslyDisplayed = getChildFragmentManager().findFragmentById(R.id.fragment_recap_container);
                if (previouslyDisplayed != null) {
                    getChildFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    firstDisplay ? android.R.anim.fade_in : R.anim.slide_in_left,
                                    firstDisplay ? android.R.anim.fade_out : R.anim.slide_out_left
                            )
                            .remove(previouslyDisplayed)
                            .commit();
                }
                ViewUtils.AlphaTransition.create(views.emptyView, ViewUtils.AnimationType.ALPHA_IN).start();
            }
        }
    }

    @Override
    public final void updatePrice() {
        if (views.attached) {
            final RecapController.DisplayState displayState = controller.getDisplayState();
            boolean displayPrice = false;
            // The price block is shown if at least one selection, selected or not, has furniture
            // and allows its price to be displayed.
            for (final Map.Entry<Configuration, Boolean> configurationEntry : controller.getSelections().entrySet()) {
                if (configurationEntry.getKey().hasFurniture()
                    && configurationEntry.getKey().displayPrice()) {
                    displayPrice = true;
                    break;
                }
            }
            views.priceContainer.setVisibility(displayPrice ? View.VISIBLE : View.GONE);
            if (displayPrice) {
                // A dash stands for no price. It stays when there is no content, or in list state
                // when nothing is selected.
                String priceAsString = "-";
                if (displayState.hasContent()) {
                    if (displayState.displayList()) {
                        if (controller.hasSelection()) {
                            // Sums the totals of selected entries only, and keeps the catalog of
                            // the last one seen for formatting. For example, {A=true 10.50,
                            // B=false 5, C=true 4.50} gives 15.00 in C's catalog.
                            // BigDecimal.equals compares scale as well, so only a zero total with
                            // scale 0 falls back to the dash.
                            BigDecimal currentTotal = BigDecimal.ZERO;
                            Catalog currentCatalog = null;
                            for (final Map.Entry<Configuration, Boolean> selection : controller.getSelections()
                                                                                               .entrySet()) {
                                if (selection.getValue()) {
                                    currentTotal = currentTotal.add(selection.getKey().prices().total());
                                    currentCatalog = selection.getKey().furniture().catalog();
                                }
                            }
                            priceAsString = currentTotal.equals(BigDecimal.ZERO) || currentCatalog == null
                                            ? "-"
                                            : Model.instance().priceAsStringWithMoneySymbol(currentCatalog, currentTotal);
                        }
                    } else {
                        // Detail state prices only the selected configuration, using its own
                        // formatted total when its displayPrice flag allows it.
                        final Configuration configuration = controller.getSelectedItem().get();
                        priceAsString = configuration.displayPrice() ? configuration.prices().totalAsString() : "-";
                    }
                }
                views.priceView.setText(priceAsString);
                // The label reads as an item total only in the DETAILS_FROM_LIST state; every
                // other state uses the overall total label.
                views.priceLabelView.setText(
                        getString(
                                displayState.equals(RecapController.DisplayState.DETAILS_FROM_LIST)
                                        ? R.string.recap_item_total
                                        : R.string.recap_total
                        )
                         );
            }
        }
    }

    @Override
    public final void onSelectionChanged(final boolean clear) {
        // Only a clearing change touches the buttons here; other selection changes leave them as
        // they are.
        if (views.attached && clear) {
            updateButtonStates();
        }
    }

    @Override
    public final RecapSender getSender() {
        // Null before onAttach and after onDetach.
        return sender;
    }

    private void updateButtonStates() {
        // OPEN_CART and OPEN_LINK are not in this list, so they stay clickable with an empty
        // selection. Actions that were never configured have no map entry and are skipped.
        final boolean enabled = controller.hasSelection();
        for (final ButtonAction buttonAction : Lists.newArrayList(
                ButtonAction.ADD_TO_CART,
                ButtonAction.SEND_MAIL,
                ButtonAction.SEND_QUOTE
        )) {
            final View button = views.buttonsByAction.get(buttonAction);
            if (button != null) {
                button.setEnabled(enabled);
            }
        }
    }

    /**
     * Holds every widget of fragment_recap plus the action-to-button map. onAttach2 resolves the
     * widgets from the inflated layout, and onDetach2 nulls them and empties the map so they are
     * released with the layout.
     */
    private static final class RecapViews
            extends ViewAttachment {
        private View emptyView;
        private View priceContainer;
        private TextView priceView;
        private TextView priceLabelView;
        private Button backToListButton;
        private LinearLayout buttonsLayout;
        private Button firstButton;
        private Button secondButton;
        /**
         * Filled by configureButton and read by updateButtonStates.
         */
        private final Map<ButtonAction, Button> buttonsByAction = Maps.newHashMap();

        @Override
        public final void onAttach2(final View view,
                               final Bundle savedInstanceState) {
            emptyView = view.findViewById(R.id.fragment_recap_empty);
            priceView = (TextView) view.findViewById(R.id.fragment_recap_price);
            priceLabelView = (TextView) view.findViewById(R.id.fragment_recap_price_label);
            priceContainer = view.findViewById(R.id.fragment_recap_price_container);
            backToListButton = (Button) view.findViewById(R.id.fragment_recap_backtolist);
            buttonsLayout = (LinearLayout) view.findViewById(R.id.fragment_recap_buttons_cart);
            firstButton = (Button) view.findViewById(R.id.fragment_recap_first_button);
            secondButton = (Button) view.findViewById(R.id.fragment_recap_second_button);
        }

        @Override
        public final void onDetach2() {
            emptyView = null;
            priceView = null;
            priceLabelView = null;
            priceContainer = null;
            backToListButton = null;
            buttonsLayout = null;
            firstButton = null;
            secondButton = null;
            buttonsByAction.clear();
        }
    }

}
