/*
 * Drives sending projects by mail, as a quote or to a cart connector, with one CartProcessManager
 * per SendTarget. A load callback or a mail or quote recap action stores the project list and asks
 * that target's manager for its first ProcessStep. handleStep then shows a dialog, starts a mail
 * intent or ends, and each dialog answer stores its input and feeds nextStep back into handleStep.
 * Negative buttons, cancels and failures go through resetStep. Progress per target is written to
 * and read from a Bundle, and rebindDialogs reattaches listeners to dialogs found by tag. After a
 * cart mail, a pending flag raises an empty-cart confirmation.
 */
package com.talrerel.osmose.android.activities.cart;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.DeferredStateRunnable;
import com.talrerel.osmose.android.activities.dialogs.EmailDialog;
import com.talrerel.osmose.android.activities.dialogs.MessageDialog;
import com.talrerel.osmose.android.activities.dialogs.PasswordDialog;
import com.talrerel.osmose.android.activities.dialogs.PhoneStoreDialog;
import com.talrerel.osmose.android.ui.callbacks.EmailCallback;
import com.talrerel.osmose.android.ui.callbacks.PasswordCallback;
import com.talrerel.osmose.android.ui.callbacks.PhoneStoreCallback;
import com.talrerel.osmose.android.activities.dialogs.ProcessingDialog;
import com.talrerel.osmose.android.activities.dialogs.ProcessingStateRunnable;
import com.talrerel.osmose.android.bridge.AnalyticsFacade;
import com.talrerel.osmose.android.bridge.GoogleAnalyticsTracker;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.api.ApiRequests;
import com.talrerel.osmose.android.api.CartResponseHeaderFunction;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.controllers.screens.CartSendListener;
import com.talrerel.osmose.android.interfaces.controllers.RecapController;
import com.talrerel.osmose.android.navigation.cartprocess.CartProcessManager;
import com.talrerel.osmose.android.navigation.cartprocess.CartProcessManager.ProcessStep;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.android.util.HtmlUtils;
import com.talrerel.osmose.android.util.NetworkUtils;
import com.talrerel.osmose.android.util.ProjectOpener;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.analytics.ApplicationConfig.PanelType;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.lifecycle.cart.CartHelper;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.session.CoreManagers;
import com.talrerel.osmose.core.e.function.ActionCallback;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends the cart content by mail or through a connector.
 */
