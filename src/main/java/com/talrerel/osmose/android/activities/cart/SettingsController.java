/*
 * Builds the settings screen as an ordered list of setting items and drives the dialogs that go
 * with it. Each row is bound to getter and setter lambdas over AppSettings, ResourceUtils and
 * related stores, and the list is shown through the activity's SETTINGS panel. showPasswordPrompt
 * is the entry point: in store mode it opens an unlock password dialog and builds an empty list,
 * and onPasswordAccepted builds the full list once the password matches. Dialogs are found again
 * by DialogTag tags, so reattachDialogListeners and detachDialogListeners can set or clear their
 * listener fields. buildItems rebuilds items and refreshableItems together, refreshItems re-reads
 * the refreshable subset, and logout, cache update and full download each go through a
 * confirmation dialog before the splash screen restarts.
 */
package com.talrerel.osmose.android.activities.cart;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.talrerel.osmose.android.activities.AboutActivity;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.MessageDialog;
import com.talrerel.osmose.android.activities.dialogs.PasswordDialog;
import com.talrerel.osmose.android.activities.dialogs.TermsOfUseDialog;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.items.ButtonItem;
import com.talrerel.osmose.android.navigation.items.DownloadItem;
import com.talrerel.osmose.android.navigation.items.HeaderItem;
import com.talrerel.osmose.android.navigation.items.NumberItem;
import com.talrerel.osmose.android.navigation.items.SettingItem;
import com.talrerel.osmose.android.navigation.items.SliderItem;
import com.talrerel.osmose.android.navigation.items.SpacerItem;
import com.talrerel.osmose.android.navigation.items.SpinnerItem;
import com.talrerel.osmose.android.navigation.items.ToggleItem;
import com.talrerel.osmose.android.navigation.items.ValueItem;
import com.talrerel.osmose.android.ui.callbacks.PasswordCallback;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.presentation.views.SettingsView;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.CoefficientLimits;
import com.talrerel.osmose.android.util.FilterLimits;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ScreenUtils;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.core.analytics.ApplicationConfig;
import com.talrerel.osmose.core.app.toolbox.OpenAvailability;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;
import com.talrerel.osmose.core.model.enums.enums_3d.Mode3d;
import com.talrerel.osmose.core.model.objects.server.Catalog;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * This fragment maintains a panel allowing to manage the settings.
 */
public final class SettingsController extends BaseFragment implements SettingsView, PasswordCallback {

    /**
     * Display mode of the settings items.
     */
    private final int displayMode;


    /**
     * Refresh listener.
     */
    SettingsView.RefreshListener refreshListener;

    /**
     * Dialogs tags.
     */
    private enum DialogTag {
        /**
         * There are five constants, one for each dialog this controller tags.
         * detachDialogListeners walks all of them, so any new tagged dialog needs a constant here
         * if its listeners are to be cleared.
         */
        DOWNLOAD_ALL, LOGOUT, PASSWORD_STORE_MODE, PASSWORD_UNLOCK, UPDATE;

        /**
         * Builds the tag by putting a fixed prefix in front of the constant name, so LOGOUT gives
         * "SettingsControllerDialog-LOGOUT" before makeTag. show and findFragmentByTag must both
         * go through this method, or a restored dialog would not be found again.
         */
        public final String tag(final BaseFragment fragment) {
            return fragment.makeTag("SettingsControllerDialog-" + name());
        }
    }

    /**
     * Items to display.
     */
    private final List<SettingItem> items = Lists.newArrayList();

    /**
     * Items refreshed by {@link #refreshItems()}.
     */
    private final List<SettingItem> refreshableItems = new ArrayList<>(10);


    /**
     * Logout listener.
     */
    final DialogInterface.OnClickListener logoutListener = SettingsDialogClickListener.create(this);