public final class CartFragment extends BaseFragment
        implements ProcessingDialog.ProcessingListener,
        CartSendListener,
        EmailCallback,
        PasswordCallback,
        PhoneStoreCallback,
        ActionSource {

    public CartFragment(final ScreenType screenType) {
        super(screenType);
    }
    /**
     * Project list from the most recent load callback or recap send; startProcessing and sendMail
     * read this field, so they work on the last list handed in.
     */
    private List<ProjectRecapView> projects;
    /**
     * Recap screen set by setScreenContext; recapProjects fetches its RecapController with it, so
     * it must be set before a recap action arrives.
     */
    private ScreenType screenContext;
    /**
     * Holds Rx subscriptions keyed by ConnectorAction, so stopProcessing can cancel only the
     * connector request while dispose cancels all of them.
     */
    final SubscriptionRegistry sender = new SubscriptionRegistry();
    /**
     * One process manager per SendTarget, filled once in setDisplayMode; getState, saveState,
     * restoreState and hasPendingState all read this map, so a lookup made before that call finds
     * nothing.
     */
    private final Map<SendTarget, CartProcessManager> stepStates = Maps.newHashMapWithExpectedSize(SendTarget.values().length);
    /**
     * Shared by every showing of the empty-cart dialog, since that dialog is not tied to a target.
     */
    private final DialogInterface.OnClickListener dialogClickListener = CartDialogClickListener.create(this);
    /**
     * Step dialog listeners per target, built together with stepStates, so a dialog's buttons and
     * cancel reach the process of the target it was opened for.
     */
    private final Map<SendTarget, DialogInterface.OnClickListener> dialogClickListeners = Maps.newHashMap();
    private final Map<SendTarget, DialogInterface.OnCancelListener> dialogCancelListeners = Maps.newHashMap();
    private final DialogInterface.OnCancelListener dialogCancelListener = CartDialogCancelListener.create(this);

    /** Handles the buttons of the dialog offering to empty the cart after a mail was sent. */
    static void onEmptyCartDialogClick(final CartFragment fragment, final DialogInterface dialog, final int button) {
        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE; any other button is
        // only logged and the pending flags stay set.
        switch (button) {
            case -2:
                // Declining keeps the cart and drops every pending flag, so the prompt is not
                // raised again.
                fragment.clearPendingStates();
                break;
            case -1:
                // Accepting clears the cart asynchronously, refreshes the cart panel on the main
                // thread once done and routes errors to ErrorLogConsumer; tracking under REMOVE
                // lets dispose cancel it.
                fragment.sender.track(
                        ConnectorAction.REMOVE,
                        CoreManagers.getCartManager().clearCart()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        () -> fragment.activity.refreshPanels(new PanelType[]{PanelType.CART}),
                                        ErrorLogConsumer.instance()));
                // Flags are cleared at once, not on completion, so onVisible and rebindDialogs
                // will not show the prompt again while the cart is being emptied.
                fragment.clearPendingStates();
                break;
            default:
                Log.i("TalrerelCartFragment", "Empty dialog button not handled.");
                break;
        }
    }

    /**
     * ErrorLogConsumer routes Rx errors here to be wrapped in an ErrorReport.
     */
    static void reportError(final Throwable error) {
        ErrorReport.of(error);
    }

    /**
     * Cancelling the dialog acts like declining it: the cart stays and all pending flags drop.
     */
    static void onEmptyCartDialogCancel(final CartFragment fragment, final DialogInterface dialog) {
        fragment.clearPendingStates();
    }

    /**
     * Builds the managers and step listeners only on the first call, while stepStates is empty, so
     * later calls keep existing progress. restoreState fills only managers already present, so
     * saved progress comes back only if this ran first.
     */
    @Override
    public final void setDisplayMode(final BaseCatalogFragment.DisplayMode displayMode) {
        this.displayMode = displayMode;

        if (stepStates.isEmpty()) {
            for (final SendTarget target : SendTarget.values()) {
                switch (target) {
                    case CART:
                        // Each manager gets the send configuration read from the activity, this
                        // fragment's screen type and its own target.
                        stepStates.put(target, new CartProcessManager(ProjectOpener.getSendConfiguration(activity), screenType, target));
                        break;
                    case MAIL:
                        stepStates.put(target, new CartProcessManager(ProjectOpener.getSendConfiguration(activity), screenType, target));
                        break;
                    case QUOTE:
                        stepStates.put(target, new CartProcessManager(ProjectOpener.getSendConfiguration(activity), screenType, target));
                        break;
                }
                // The listeners capture the target, so a step dialog resets the right process.
                dialogClickListeners.put(target, StepDialogClickListener.create(this, target));
                dialogCancelListeners.put(target, StepDialogCancelListener.create(this, target));
            }
        }
        initialized = true;
    }

    /** Only the negative button of a step dialog cancels the process. */
    static void onStepDialogClick(
            final CartFragment fragment, final SendTarget target, final DialogInterface dialog, final int button) {
        // -2 is DialogInterface.BUTTON_NEGATIVE, which resets the target's process; other buttons
        // change nothing here.
        switch (button) {
            case -2:
                fragment.resetStep(target);
                break;
            default:
                break;
        }
    }

    /**
     * A cancelled step dialog resets its target's process, the same as its negative button.
     */
    static void onStepDialogCancel(final CartFragment fragment, final SendTarget target, final DialogInterface dialog) {
        fragment.resetStep(target);
    }

    /**
     * Kinds of dialog this fragment shows. Lookups by tag find one dialog per kind, and dispose
     * walks every kind to dismiss what is still shown.
     */
    private enum DialogTag {

        CONNECTOR,
        EMAIL,
        EMPTY_AFTER_MAIL,
        PASSWORD,
        PHONE_AND_STORE;
        /**
         * Prefixes the kind's name and passes it through the fragment's makeTag; for example EMAIL
         * becomes makeTag("SenderControllerDialog-EMAIL").
         */
        public final String tag(final BaseFragment fragment) {
            return fragment.makeTag("SenderControllerDialog-" + name());
        }
    }

    /**
     * Reads each manager's fields back under that manager's own keys. Absent entries give null
     * strings, step index 0 and a false pending flag. This matches saveState, which skips null
     * strings.
     */
    @Override public final void restoreState(final Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        if (savedInstanceState != null) {
            for (final CartProcessManager step : stepStates.values()) {
                if (savedInstanceState != null) {
                    step.userEmail = savedInstanceState.getString(step.userEmailKey, null);
                    step.storeEmail = savedInstanceState.getString(step.storeEmailKey, null);
                    step.quoteId = savedInstanceState.getString(step.quoteIdKey, null);
                    step.stepIndex = savedInstanceState.getInt(step.stepIndexKey, 0);
                    step.emptyCartPending = savedInstanceState.getBoolean(step.emptyCartPendingKey, false);
                }
            }
        }
    }

    private boolean hasPendingState() {
        boolean result = false;
        for (final CartProcessManager step : stepStates.values()) {
            if (step.emptyCartPending) {
                result = true;
                break;
            }
        }
        return result;
    }

    final void clearPendingStates() {
        for (final CartProcessManager step : stepStates.values()) {
            step.emptyCartPending = false;
        }
    }

    /**
     * Dialogs the fragment manager still holds keep their tags, but their listener fields are set
     * again here so that presses reach this fragment and the target's step listeners.
     */
    @Override public final void rebindDialogs() {
        super.rebindDialogs();

        MessageDialog messageDialog =
                (MessageDialog)
                        activity.getSupportFragmentManager().findFragmentByTag(DialogTag.EMPTY_AFTER_MAIL.tag(this));
        if (messageDialog != null) {
            messageDialog.clickListener = dialogClickListener;
            messageDialog.cancelListener = dialogCancelListener;
        } else if (hasPendingState()) {
            // No empty-cart dialog exists but a flag is pending, so a new one is shown with the
            // same texts and listeners as in onVisible.
            messageDialog =
                    MessageDialog.newInstance(
                            true,
                            ProjectOpener.getText(activity, ProjectOpener.StringKey.EMPTY_CART_TITLE),
                            ProjectOpener.getText(activity, ProjectOpener.StringKey.EMPTY_CART_MESSAGE),
                            ProjectOpener.getText(activity, ProjectOpener.StringKey.EMPTY_CART_CONFIRM));
            messageDialog.clickListener = dialogClickListener;
            messageDialog.cancelListener = dialogCancelListener;
            messageDialog.show(activity.getSupportFragmentManager(), DialogTag.EMPTY_AFTER_MAIL.tag(this));
        }

        ProcessingDialog processingDialog =
                (ProcessingDialog)
                        activity.getSupportFragmentManager().findFragmentByTag(DialogTag.CONNECTOR.tag(this));
        if (processingDialog != null) {
            // The dialog key is cast back to the SendTarget the dialog was created with in
            // handleStep, which picks the matching listeners.
            bindDialogListeners(processingDialog, (SendTarget) processingDialog.getDialogKey());
            processingDialog.listener = this;
        }

        final EmailDialog emailDialog =
                (EmailDialog)
                        activity.getSupportFragmentManager().findFragmentByTag(DialogTag.EMAIL.tag(this));
        if (emailDialog != null) {
            bindDialogListeners(emailDialog, (SendTarget) emailDialog.getDialogKey());
            emailDialog.emailListener = this;
        }

        final PasswordDialog passwordDialog =
                (PasswordDialog)
                        activity.getSupportFragmentManager().findFragmentByTag(DialogTag.PASSWORD.tag(this));
        if (passwordDialog != null) {
            bindDialogListeners(passwordDialog, (SendTarget) passwordDialog.getDialogKey());
            passwordDialog.passwordListener = this;
        }

        final PhoneStoreDialog phoneStoreDialog =
                (PhoneStoreDialog)
                        activity.getSupportFragmentManager().findFragmentByTag(DialogTag.PHONE_AND_STORE.tag(this));
        if (phoneStoreDialog != null) {
            bindDialogListeners(phoneStoreDialog, (SendTarget) phoneStoreDialog.getDialogKey());
            phoneStoreDialog.phoneStoreListener = this;
        }
    }

    /**
     * Raises the empty-cart prompt when any flag is pending and no such dialog is shown yet;
     * sendMail sets the flag before starting the mail app, so the prompt appears once this
     * fragment is visible again.
     */
    @Override public final void onVisible() {
        super.onVisible();

        if ((MessageDialog) activity.getSupportFragmentManager().findFragmentByTag(DialogTag.EMPTY_AFTER_MAIL.tag(this)) == null
                && hasPendingState()) {
            final MessageDialog messageDialog =
                    MessageDialog.newInstance(
                            true,
                            ProjectOpener.getText(activity, ProjectOpener.StringKey.EMPTY_CART_TITLE),
                            ProjectOpener.getText(activity, ProjectOpener.StringKey.EMPTY_CART_MESSAGE),
                            ProjectOpener.getText(activity, ProjectOpener.StringKey.EMPTY_CART_CONFIRM));
            messageDialog.clickListener = dialogClickListener;
            messageDialog.cancelListener = dialogCancelListener;
            messageDialog.show(activity.getSupportFragmentManager(), DialogTag.EMPTY_AFTER_MAIL.tag(this));
        }
    }

    /**
     * Cancels every tracked subscription, then dismisses each dialog kind still present;
     * dismissAllowingStateLoss does not throw when the activity state was already saved.
     */
    @Override public final void dispose() {
        sender.disposeAll();
        for (final DialogTag dialogTag : DialogTag.values()) {
            final BaseDialogFragment dialog =
                    (BaseDialogFragment)
                            activity.getSupportFragmentManager().findFragmentByTag(dialogTag.tag(this));
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
        }
        super.dispose();
    }

    /**
     * Writes each manager's progress under its own keys; null strings are left out, and
     * restoreState reads them back as null.
     */
    @Override public final void saveState(final Bundle outstate) {
        super.saveState(outstate);

        for (final CartProcessManager step : stepStates.values()) {
            if (step.userEmail != null) {
                outstate.putString(step.userEmailKey, step.userEmail);
            }
            if (step.storeEmail != null) {
                outstate.putString(step.storeEmailKey, step.storeEmail);
            }
            if (step.quoteId != null) {
                outstate.putString(step.quoteIdKey, step.quoteId);
            }
            outstate.putInt(step.stepIndexKey, step.stepIndex);
            outstate.putBoolean(step.emptyCartPendingKey, step.emptyCartPending);
        }
    }

    @Override public final void onCartLoaded(final List<ProjectRecapView> projectList) {
        this.projects = projectList;
        // Stores the list and feeds the cart manager's first step into handleStep; no success or
        // failure callbacks are handed to start.
        handleStep(getState(SendTarget.CART).start(null, null), SendTarget.CART);
    }

    @Override public final void onMailLoaded(
            final List<ProjectRecapView> projectList,
            final ActionCallback onSuccess,
            final ActionCallback onError) {
        this.projects = projectList;
        // Same as onCartLoaded for the mail target, except that the caller's callbacks are handed
        // to start; END later runs onSuccess and resetStep runs onFailure.
        handleStep(getState(SendTarget.MAIL).start(onSuccess, onError), SendTarget.MAIL);
    }

    @Override public final void onQuoteLoaded(
            final List<ProjectRecapView> projectList,
            final ActionCallback onSuccess,
            final ActionCallback onError) {
        this.projects = projectList;
        handleStep(getState(SendTarget.QUOTE).start(onSuccess, onError), SendTarget.QUOTE);
    }

    /** The recap screen whose ticked configurations the recap's buttons send. */
    @Override public final void setScreenContext(final ScreenType screenType) {
        screenContext = screenType;
    }

    /** The recap's buttons reach the sender through the configurator's actions while it is shown. */
    @Override public final void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so recap actions reach onAction only while
        // the fragment is started.
        ApplicationController.getConfigurationService().registerListener(this);
    }

    @Override public final void onStop() {
        ApplicationController.getConfigurationService().unregisterListener(this);
        super.onStop();
    }

    /** The recap's ticked configurations are mailed, quoted or added to the cart. */
    @Override public final void onAction(final ActionSource.ActionType action) {
        // Mail and quote sends reuse the load callbacks with the ticked recap configurations and
        // no callbacks; adding to the cart happens at once and is followed by a cart panel
        // refresh.
        switch (action) {
            case DIRECT_SEND_MAIL:
                onMailLoaded(recapProjects(), null, null);
                break;
            case DIRECT_SEND_QUOTE:
                onQuoteLoaded(recapProjects(), null, null);
                break;
            case ADD_TO_CART:
                CoreManagers.getCartManager().addToCart(recapProjects());
                activity.refreshPanels(new PanelType[]{PanelType.CART});
                break;
            default:
                break;
        }
    }

    /**
     * Pairs each configuration ticked true in the recap's selection map with the recap's project;
     * for example selections {A=true, B=false} give one view for A, and nothing ticked gives an
     * empty list.
     */
    private List<ProjectRecapView> recapProjects() {
        final RecapController recap = (RecapController) activity.getController(screenContext);
        final List<ProjectRecapView> views = new ArrayList<>();
        for (final Map.Entry<Configuration, Boolean> selection : recap.getSelections().entrySet()) {
            if (selection.getValue()) {
                views.add(new ProjectRecapView(selection.getKey(), recap.getProject()));
            }
        }
        return views;
    }

    /**
     * Returns null for a target whose manager was never built.
     */
    private CartProcessManager getState(final SendTarget sendTarget) {
        return stepStates.get(sendTarget);
    }

    /**
     * Acts on the step the target's manager returned. Popups get the target's step listeners and
     * are shown under their tag, and their answers come back through the callbacks below, which
     * call nextStep. Mail steps send at once, and END finishes. A step not listed here throws
     * IllegalArgumentException.
     */
    private void handleStep(final ProcessStep step, final SendTarget target) {
        final CartProcessManager process = getState(target);

        switch (step) {
            case CLIENT_EMAIL_POPUP:
                // The dialog is keyed by target, so onEmailEntered can tell which process the
                // address belongs to.
                final EmailDialog emailDialog =
                        EmailDialog.newInstance(
                                        target,
                                        getString(R.string.fragment_cart_dialog_email_send_title),
                                        getString(R.string.fragment_cart_dialog_email_send_subtitle),
                                        getString(R.string.fragment_cart_dialog_email_send_positive))
                                ;
                bindDialogListeners(emailDialog, target);
                emailDialog.emailListener = this;
                emailDialog.show(activity.getSupportFragmentManager(), DialogTag.EMAIL.tag(this));
                break;
            case CONNECTOR:
                // Without a network only the error is shown; no dialog opens, and the process is
                // neither advanced nor reset.
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    activity.showError(
                            ErrorReport.of(
                                            new IOException(
                                                    getString(R.string.error_no_internet_connection)))
                                    .build().message);
                } else {
                    // The dialog carries the target as its key and the CONNECTOR step name as its
                    // type, which startProcessing and stopProcessing compare against; CART passes
                    // true, so a successful quote also empties the cart.
                    final ProcessingDialog processingDialog =
                            ProcessingDialog.newInstance(
                                    target,
                                    ProcessStep.CONNECTOR.toString(),
                                    target.emptyCartAndCloseAppOnSuccess,
                                    getString(R.string.fragment_cart_dialog_connector_title),
                                    getString(
                                            R.string
                                                    .fragment_cart_dialog_connector_confirmation_message),
                                    getString(
                                            R.string.fragment_cart_dialog_connector_confirmation_positive),
                                    getString(
                                            R.string.fragment_cart_dialog_connector_confirmation_negative),
                                    getString(
                                            R.string.fragment_cart_dialog_connector_waiting_message),
                                    getString(
                                            R.string.fragment_cart_dialog_connector_result_close_positive));
                    bindDialogListeners(processingDialog, target);
                    processingDialog.listener = this;
                    processingDialog.show(activity.getSupportFragmentManager(), DialogTag.CONNECTOR.tag(this));
                }
                break;
            case END:
                // The success callback runs at most once, and both callbacks are cleared, so a
                // later resetStep will not fire onFailure for a finished process.
                if (process.onSuccess != null) {
                    process.onSuccess.run();
                    process.onSuccess = null;
                }
                process.onFailure = null;
                break;
            case PASSWORD_POPUP:
                final PasswordDialog passwordDialog =
                        PasswordDialog.newInstance(
                                getString(R.string.fragment_cart_dialog_password_title),
                                getString(R.string.fragment_cart_dialog_password_subtitle),
                                getString(R.string.fragment_cart_dialog_password_positive),
                                target);
                // onPasswordAccepted advances this target's process once the dialog accepts the
                // password.
                bindDialogListeners(passwordDialog, target);
                passwordDialog.passwordListener = this;
                passwordDialog.show(activity.getSupportFragmentManager(), DialogTag.PASSWORD.tag(this));
                break;
            case PHONE_AND_STORE_POPUP:
                final PhoneStoreDialog phoneStoreDialog =
                        PhoneStoreDialog.newInstance(
                                target,
                                getString(R.string.fragment_cart_dialog_phone_and_store_title),
                                getString(R.string.fragment_cart_dialog_phone_and_store_positive));
                bindDialogListeners(phoneStoreDialog, target);
                phoneStoreDialog.phoneStoreListener = this;
                phoneStoreDialog.show(activity.getSupportFragmentManager(), DialogTag.PHONE_AND_STORE.tag(this));
                break;
            case SEND_MAIL_TO_CLIENT:
                // Skipped when no address was entered, which leaves the process where it is.
                if (process.userEmail != null) {
                    sendMail(target, process.userEmail, null);
                }
                break;
            // The store's address (kept in userEmail) receives the mail; the phone (kept in
            // storeEmail) goes to buildEmailContent as the contact line.
            case SEND_MAIL_TO_STORE:
                if (process.userEmail != null) {
                    sendMail(target, process.userEmail, process.storeEmail);
                }
                break;
            default:
                throw new IllegalArgumentException("Process step noth handled");
        }
    }

    @Override public final void onPasswordAccepted(final Object forTarget) {
        final SendTarget target = (SendTarget) forTarget;
        handleStep(getState(target).nextStep(), target);
    }

    /**
     * Absent settings and nulls both become empty strings before comparing; for example, with no
     * stored password an empty entry matches, since "".equals("") holds.
     */
    @Override public final boolean isPasswordValid(final CharSequence password) {
        return Strings.nullToEmpty(
                        AppSettings.getPassword().orNull())
                .equals(
                        Strings.nullToEmpty(
                                password.toString()));
    }

    /**
     * The store's address and the phone are stored before advancing (the phone in the slot saved under
     * "CartProcessManagerPhone"), because SEND_MAIL_TO_STORE reads them from the
     * process.
     */
    @Override public final void onPhoneAndStoreEntered(
            final Object forTarget, final String phone, final String storeMail) {
        final SendTarget target = (SendTarget) forTarget;
        final CartProcessManager process = getState(target);
        process.storeEmail = phone;
        process.userEmail = storeMail;
        handleStep(process.nextStep(), target);
    }

    @Override public final void onEmailEntered(final Object forTarget, final String userEmail) {
        final SendTarget target = (SendTarget) forTarget;
        final CartProcessManager process = getState(target);
        // Stores the address that the SEND_MAIL_TO_CLIENT step reads, then advances the process.
        process.userEmail = userEmail;
        handleStep(process.nextStep(), target);
    }

    @Override public final void startProcessing(
            final Object forTarget, final String type, final boolean removeCartOnSuccess) {
        final SendTarget target = (SendTarget) forTarget;
        final CartProcessManager process = getState(target);

        // Only the CONNECTOR type does anything; a null or different type leaves the process
        // untouched.
        if (type != null) {
            if (type.equals(ProcessStep.CONNECTOR.toString())) {
                // Quote parameters come from the current project list plus the EXTERNAL_TOKEN_ID
                // setting, passed as absent when that setting is null.
                final Map quoteParameters = ApplicationController.getStoreService()
                        .buildQuoteParameters(projects,
                                Optional.fromNullable(
                                        AppSettings.getStringParameter(activity, "EXTERNAL_TOKEN_ID")));
                // Runs on the io scheduler: it fetches the direct API service, posts the cart
                // connector request and turns the response into the quote id through
                // CartResponseHeaderFunction.
                Completable quoteRequest = ApiManager.getService(ApiManager.ConnectionMode.DIRECT)
                        .flatMap(service -> ApiRequests.requestCartConnector(quoteParameters, service))
                        .map(CartResponseHeaderFunction.getInstance())
                        .subscribeOn(Schedulers.io())
                        // The quotation id comes from the API.
                        .map(
                                quoteId -> {
                                    // Stored on the process so that the success handler and
                                    // saveState can read it; a null id fails the chain with this
                                    // message instead.
                                    process.quoteId = (String) quoteId;
                                    if (quoteId == null) {
                                        throw new NullPointerException(
                                                "The quote id was not correctly generated.");
                                    }
                                    return quoteId;
                                }).ignoreElement();
                // andThen subscribes to the cart clear only after the quote request completes, so
                // a failed quote leaves the cart intact.
                if (removeCartOnSuccess) {
                    quoteRequest = quoteRequest.andThen(CoreManagers.getCartManager().clearCart());
                }

                // Tracked under CONNECTOR, so stopProcessing can cancel only this request; both
                // outcomes are handled on the main thread.
                sender.track(
                        ConnectorAction.CONNECTOR,
                        quoteRequest
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        () -> {
                                            activity.refreshPanels(new PanelType[]{PanelType.CART});

                                            final ProcessingDialog processingDialog =
                                                    (ProcessingDialog)
                                                            activity.getSupportFragmentManager()
                                                                    .findFragmentByTag(DialogTag.CONNECTOR.tag(this));
                                            final String quoteId = process.quoteId;
                                            // A missing id is still reported as a failure even
                                            // though the chain completed.
                                            if (quoteId == null) {
                                                onSendFailed(
                                                        target,
                                                        new NullPointerException(
                                                                "The quote id was not correctly generated."));
                                            } else if (processingDialog != null) {
                                                final String resultMessage =
                                                        getString(
                                                                R.string
                                                                        .fragment_cart_dialog_connector_result_message);
                                                // A resumed dialog switches to its RESULTS state and
                                                // shows the quote id; otherwise it is dismissed. The
                                                // process is not advanced here, since
                                                // dismissProcessing does that.
                                                if (processingDialog.isResumed()) {
                                                    processingDialog.state = ProcessingDialog.ProcessingState.RESULTS;
                                                    processingDialog.resultMessage = resultMessage;
                                                    processingDialog.resultValue = quoteId;
                                                    processingDialog.getActivity()
                                                            .runOnUiThread(ProcessingStateRunnable.create(processingDialog));
                                                } else {
                                                    processingDialog.dismissAllowingStateLoss();
                                                }
                                            }
                                        },
                                        error -> onSendFailed(target, error)));
            }
        }
    }

    /**
     * Both listeners are null when setDisplayMode has not yet filled the per-target maps.
     */
    private void bindDialogListeners(final BaseDialogFragment dialog, final SendTarget forTarget) {
        dialog.cancelListener = dialogCancelListeners.get(forTarget);
        dialog.clickListener = dialogClickListeners.get(forTarget);
    }

    /**
     * Shows the failure in a resumed connector dialog through its ERROR state, otherwise dismisses
     * the dialog. It then resets the process, which runs onFailure, and shows the error report's
     * message.
     */
    private void onSendFailed(final SendTarget target, final Throwable e) {
        final ProcessingDialog processingDialog =
                (ProcessingDialog)
                        activity.getSupportFragmentManager().findFragmentByTag(DialogTag.CONNECTOR.tag(this));

        if (processingDialog != null) {
            final String message =
                    getString(R.string.fragment_cart_dialog_connector_result_bad_message);
            if (processingDialog.isResumed()) {
                processingDialog.state = ProcessingDialog.ProcessingState.ERROR;
                processingDialog.resultMessage = message;
                processingDialog.getActivity().runOnUiThread(DeferredStateRunnable.create(processingDialog));
            } else {
                processingDialog.dismissAllowingStateLoss();
            }
        }

        resetStep(target);
        activity.showError(ErrorReport.of(e).message);
    }

    /**
     * Disposes the in-flight connector request so that neither of its handlers runs afterwards,
     * then resets the target's process.
     */
    @Override public final void stopProcessing(final Object target, final String type) {
        if (type != null) {
            if (type.equals(ProcessStep.CONNECTOR.toString())) {
                sender.disposeFor(ConnectorAction.CONNECTOR);
            }
        }

        resetStep((SendTarget) target);
    }

    /**
     * The process advances when the connector dialog is dismissed; on success,
     * moveTaskToBack(true) sends the whole task to the background.
     */
    @Override public final void dismissProcessing(final Object target, final boolean success) {
        handleStep(getState((SendTarget) target).nextStep(), (SendTarget) target);
        if (success) {
            activity.moveTaskToBack(true);
        }
    }

    private void sendMail(final SendTarget target, final String receiverMail, final String copyReceiverMail) {
        // ACTION_SEND_MULTIPLE allows several thumbnail attachments alongside the HTML body.
        final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE, Uri.parse("mailto:"));
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiverMail});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, ProjectOpener.getText(activity, ProjectOpener.StringKey.MAIL_SUBJECT));
        final CartHelper.EmailContent emailContent =
                ApplicationController.getCatalogService().buildEmail(projects, Optional.fromNullable(copyReceiverMail));
        final ArrayList<Uri> uris = new ArrayList<>();

        for (final File file : emailContent.thumbs) {
            // Thumbnail files are shared as content URIs through the FileProvider authority made
            // of the application's package name plus ".provider".
            uris.add(FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file));
        }

        // EXTRA_STREAM is added only when at least one thumbnail exists.
        if (!uris.isEmpty()) {
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        sendIntent.putExtra(Intent.EXTRA_TEXT, HtmlUtils.fromHtml(emailContent.html));
        GoogleAnalyticsTracker.sendApplicationEvent(AnalyticsFacade.AnalyticsAction.SEND_CART);

        // The flag is raised before the intent starts; if no app handles the intent, resetStep
        // below clears it again.
        if (target.emptyCartOptionOnMailReturn) {
            getState(target).emptyCartPending = true;
        }

        try {
            activity.startActivity(sendIntent);

            // The process advances only after the mail app was started.
            handleStep(getState(target).nextStep(), target);
        } catch (final ActivityNotFoundException error) {
            // Without a mail app the process is reset, which runs onFailure and drops the pending
            // flag, and a mail-specific error message is shown.
            resetStep(target);
            activity.showError(
                    ErrorReport.of(error)
                            .withMessage(
                                    getString(R.string.error_ar_mail_send))
                            .message);
        }
    }

    /**
     * Drops the pending flag of every target, not only this one. It runs onFailure at most once
     * and forgets onSuccess, so END can no longer fire it.
     */
    private void resetStep(final SendTarget target) {
        clearPendingStates();
        final CartProcessManager process = getState(target);
        if (process.onFailure != null) {
            process.onFailure.run();
            process.onFailure = null;
        }
        process.onSuccess = null;
    }

    /**
     * Keys under which sender tracks subscriptions.
     */
    private enum ConnectorAction {
        CONNECTOR,
        DATA_LOADING,
        REMOVE
    }

    /**
     * Each constant selects a process manager and its dialog listeners; only CART sets both flags,
     * so only cart sends offer to empty the cart.
     */
    public enum SendTarget {

        CART(true, true),
        MAIL(false, false),
        QUOTE(false, false);
        /**
         * Read by sendMail: when true, the manager's emptyCartPending is set as the mail intent
         * starts.
         */
        private final boolean emptyCartOptionOnMailReturn;
        /**
         * Passed to the connector ProcessingDialog in handleStep; startProcessing clears the cart
         * after the quote when its removeCartOnSuccess is true.
         */
        private final boolean emptyCartAndCloseAppOnSuccess;

        SendTarget(final boolean emptyCartOptionOnMailReturn, final boolean emptyCartAndCloseAppOnSuccess) {
            this.emptyCartOptionOnMailReturn = emptyCartOptionOnMailReturn;
            this.emptyCartAndCloseAppOnSuccess = emptyCartAndCloseAppOnSuccess;
        }
    }
}