    /**
     * The logout dialog's buttons: credentials, user settings and the downloaded files are
     * cleared before the splash screen starts.
     */
    static void onDialogClick(final SettingsController controller, final DialogInterface dialog, final int which) {
        // Only the positive button logs out; any other button value changes nothing. On confirm,
        // AppSettings.clearUserData runs, then the session token is set to null and the file cache
        // is cleared, all before the splash screen is started on the controller's activity.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            AppSettings.clearUserData();
            ApiManager.getSession().token = null;
            FileCache.clearCache();
            SplashScreenActivity.start(controller.activity);
        }
    }

    /** The logout button: asks to confirm. */
    static void onPrimaryViewClick(final SettingsController controller, final View view) {
        // The confirmation dialog gets logoutListener after creation and is shown under the LOGOUT
        // tag. That tag is how reattachDialogListeners finds it and sets the same listener again
        // once the dialog is restored.
        final MessageDialog dialog = MessageDialog.newInstance(true,
                controller.getString(R.string.disconnection_dialog_title),
                controller.getString(R.string.disconnection_dialog_message),
                controller.getString(R.string.disconnection_dialog_button_ok));
        dialog.clickListener = controller.logoutListener;
        dialog.show(controller.activity.getSupportFragmentManager(), DialogTag.LOGOUT.tag(controller));
    }

    /** The cache update button, beside the logout one: asks to confirm. */
    static void onSecondaryViewClick(final SettingsController controller, final View view) {
        // Follows the same pattern as the logout confirmation, with updateListener and the UPDATE
        // tag; the listener restarts the splash screen in FORCE_UPDATE mode.
        final MessageDialog dialog = MessageDialog.newInstance(false,
                controller.getString(R.string.update_dialog_title),
                controller.getString(R.string.update_dialog_message),
                controller.getString(R.string.update_dialog_button_ok));
        dialog.clickListener = controller.updateListener;
        dialog.show(controller.activity.getSupportFragmentManager(), DialogTag.UPDATE.tag(controller));
    }

    /**
     * Update listener.
     */
    final DialogInterface.OnClickListener updateListener = (dialog, which) -> {
        // Only a positive press starts the splash screen in FORCE_UPDATE download mode; any other
        // button value does nothing here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SplashScreenActivity.startWithDownloadMode(activity, SplashScreenActivity.SplashscreenDownloadMode.FORCE_UPDATE);
        }
    };

    /**
     * Download All listener.
     */
    final DialogInterface.OnClickListener downloadAllListener = (dialog, which) -> {
        // Uses the same check as the update listener but with OFFLINE_MODE. The download-all
        // item's confirmation dialog is the one that uses it.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            SplashScreenActivity.startWithDownloadMode(activity, SplashScreenActivity.SplashscreenDownloadMode.OFFLINE_MODE);
        }
    };

    /**
     * Password dialog listener.
     */
    private final DialogInterface.OnClickListener passwordUnlockListener = (dialog, which) -> {
        // The unlock dialog is not cancelable, so a negative press is handled here through
        // activity.onBackPressed. Without this, the settings list, still empty in store mode,
        // would stay on screen.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            activity.onBackPressed();
        }
    };

    /**
     * Store mode password dialog listener.
     */
    final DialogInterface.OnClickListener storeModeListener = (dialog, which) -> {
        // Cancelling the store-mode password leaves STORE_MODE unchanged, but the toggle has
        // already flipped on screen. refreshAll makes the rows read their getters again, so the
        // toggle shows the stored value. The null check is there because setRefreshListener may
        // not have been called yet.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (refreshListener != null) {
                refreshListener.refreshAll();
            }
        }
    };


    /**
     * Class constructor.
     *
     * @param type fragment type
     */
    public SettingsController(final ScreenFragment.ScreenType type) {
        super(type);
        // Only SETTINGS_IN_ACTIVITY maps to IN_ACTIVITY; every other screen type passed in gets
        // IN_PANEL. The field is final, so the mode is fixed for the life of the controller.
        displayMode = type == ScreenFragment.ScreenType.SETTINGS_IN_ACTIVITY ? SettingsView.DisplayModes.IN_ACTIVITY : SettingsView.DisplayModes.IN_PANEL;

    }

    @Override
    public void resetToNormal() {
        // Only the base catalog display mode goes back to NORMAL; the item lists are not touched.
        setDisplayMode(BaseCatalogFragment.DisplayMode.NORMAL);

    }

    @Override
    public void setRefreshListener(final SettingsView.RefreshListener listener) {
        // The listener may be null or replaced at any time, and every use in this class checks for
        // null first.
        refreshListener = listener;

    }

    @Override
    public void showPasswordPrompt() {
        // STORE_MODE is read once, so the decision to prompt and the argument given to buildItems
        // always come from the same value.
        final boolean storeMode = AppSettings.getBooleanParameter("STORE_MODE");

        // Password prompt
        if (storeMode) {
            // If a dialog already exists under the PASSWORD_UNLOCK tag, for example one restored
            // after recreation, no new one is created. Repeated calls therefore never stack two
            // prompts, and the existing dialog gets its listeners back through
            // reattachDialogListeners.
            if ((PasswordDialog) activity.getSupportFragmentManager().findFragmentByTag(
                        DialogTag.PASSWORD_UNLOCK.tag(this)) == null) {
                // The DialogTag passed last comes back as the params argument of
                // onPasswordAccepted. That is how an accepted password is routed to the unlock
                // branch rather than the store-mode one.
                final PasswordDialog passwordDialog = PasswordDialog.newInstance(
                        getString(R.string.settings_password_check_dialog_title),
                        getString(R.string.settings_password_check_dialog_message),
                        getString(R.string.settings_password_check_dialog_positive), DialogTag.PASSWORD_UNLOCK);
                // Because the dialog is not cancelable, back presses and outside taps do not
                // dismiss it, and the prompt can only be left through its buttons.
                passwordDialog.setCancelable(false);
                passwordDialog.show(activity.getSupportFragmentManager(), DialogTag.PASSWORD_UNLOCK.tag(this));
                // The listeners are set right after show. show only commits a fragment
                // transaction, so they are in place before the dialog can receive a press.
                passwordDialog.clickListener = passwordUnlockListener;
                passwordDialog.passwordListener = this;
            }
        }

        // In store mode the list is built empty, so only the panel shows. The full list is built
        // in onPasswordAccepted once the unlock password matches.
        buildItems(!storeMode);
    }

    @Override
    public int getDisplayMode() {
        return displayMode;

    }

    @Override
    public List<SettingItem> getItems() {
        // Returns the live list, not a copy. buildItems clears and refills this same instance, so
        // anyone holding it sees each rebuild.
        return items;

    }

    /**
     * Re-attaches dialog listeners to the activity.
     */
    @Override
    public void reattachDialogListeners() {
        // Dialogs handled by the base class are rebound first, then the ones this class tags.
        super.rebindDialogs();

        // A dialog restored by the FragmentManager is a new object and does not carry the listener
        // fields. Each dialog found by tag therefore gets the same field listener it was first
        // shown with, and a tag with no dialog is skipped.
        final FragmentManager fm = activity.getSupportFragmentManager();

        //
        // Logout dialog
        final MessageDialog logoutDialog =
                (MessageDialog) fm.findFragmentByTag(DialogTag.LOGOUT.tag(this));
        if (logoutDialog != null) {
            logoutDialog.clickListener = logoutListener;
        }

        //
        // Update dialog
        final MessageDialog updateDialog =
                (MessageDialog) fm.findFragmentByTag(DialogTag.UPDATE.tag(this));
        if (updateDialog != null) {
            updateDialog.clickListener = updateListener;
        }

        //
        // Download All dialog
        final MessageDialog downloadAllDialog =
                (MessageDialog) fm.findFragmentByTag(DialogTag.DOWNLOAD_ALL.tag(this));
        if (downloadAllDialog != null) {
            downloadAllDialog.clickListener = downloadAllListener;
        }

        //
        // Password dialogs
        final PasswordDialog passwordUnlockDialog =
                (PasswordDialog) fm.findFragmentByTag(DialogTag.PASSWORD_UNLOCK.tag(this));
        // Both password dialogs also need this controller as passwordListener, because
        // isPasswordValid and onPasswordAccepted are implemented here.
        if (passwordUnlockDialog != null) {
            passwordUnlockDialog.clickListener = passwordUnlockListener;
            passwordUnlockDialog.passwordListener = this;
        }
        final PasswordDialog passwordStoreModeDialog =
                (PasswordDialog) fm.findFragmentByTag(DialogTag.PASSWORD_STORE_MODE.tag(this));
        // The store-mode dialog gets storeModeListener back, so a cancel after recreation still
        // resets the toggle on screen.
        if (passwordStoreModeDialog != null) {
            passwordStoreModeDialog.clickListener = storeModeListener;
            passwordStoreModeDialog.passwordListener = this;
        }

    }

    /**
     * Detaches dialog listeners to the activity.
     */
    @Override
    public void detachDialogListeners() {
        // Both listeners are cleared so the dialogs no longer reference this controller.
        final FragmentManager fm = activity.getSupportFragmentManager();

        // Every DialogTag is checked, including dialogs never shown; findFragmentByTag returns
        // null for those, and they are skipped.
        for (final DialogTag tag : DialogTag.values()) {
            final BaseDialogFragment dialog =
                    (BaseDialogFragment) fm.findFragmentByTag(tag.tag(this));
            if (dialog != null) {
                // Dropping clickListener, and passwordListener on password dialogs, removes the
                // references these dialogs hold to this controller's lambdas and to the controller
                // itself.
                dialog.clickListener = null;
                // Reset password listener
                if (dialog instanceof PasswordDialog) {
                    ((PasswordDialog) dialog).passwordListener = null;
                }
            }
        }

    }

    @Override
    public void onPasswordAccepted(final Object params) {
        // params is the DialogTag given to PasswordDialog.newInstance. DOWNLOAD_ALL, LOGOUT and
        // UPDATE match no case and do nothing.
        switch ((DialogTag) params) {
        case PASSWORD_UNLOCK:
            // On unlock, the full list replaces the empty store-mode list, then refreshItems
            // re-reads the refreshable rows and asks for a full redraw.
            buildItems(true);
            refreshItems();
            break;
        case PASSWORD_STORE_MODE:
            // Store mode is written only after the password matches; flipping the toggle alone
            // never turns it on.
            applyStoreMode(true);
            break;
        }

    }

    @Override
    public boolean isPasswordValid(final CharSequence s) {
        // The entered text is compared with the stored password after both go through
        // Strings.nullToEmpty. s
        // must not be null, because toString() is called on it.
        return Strings.nullToEmpty(AppSettings.getPassword().orNull())
               .equals(Strings.nullToEmpty(s.toString()));

    }

    /**
     * Build the items of the settings according to the permissions.
     */
    private void buildItems(final boolean checkPassword) {
        // Both lists are cleared first, so a second call replaces the rows instead of appending to
        // them. With checkPassword false, both lists stay empty.
        items.clear();
        refreshableItems.clear();

        if (checkPassword) {

            //
            // General section
            items.add(new SpacerItem(items.size()));
            // Each item's id is items.size() taken just before it is added, so an id equals the
            // item's index in items. The slider setters rely on this when they call refreshItem
            // with their id.
            items.add(new HeaderItem(items.size(), getString(R.string.settings_general)));
            // Basic auth
            final String defaultEmail = getString(R.string.default_login);
            final String defaultPassword = getString(R.string.default_password);
            // The login row is added only when either the default login resource or the default
            // password resource is empty. When both are set, no login row appears.
            if (defaultEmail.isEmpty() || defaultPassword.isEmpty()) {
                items.add(new ValueItem(items.size(), getString(
                                            R.string.settings_general_login), AppSettings.getLogin().get()));
            }
            // Help mode
            items.add(new ToggleItem(items.size(),
                                     getString(R.string.settings_general_help),
                                     AppSettings::isHelpEnabled,
                                     (button, checked) -> AppSettings.setHelpEnabled(checked)
                                    ));
            // About, with the terms of use beside it
            final ButtonItem about = new ButtonItem(items.size(),
                                     getString(R.string.settings_general_about_button),
                                     view -> activity.startActivity(new Intent(activity, AboutActivity.class))
                                    );
            // The about row has a second button. Its listener shows the terms dialog under the
            // plain tag "TermsOfUseDialog", which no DialogTag covers, so the attach and detach
            // methods leave it alone.
            about.secondaryLabel = getString(R.string.settings_general_terms_button);
            about.secondaryListener = view -> TermsOfUseDialog.newInstance(getString(R.string.settings_general_terms_button),
                    getString(android.R.string.ok), null).show(activity.getSupportFragmentManager(), "TermsOfUseDialog");
            items.add(about);

            //
            // Cache section
            items.add(new HeaderItem(
                          items.size(), getString(R.string.settings_general_cache_title)));
            // Cache update date
            final Date lastUpdate = AppSettings.getLastCacheUpdate();
            // A null last-update date shows the unknown-date text. Otherwise the date is formatted
            // in the default locale's date-time style when the list is built, not again on
            // refresh.
            items.add(new ValueItem(
                          items.size(),
                          getString(R.string.settings_general_cache_last_update),
                          lastUpdate != null ? DateFormat.getDateTimeInstance().format(lastUpdate) : getString(R.string.settings_general_cache_update_unknown)
                      ));
            // Button to log out
            final ButtonItem buttonLogOut = new ButtonItem(
                items.size(),
                getString(R.string.settings_general_logoff_button),
                SettingsViewClickListener.create(this)
            );

            // Button to update cache
            buttonLogOut.secondaryLabel = getString(R.string.settings_general_cache_update_button);
            // The logout and cache update buttons share one row: the primary press asks to confirm
            // logout, and the secondary press asks to confirm a cache update.
            buttonLogOut.secondaryListener = SettingsViewClickListener2.create(this);
            final OpenAvailability downloadAllState = ApplicationController.getConfigurationService().getOpenAvailability();
            // Display the button only if it not completely hidden
            items.add(buttonLogOut);
            // HIDDEN adds neither the header nor the download item. Any other state adds both, and
            // whether the state equals ENABLED decides the text, icon, color and enabled flag of
            // the item.
            if (!downloadAllState.equals(OpenAvailability.HIDDEN)) {
                // Section title
                items.add(new HeaderItem(items.size(), getString(R.string.settings_general_cache_download_all_title)));

                // Button to download all
                final boolean isEnabled = downloadAllState.equals(OpenAvailability.ENABLED);
                final int textId = isEnabled
                                   ? R.string.settings_general_cache_download_all_text_notready
                                   : R.string.settings_general_cache_download_all_text_ready;

                // For example, ENABLED picks ic_action_wifi with orange_700, and any other shown
                // state picks ic_action_wifi_off with light_green_700.
                final int alertId = isEnabled
                                    ? R.drawable.ic_action_wifi
                                    : R.drawable.ic_action_wifi_off;
                final int alertColor = isEnabled
                                       ? R.color.orange_700
                                       : R.color.light_green_700;
                final DownloadItem item = new DownloadItem(
                    items.size(),
                    getString(textId),
                    alertId,
                    alertColor,
                    getString(R.string.settings_general_cache_download_all_button),
                    view -> {
                        // The confirmation is shown under the DOWNLOAD_ALL tag, so
                        // reattachDialogListeners can give downloadAllListener back to it after
                        // recreation.
                        final MessageDialog dialog = MessageDialog.newInstance(false,
                                getString(R.string.full_download_dialog_title),
                                getString(R.string.full_download_dialog_message),
                                getString(R.string.full_download_dialog_ok));
                        dialog.clickListener = downloadAllListener;
                        dialog.show(activity.getSupportFragmentManager(), DialogTag.DOWNLOAD_ALL.tag(this));
                    },
                    isEnabled
                );
                items.add(item);
            }

            //
            // Price management section
            if (CacheContext.appConfiguration().features().enableProApp) {
                items.add(new SpacerItem(items.size()));
                items.add(new HeaderItem(items.size(), getString(R.string.settings_price_management)));

                // Look if multiple catalogs exist
                final List<Catalog> catalogs = CacheContext.catalogs().listCatalogs();
                // multiple is true only from two catalogs up. With zero or one catalog the labels
                // carry no catalog name and the reset button uses the single wording; with zero,
                // no coefficient rows are added.
                final boolean multiple = catalogs.size() > 1;

                // Reset coefficient
                items.add(new ButtonItem(items.size(),
                                         getString(multiple ? R.string.settings_price_management_reset_multiple : R.string.settings_price_management_reset_single),
                                         view -> {
                                             // Each catalog's coefficient is set to null, and
                                             // refreshItems runs after each one, so with three
                                             // catalogs the rows are re-read and redrawn three
                                             // times.
                                             for (final Catalog catalogToReset : catalogs) {
                                                 ResourceUtils.setPriceCoefficient(activity, catalogToReset, null);
                                                 refreshItems();
                                             }
                                         }
                                        ));

                for (final Catalog catalog : catalogs) {
                    // Coefficient
                    final String label = multiple
                                         ? new StringBuilder(getString(R.string.settings_price_management_coeff)).append(" (").append(catalog.name()).append(")").toString()
                                         : getString(R.string.settings_price_management_coeff);
                    // The getter turns the stored BigDecimal into a double for display, and the
                    // setter wraps the entered double back into a BigDecimal for that one catalog.
                    // The range's upper limit, MAX_COEFFICIENT, comes before its lower limit.
                    final NumberItem item = new NumberItem(
                        items.size(),
                        label,
                        () -> ResourceUtils.priceCoefficient(activity, catalog).doubleValue(),
                        value -> ResourceUtils.setPriceCoefficient(activity, catalog, new BigDecimal(value)),
                        new NumberItem.Range(2, 3, CoefficientLimits.MAX_COEFFICIENT, CoefficientLimits.MIN_COEFFICIENT));
                    // Coefficient rows are refreshable, so after the reset button runs,
                    // refreshItems shows the cleared values.
                    refreshableItems.add(item);
                    items.add(item);

                    // Currency
                    final StringBuilder currencyLabelBuilder = new StringBuilder(getString(R.string.settings_price_management_currency))
                            .append(" ")
                            .append(AppSettings.getMoneySymbol());
                    // The label is built as the currency text, a space, the money symbol, and then
                    // " (name)" only when there are several catalogs.
                    if (multiple) {
                        currencyLabelBuilder.append(" (").append(catalog.name()).append(")");
                    }
                    final String currencyLabel = currencyLabelBuilder.toString();
                    // Each catalog has its own boolean, stored under the key built from that
                    // catalog, so catalogs keep separate currency flags.
                    final ToggleItem currency = new ToggleItem(
                        items.size(),
                        currencyLabel,
                        () -> AppSettings.getBooleanParameter(AppSettings.getCatalogCurrencyKey(catalog)),
                        (button, checked) -> AppSettings.setBooleanParameter(AppSettings.getCatalogCurrencyKey(catalog), checked)
                    );

                    items.add(currency);
                }
            }

            //
            // Global and 3D view section
            final boolean advanced = CacheContext.appConfiguration().features().displayAdvancedSettings;
            //
            // Camera quality
            items.add(new SpacerItem(items.size()));
            items.add(new HeaderItem(items.size(), getString(R.string.settings_visualization)));
            // AR availability is read once here. Without AR, the camera quality spinner is not
            // added and the view mode spinner below is skipped.
            final boolean isAREnabled = AppSettings.getAvailableModes(activity).contains(Mode3d.AR);
            if (isAREnabled) {
                // Like every other row, the spinner gets items.size() as its id, which keeps each
                // id equal to its index.
                items.add(createSpinnerItem(items.size(),
                                            R.array.settings_general_camera_values,
                                            getString(R.string.settings_general_camera),
                                            "CAMERA_QUALITY"
                                           ));
            }
            // Renderer quality
            items.add(createSpinnerItem(items.size(),
                                        R.array.settings_general_renderer_quality_values,
                                        getString(R.string.settings_general_renderer_quality),
                                        "RENDERER_QUALITY"
                                       ));
            // Renderer camera sensibility
            items.add(createSpinnerItem(items.size(),
                                        R.array.settings_general_renderer_sensibility_values,
                                        getString(R.string.settings_general_renderer_sensibility),
                                        "RENDERER_CAMERA_SENSIBILITY"
                                       ));

            // The view mode spinner needs both AR and the advanced-settings feature flag.
            if (isAREnabled && advanced) { // Visualization mode
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    activity, android.R.layout.simple_spinner_item);
                final List<String> entries = Lists.newArrayList(Arrays.asList(getStringArray(R.array.settings_general_view_mode)));
                final boolean arAvailable = AppSettings.getAvailableModes(activity).contains(Mode3d.AR);
                // When AR is not available, the entry at position 1 is removed and VIEWER moves
                // from position 2 to position 1. The getter and listener below map positions using
                // the same flag.
                if (!arAvailable) {
                    entries.remove(1);
                }
                adapter.addAll(entries);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                items.add(new SpinnerItem(items.size(),
                                          getString(R.string.settings_general_view_mode),
                                          () -> {
                    // Traced cases: a stored AR gives position 1, VIEWER gives 2 when AR is
                    // available and 1 otherwise, and any other mode, SERVER_DEFAULT included,
                    // selects position 0.
                    switch (AppSettings.getVisualizationMode(activity)) {
                    case AR:
                        return 1;
                    case VIEWER:
                        return arAvailable ? 2 : 1;
                    default:
                        return 0;
                    }
                },
                adapter,
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                        final Mode3d mode;
                        // This is the reverse mapping: position 0 stores SERVER_DEFAULT, position
                        // 2 stores VIEWER, and position 1 stores AR, or VIEWER when the AR entry
                        // was removed.
                        switch (position) {
                        case 1:
                            mode = arAvailable ? Mode3d.AR : Mode3d.VIEWER;
                            break;
                        case 2:
                            mode = Mode3d.VIEWER;
                            break;
                        default:
                            mode = Mode3d.SERVER_DEFAULT;
                        }
                        AppSettings.setVisualizationMode(mode);
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {
                    }
                }
                                         ));
            }

            //
            // Advanced screenshotator section
            items.add(new SpacerItem(items.size()));
            items.add(new HeaderItem(items.size(), getString(R.string.settings_advanced)));
            // Store mode
            final ToggleItem storeModeItem = new ToggleItem(
                items.size(),
                getString(R.string.settings_advanced_store_mode),
                () -> AppSettings.getBooleanParameter("STORE_MODE"),
                (button, checked) -> {
                    // Checking the toggle opens a non-cancelable password dialog and changes
                    // nothing yet. Unchecking it turns store mode off at once, without a password.
                    if (checked) {
                        final PasswordDialog passwordDialog = PasswordDialog.newInstance(
                                getString(R.string.settings_password_check_storemode_dialog_title),
                                getString(R.string.settings_password_check_storemode_dialog_message),
                                getString(R.string.settings_password_check_storemode_dialog_positive), DialogTag.PASSWORD_STORE_MODE);
                        passwordDialog.setCancelable(false);
                        // Listeners are set before show, and the PASSWORD_STORE_MODE tag lets
                        // reattachDialogListeners give them back after recreation.
                        passwordDialog.passwordListener = this;
                        passwordDialog.clickListener = storeModeListener;
                        passwordDialog.show(activity.getSupportFragmentManager(), DialogTag.PASSWORD_STORE_MODE.tag(this));
                    } else {
                        applyStoreMode(false);
                    }
                }
            );
            items.add(storeModeItem);

            if (CacheContext.appConfiguration().features().enableMultimeuble) {
                // The range passes 99 before 1, so the count is limited to 1 through 99. The
                // entered double is truncated by the int cast, so 3.7 is stored as 3.
                items.add(new NumberItem(items.size(),
                                         getString(R.string.settings_advanced_max_furnitures),
                                         () -> AppSettings.getIntegerParameter(activity, "CONFIGURATION_MAX_COUNT"),
                                         value -> AppSettings.setIntegerParameter(activity, "CONFIGURATION_MAX_COUNT", (int) value),
                                         new NumberItem.Range(0, 2, new BigDecimal(99), BigDecimal.ONE)));
            }
            // Screenshototator view angle
            if (ApplicationController.getSettings().isScreenshotatorEnabled()) {
                // The angle range is 0 to 360, with the upper limit passed first. The value is
                // stored as an int, so 45.9 is saved as 45.
                items.add(new NumberItem(items.size(),
                                         getString(R.string.settings_advanced_screenshotator_angle),
                                         () -> AppSettings.getIntegerParameter(activity, "SCREENSHOTATOR_VIEW_ANGLE"),
                                         value -> AppSettings.setIntegerParameter(activity, "SCREENSHOTATOR_VIEW_ANGLE", (int) value),
                                         new NumberItem.Range(0, 3, new BigDecimal(360), BigDecimal.ZERO)));
                // Initial zoom of the configurator
                items.add(new NumberItem(items.size(),
                                         getString(R.string.settings_advanced_screenshotator_zoom),
                                         () -> AppSettings.getFloatParameter(activity, "CONFIGURATOR_INITIAL_ZOOM"),
                                         value -> AppSettings.setFloatParameter(activity, "CONFIGURATOR_INITIAL_ZOOM", (float) value),
                                         new NumberItem.Range(1, 1, new BigDecimal(2), new BigDecimal(0.5))));
                // Overlay mode
                final ArrayAdapter<String> overlayModeAdapter = new ArrayAdapter<>(
                    activity, android.R.layout.simple_spinner_item);
                // The overlay spinner stores the selected position through ScreenUtils, and its
                // getter returns a position. The order of the overlay mode array therefore defines
                // what each stored value means.
                overlayModeAdapter.addAll(Arrays.asList(getStringArray(R.array.settings_advanced_screenshotator_screenshot_overlay_modes)));
                overlayModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                items.add(new SpinnerItem(items.size(),
                                          getString(R.string.settings_advanced_screenshotator_screenshot_overlay),
                                          () -> ScreenUtils.getOverlayMode(activity),
                                          overlayModeAdapter,
                                          new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(final AdapterView<?> adapter, final View view, final int position, final long id) {
                        ScreenUtils.setOverlayMode(activity, position);
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {
                    }

                }
                                         ));
            }

            //
            // Advanced 3d view section
            if (advanced) {
                // Header
                items.add(new SpacerItem(items.size()));
                items.add(new HeaderItem(items.size(), getString(R.string.settings_renderer)));
                // Antialias
                final ToggleItem antialiasItem = new ToggleItem(
                    items.size(),
                    getString(R.string.settings_renderer_antialias),
                    () -> AppSettings.getBooleanParameter("ANTIALIAS_ACTIVATION"),
                    (button, checked) -> {
                        // The preference is saved first. The scene receives antialiasing only when
                        // SceneLoader is ready, and the value passed is read again from the
                        // settings object rather than taken from the checked flag.
                        AppSettings.setBooleanParameter("ANTIALIAS_ACTIVATION", checked);
                        if (SceneLoader.isReady()) {
                            SceneLoader.setAntialiasing(ApplicationController.getSettings().antialiasing());
                        }
                    }
                );
                items.add(antialiasItem);
                // Luminosity
                final int luminosityId = items.size();
                // The id was captured before the add, so it is this slider's index, and the setter
                // can ask refreshListener to redraw just this row. The slider runs from -0.3 to
                // 1.0.
                final SliderItem luminosityItem = new SliderItem(
                    luminosityId,
                    getString(R.string.settings_renderer_luminosity),
                    -.3, 1.,
                    () -> AppSettings.getFractionParameter(activity, "LUMINOSITY_VALUE"),
                    value -> {
                        // The setter stores the value, redraws the row, then pushes the exposure
                        // to a ready scene. With no listener or no ready scene, those last steps
                        // are skipped and only the stored value changes.
                        AppSettings.setFractionParameter(value, "LUMINOSITY_VALUE");
                        if (refreshListener != null) {
                            refreshListener.refreshItem(luminosityId);
                        }
                        if (SceneLoader.isReady()) {
                            SceneLoader.setExposure(ApplicationController.getSettings().exposure());
                        }
                    }
                );
                items.add(luminosityItem);
                // The sliders are refreshable, so the reset button's call to refreshItems moves
                // them to the default values.
                refreshableItems.add(luminosityItem);
                // Contrast
                final int contrastId = items.size();
                // Contrast works the same way as luminosity over 0 to 5, but it updates the
                // environment map instead of the exposure.
                final SliderItem contrastItem = new SliderItem(
                    contrastId,
                    getString(R.string.settings_renderer_contrast),
                    0., 5.,
                    () -> AppSettings.getFractionParameter(activity, "CONTRAST_VALUE"),
                    value -> {
                        AppSettings.setFractionParameter(value,
                                                     "CONTRAST_VALUE");
                        if (refreshListener != null) {
                            refreshListener.refreshItem(contrastId);
                        }
                        if (SceneLoader.isReady()) {
                            SceneLoader.setEnvironmentMap(ApplicationController.getSettings().environmentMap());
                        }
                    }
                );
                items.add(contrastItem);
                refreshableItems.add(contrastItem);
                // Reset button
                items.add(new ButtonItem(items.size(),
                                         getString(R.string.settings_renderer_reset),
                                         view -> {
                                             // The defaults come from fraction resources. Both
                                             // values are stored before the scene is updated, and
                                             // refreshItems then re-reads the sliders.
                                             final float luminosity = ResourceUtils.getFraction(activity, R.fraction.luminosity_default_value);
                                             final float contrast = ResourceUtils.getFraction(activity, R.fraction.contrast_default_value);
                                             AppSettings.setFractionParameter(luminosity, "LUMINOSITY_VALUE");
                                             AppSettings.setFractionParameter(contrast, "CONTRAST_VALUE");
                                             if (SceneLoader.isReady()) {
                                                 SceneLoader.setExposure(ApplicationController.getSettings().exposure());
                                                 SceneLoader.setEnvironmentMap(ApplicationController.getSettings().environmentMap());
                                             }
                                             refreshItems();
                                         }));

                //
                // Filters
                // Header
                items.add(new SpacerItem(items.size()));
                items.add(new HeaderItem(items.size(), getString(R.string.settings_filters)));
                // Reset button
                items.add(new ButtonItem(items.size(),
                                         getString(R.string.settings_filters_reset),
                                         view -> {
                                             // The filter reset writes fixed values: order 6 and
                                             // the MINCUTOFF, BETA and DCUTOFF parameters for
                                             // rotation and translation. refreshItems afterwards
                                             // makes the order spinner and the six number rows
                                             // show them.
                                             AppSettings.setFilterOrder(6);
                                             AppSettings.setFilterParameter(50.0, "ROTATION_FILTER_MINCUTOFF");
                                             AppSettings.setFilterParameter(0.01, "ROTATION_FILTER_BETA");
                                             AppSettings.setFilterParameter(1.5, "ROTATION_FILTER_DCUTOFF");
                                             AppSettings.setFilterParameter(50.0, "TRANSLATION_FILTER_MINCUTOFF");
                                             AppSettings.setFilterParameter(0.005, "TRANSLATION_FILTER_BETA");
                                             AppSettings.setFilterParameter(7.0, "TRANSLATION_FILTER_DCUTOFF");
                                             refreshRenderer();
                                             refreshItems();
                                         }));
                // Filter order
                final ArrayAdapter<String> filterOrderAdapter = new ArrayAdapter<>(
                    activity,
                    android.R.layout.simple_spinner_item
                );
                // The spinner's labels are the filter order values themselves. The getter finds
                // the stored order by its string: order 6 selects the index of "6", and an order
                // missing from the array gives -1.
                filterOrderAdapter.addAll(
                    Arrays.asList(getStringArray(R.array.settings_filter_order_values))
                );
                filterOrderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final SpinnerItem filterOrderItem = new SpinnerItem(
                    items.size(),
                    getString(R.string.settings_filter_order),
                () -> Arrays.asList(
                        getStringArray(R.array.settings_filter_order_values)
                     ).indexOf(Integer.toString(AppSettings.getFilterOrder())),
                filterOrderAdapter,
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
                        // The chosen label is parsed as an int, so every entry in the values array
                        // must be an integer string or parseInt throws NumberFormatException.
                        AppSettings.setFilterOrder(
                            Integer.parseInt(parent.getItemAtPosition(pos).toString())
                        );
                        refreshRenderer();
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) { }
                });
                items.add(filterOrderItem);
                refreshableItems.add(filterOrderItem);
                items.add(new HeaderItem(items.size(), getString(R.string.settings_filter_rotation)));
                // Each filter row reads and writes its own key and calls refreshRenderer after a
                // write. The row is refreshable, so the filter reset shows up in it, and its
                // FilterLimits maximum is passed before the minimum.
                final NumberItem rotationFcutoffItem = new NumberItem(items.size(),
                        getString(R.string.settings_filter_fcutoff),
                        () -> AppSettings.getFilterParameter("ROTATION_FILTER_MINCUTOFF"),
                        value -> {
                            AppSettings.setFilterParameter(value, "ROTATION_FILTER_MINCUTOFF");
                            refreshRenderer();
                        },
                        new NumberItem.Range(3, 3, FilterLimits.ROTATION_MINCUTOFF_MAX, FilterLimits.ROTATION_MINCUTOFF_MIN));
                items.add(rotationFcutoffItem);
                refreshableItems.add(rotationFcutoffItem);
                final NumberItem rotationBetaItem = new NumberItem(items.size(),
                        getString(R.string.settings_filter_beta),
                        () -> AppSettings.getFilterParameter("ROTATION_FILTER_BETA"),
                        value -> {
                            AppSettings.setFilterParameter(value, "ROTATION_FILTER_BETA");
                            refreshRenderer();
                        },
                        new NumberItem.Range(3, 3, FilterLimits.ROTATION_BETA_MAX, FilterLimits.ROTATION_BETA_MIN));
                items.add(rotationBetaItem);
                refreshableItems.add(rotationBetaItem);
                final NumberItem rotationDcutoffItem = new NumberItem(items.size(),
                        getString(R.string.settings_filter_dcutoff),
                        () -> AppSettings.getFilterParameter("ROTATION_FILTER_DCUTOFF"),
                        value -> {
                            AppSettings.setFilterParameter(value, "ROTATION_FILTER_DCUTOFF");
                            refreshRenderer();
                        },
                        new NumberItem.Range(3, 2, FilterLimits.ROTATION_DCUTOFF_MAX, FilterLimits.ROTATION_DCUTOFF_MIN));
                items.add(rotationDcutoffItem);
                refreshableItems.add(rotationDcutoffItem);
                items.add(new HeaderItem(items.size(), getString(R.string.settings_filter_translation)));
                // The translation rows use the same pattern and the same labels as the rotation
                // rows, set apart only by the translation header added above them.
                final NumberItem translationFcutoffItem = new NumberItem(items.size(),
                        getString(R.string.settings_filter_fcutoff),
                        () -> AppSettings.getFilterParameter("TRANSLATION_FILTER_MINCUTOFF"),
                        value -> {
                            AppSettings.setFilterParameter(value, "TRANSLATION_FILTER_MINCUTOFF");
                            refreshRenderer();
                        },
                        new NumberItem.Range(3, 3, FilterLimits.TRANSLATION_MINCUTOFF_MAX, FilterLimits.TRANSLATION_MINCUTOFF_MIN));
                items.add(translationFcutoffItem);
                refreshableItems.add(translationFcutoffItem);
                final NumberItem translationBetaItem = new NumberItem(items.size(),
                        getString(R.string.settings_filter_beta),
                        () -> AppSettings.getFilterParameter("TRANSLATION_FILTER_BETA"),
                        value -> {
                            AppSettings.setFilterParameter(value, "TRANSLATION_FILTER_BETA");
                            refreshRenderer();
                        },
                        new NumberItem.Range(3, 3, FilterLimits.TRANSLATION_BETA_MAX, FilterLimits.TRANSLATION_BETA_MIN));
                items.add(translationBetaItem);
                refreshableItems.add(translationBetaItem);
                final NumberItem translationDcutoffItem = new NumberItem(items.size(),
                        getString(R.string.settings_filter_dcutoff),
                        () -> AppSettings.getFilterParameter("TRANSLATION_FILTER_DCUTOFF"),
                        value -> {
                            AppSettings.setFilterParameter(value, "TRANSLATION_FILTER_DCUTOFF");
                            refreshRenderer();
                        },
                        new NumberItem.Range(3, 2, FilterLimits.TRANSLATION_DCUTOFF_MAX, FilterLimits.TRANSLATION_DCUTOFF_MIN));
                items.add(translationDcutoffItem);
                refreshableItems.add(translationDcutoffItem);
            }

            //
            // Bottom spacer
            items.add(new SpacerItem(items.size() + 1));
        }

        // The settings panel is shown on every call, including store mode, where both lists are
        // empty.
        activity.showPanels(ApplicationConfig.PanelType.SETTINGS);

    }

    /**
     * Build a new {@link SpinnerItem} whose selected position is stored as an
     * integer parameter in {@link AppSettings}.
     *
     * @param id      item id, unique for each item used to trigger them
     * @param labels  displayed labels of the spinner
     * @param label   label of the item which is displayed on the row
     * @param setting setting which holds the value of the item
     * @return an initialized {@link SpinnerItem}
     */
    private SpinnerItem createSpinnerItem(final int id,
                                          final int labels,
                                          final String label,
                                          final String setting) {

        // Initialize SpinnerItem adapter from given labels ressource
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
            activity,
            android.R.layout.simple_spinner_item
        );
        // The labels are shown in array order, and the stored integer is the selected position, so
        // reordering a labels array changes what existing saved values mean.
        adapter.addAll(Arrays.asList(getStringArray(labels)));
        adapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        );

        // Initialize SpinnerItem
        return new SpinnerItem(
            id,
            label,
            () -> AppSettings.getIntegerParameter(activity, setting),
            adapter,
            new AdapterView.OnItemSelectedListener() {

                // The position is saved under the given setting key, which is the same key the
                // getter reads, so the row and the stored value stay paired.
                @Override
                public void onItemSelected(final AdapterView<?> parent,
                                           final View view,
                                           final int position,
                                           final long id) {
                    // The position is saved through the parent's context, not the activity.
                    AppSettings.setIntegerParameter(
                        parent.getContext(),
                        setting,
                        position
                    );
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }

            });
    }

    /**
     * Refresh the renderer with the filter values.
     */
    static void refreshRenderer() {
        // The filter values are stored by their callers; no part of the app reads them yet, so
        // nothing is applied to a loaded renderer.
    }

    /**
     * Refresh the items that can be refreshed.
     */
    final void refreshItems() {
        // Each refreshable row re-reads its value first, then the whole list is redrawn if a
        // listener is set. With no listener, only the items' own refresh runs.
        for (final SettingItem item : refreshableItems) {
            item.refresh();
        }
        if (refreshListener != null) {
            refreshListener.refreshAll();
        }
    }

    /**
     * Change the application display mode.
     *
     * @param enable whether to enable the store mode
     */
    private void applyStoreMode(final boolean enable) {
        // The preference is written before HomeActivity.setStoreMode receives the same flag, and
        // showPasswordPrompt reads that same STORE_MODE key on later calls.
        AppSettings.setBooleanParameter("STORE_MODE", enable);
        HomeActivity.setStoreMode(activity, enable);
    }

}
