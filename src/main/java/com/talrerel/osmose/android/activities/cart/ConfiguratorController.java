/*
 * Hosts the configurator as a fragment. On attach it subscribes an ordered event queue on the main
 * thread, registers itself as the global activity fragment, hands the intent extras to the
 * configuration service and adds a 3D engine fragment if none exists. Lifecycle callbacks are
 * forwarded to the configuration service, with the part chooser views attached in onStart and
 * detached in onStop. Dialog show and hide requests are queued as runnables, which are performed
 * in queue order on the main thread by performShowDialog and performDispatchState. The request
 * methods, confirmChecked and back handling depend on isReady: the activity must be set and the
 * service started.
 */
package com.talrerel.osmose.android.activities.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.InfoDialog;
import com.talrerel.osmose.android.activities.dialogs.WaitingDialog;
import com.talrerel.osmose.android.activities.partchooser.ArHelpHideRunnable;
import com.talrerel.osmose.android.activities.partchooser.ArHelpShowRunnable;
import com.talrerel.osmose.android.activities.partchooser.CallbackCancelListener;
import com.talrerel.osmose.android.activities.partchooser.ConfigMaxOkListener;
import com.talrerel.osmose.android.activities.partchooser.ConfirmCheckedRunnable;
import com.talrerel.osmose.android.activities.partchooser.PartChooserScreen;
import com.talrerel.osmose.android.bridge.AndroidController;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.screen.FragmentHost;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.error.ErrorReport;
import com.talrerel.osmose.core.configurator.ScreenshotStateTracker.BusyReason;
import com.talrerel.osmose.core.controller.ui.configurator.state.StateKey;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.util.Comparisons;
import com.talrerel.osmose.visualization.gdxengine.core.EngineFragment;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.core.e.function.ActionCallback;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.Serializable;
import java.util.Map;

public final class ConfiguratorController extends BaseFragment implements FragmentHost {
    /**
     * attachActivity looks the engine up by this tag, so a second attach, such as after the
     * activity is recreated with its fragments restored, does not add another engine.
     */
    private static final String ENGINE_TAG = "ConfiguratorControllerEngine";
    /**
     * Its activity field is the handle that ViewHelper attaches, detaches and queries.
     */
    final PartChooserScreen views = new PartChooserScreen();
    /**
     * Holds the queue subscription under ORDERED_EVENTS so onDestroy can dispose it through
     * disposeAll.
     */
    private final SubscriptionRegistry eventSubscriptions = new SubscriptionRegistry();
    /**
     * toSerialized lets onNext be called from several threads without overlapping emissions.
     * Because this is a PublishSubject, runnables pushed before attachActivity subscribes are not
     * delivered.
     */
    private final Subject<Runnable> eventQueue = PublishSubject.<Runnable>create().toSerialized();

    public ConfiguratorController(ScreenType screenType) {
        super(screenType);
    }

    public final BaseActivity getActivity() {
        return this.activity;
    }

    // Collects the known intent extras, plus whether the intent carries an action
    private static Map<Enum, Serializable> readIntentExtras(Intent intent, Map<Enum, Serializable> map) {
        // Written before the loop, so an extra named HAS_OPENING_ACTION would replace it.
        map.put(StateKey.HAS_OPENING_ACTION, Boolean.valueOf(intent.getAction() != null));
        // Only extras whose key equals a StateKey constant's name are copied, for example an extra
        // named after a StateKey goes in under that enum, and any other extra is ignored.
        for (StateKey extra : StateKey.values()) {
            if (intent.hasExtra(extra.name())) {
                map.put(extra, intent.getSerializableExtra(extra.name()));
            }
        }
        return map;
    }

    @Override
    public final void attachActivity(BaseActivity baseActivity) {
        super.attachActivity(baseActivity);
        // Queued runnables are observed on the main thread, where views and fragments may be
        // touched.
        this.eventSubscriptions.track("ORDERED_EVENTS", this.eventQueue.observeOn(AndroidSchedulers.mainThread()).subscribe(RunnableConsumer.instance()));
        this.attached = true;
        // onDestroy clears this global reference only if it still points at this fragment.
        AndroidController.instance.activityFragment = Optional.of(this);
        // The same extras map feeds both setParameters and restoreExternalState.
        final Map<Enum, Serializable> extras = readIntentExtras(this.activity.getIntent(), Maps.newHashMap());
        ApplicationController.getConfigurationService().setParameters(extras);
        // The state the configurator is opened with (STATE_TO_LOAD) is loaded once it starts, as
        // a later intent's is.
        ApplicationController.getConfigurationService().restoreExternalState(extras);
        // The 3D view fills the container, running with the configurator's session.
        if (this.activity.getSupportFragmentManager().findFragmentByTag(ENGINE_TAG) == null) {
            final EngineFragment engine = EngineFragment.newInstance(RenderState.RenderMode.RENDER_MODE_VIEWER, 0x1, 1f, 0, false, 0);
            engine.setSession(new ConfiguratorSession(this.activity));
            // commit only schedules the transaction, so the engine is added after this method
            // returns.
            this.activity.getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_container, engine, ENGINE_TAG).commit();
        }
    }

    @Override
    public final void exit() {
    }

    @Override
    public final void onStart() {
        super.onStart();
        PartChooserScreen partChooserScreen = this.views;
        ViewGroup container = this.activity.getContainerView();
        // The views are attached before the service is started.
        PartChooserScreen.ViewHelper.attach(partChooserScreen.activity, container);
        ApplicationController.getConfigurationService().start();
    }

    @Override
    public final void onStop() {
        super.onStop();
        PartChooserScreen partChooserScreen = this.views;
        // This mirrors onStart: the views attached there are detached here, so a pause that ends
        // in a resume keeps them.
        PartChooserScreen.ViewHelper.detach(partChooserScreen.activity);
        // The service is stopped only after the views have been detached.
        ApplicationController.getConfigurationService().stop();
    }

    @Override
    public final void restoreState(Bundle bundle) {
        Map<Enum, Serializable> map;
        super.restoreState(bundle);
        if (bundle != null) {
            // The service state that saveState stored whole is copied back into the activity
            // intent, one StateKey name at a time, so later reads of the intent see it.
            Map savedExtras = (Map) bundle.getSerializable("ConfiguratorControllerIntentSavingKey");
            Intent intent = this.activity.getIntent();
            for (StateKey extra : StateKey.values()) {
                if (savedExtras.containsKey(extra)) {
                    intent.putExtra(extra.name(), (Serializable) savedExtras.get(extra));
                }
            }
            map = Maps.newHashMap();
            // saveState stored lifecycle entries under each enum's name. Here only names matching
            // StateKey are read back.
            for (StateKey extra : StateKey.values()) {
                if (bundle.containsKey(extra.name())) {
                    map.put(extra, bundle.getSerializable(extra.name()));
                }
            }
        } else {
            // Without a bundle, fromNullable turns this null into Optional.absent().
            map = null;
        }
        ApplicationController.getConfigurationService().setOptionalParameters(Optional.fromNullable(map));
    }

    @Override
    public final void saveState(Bundle bundle) {
        super.saveState(bundle);
        // The whole service state goes under this key, which restoreState reads to refill the
        // intent.
        bundle.putSerializable("ConfiguratorControllerIntentSavingKey", ApplicationController.getConfigurationService().getState());
        Map<Enum, Serializable> extras = Maps.newHashMap();
        // Whatever the service puts into this map is written to the bundle under each key's enum
        // name. For example, an entry keyed by a StateKey constant X lands under the string "X".
        ApplicationController.getConfigurationService().restoreState(extras);
        for (Map.Entry<Enum, Serializable> entry : extras.entrySet()) {
            bundle.putSerializable(entry.getKey().name(), entry.getValue());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The service is resumed after the fragment and paused before it, so it runs only inside
        // the fragment's resumed span.
        ApplicationController.getConfigurationService().onResume();
    }

    @Override
    public final void onPause() {
        ApplicationController.getConfigurationService().onPause();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        ApplicationController.getConfigurationService().dispose();
        // Another controller that registered itself later is left in place.
        if (Comparisons.equal(AndroidController.instance.activityFragment.orNull(), this)) {
            AndroidController.instance.activityFragment = Optional.absent();
        }
        // After disposal, runnables still queued no longer reach this fragment.
        this.eventSubscriptions.disposeAll();
        super.onDestroy();
    }

    /**
     * Back closes what the configurator shows over the scene (a blocking view keeps it), else goes
     * to its mode (undo); with neither, the activity goes back to the screen that opened it.
     */
    @Override
    public final boolean handleBackPress() {
        // Returns false when not ready, so back is not consumed here. Because || short-circuits,
        // undo is tried only when closeIfOpen returns false.
        return isReady() && (ApplicationController.getConfigurationService().getToolbox().closeIfOpen()
                || ApplicationController.getConfigurationService().undo());
    }

    // The readiness check: true only when attached and the configuration service is ready.
    private boolean isReady() {
        // The activity is set by attach and the service is started in onStart. showDialog,
        // dispatchState and confirmChecked throw when this is false, and forwardToActivity does
        // nothing.
        return this.activity != null && ApplicationController.getConfigurationService().isStarted();
    }

    @Override
    public final void handleIntent(Intent intent) {
        // A later intent's extras reach restoreExternalState as at attach, but setParameters is
        // not called again.
        ApplicationController.getConfigurationService().restoreExternalState(readIntentExtras(intent, Maps.newHashMap()));
    }

    public final void showDialog(BusyReason busyReason, Optional<ActionCallback> optional, boolean genericLoading) {
        if (!isReady()) {
            // A request made without an activity or before the service starts throws and is not
            // queued.
            throw new IllegalStateException("The controller is not ready");
        }
        // The request is queued as a runnable and runs later on the main thread, after any earlier
        // queued request.
        this.eventQueue.onNext(ShowDialogEvent.create(this, busyReason, optional, genericLoading));
    }

    // Runs on the main thread from the event queue: shows the dialog (or AR help) for the busy reason
    static void performShowDialog(ConfiguratorController controller, BusyReason busyReason,
            Optional<ActionCallback> optional, boolean genericLoading) {
        // Each waiting dialog turns wrapCallback off and stays non-cancelable. Only
        // MAXIMUM_CONFIG_REACHED keeps the wrapper and becomes cancelable.
        boolean wrapCallback = true;
        boolean dismissible = false;
        PartChooserScreen partChooserScreen = controller.views;
        Activity activity = controller.activity;
        FragmentManager fragmentManager = controller.activity.getSupportFragmentManager();
        if (busyReason == BusyReason.LOADING_WITH_AR_HELP) {
            // AR help is not a dialog. A runnable posted to the content view shows it, and the
            // callback is not used.
            PartChooserScreen.ViewHelper.getContentView(partChooserScreen.activity).post(ArHelpShowRunnable.create(partChooserScreen, activity));
        } else {
            BaseDialogFragment dialog;
            switch (busyReason) {
                case CAPTURE:
                    dialog = WaitingDialog.newInstance(activity.getString(R.string.visualization_usercapture_dialog_title),
                            activity.getString(R.string.visualization_usercapture_dialog_message));
                    wrapCallback = false;
                    break;
                case LOADING:
                    // genericLoading picks the generic loading title over the 3D loading one.
                    dialog = WaitingDialog.newInstance(activity.getString(genericLoading
                            ? R.string.waiting_loading_dialog_title : R.string.waiting_3dloading_dialog_title),
                            activity.getString(R.string.waiting_dialog_text));
                    wrapCallback = false;
                    break;
                case MAXIMUM_CONFIG_REACHED:
                    dialog = InfoDialog.newInstance(activity.getString(R.string.information_configmax_dialog_title),
                            activity.getString(R.string.information_configmax_dialog_message),
                            activity.getString(android.R.string.ok));
                    // The configuration-maximum dialog is the only one here given a click
                    // listener.
                    dialog.clickListener = ConfigMaxOkListener.instance();
                    dismissible = true;
                    break;
                case PROCESSING:
                    dialog = WaitingDialog.newInstance(activity.getString(R.string.waiting_processing_dialog_title),
                            activity.getString(R.string.waiting_processing_dialog_message));
                    wrapCallback = false;
                    break;
                case SAVING:
                    dialog = WaitingDialog.newInstance(activity.getString(R.string.waiting_saving_dialog_title),
                            activity.getString(R.string.waiting_saving_dialog_message));
                    wrapCallback = false;
                    break;
                case SCREENSHOT:
                    dialog = WaitingDialog.newInstance(activity.getString(R.string.visualization_screenshot_dialog_title),
                            activity.getString(R.string.visualization_screenshot_dialog_message));
                    wrapCallback = false;
                    break;
                case WHITE_PAGE_PHOTO:
                    dialog = WaitingDialog.newInstance(activity.getString(R.string.visualization_screenshot_dialog_title),
                            activity.getString(R.string.visualization_screenshot_dialog_message));
                    wrapCallback = false;
                    break;
                default:
                    // LOADING_WITH_AR_HELP is handled above. Any other unlisted reason fails here.
                    throw new IllegalArgumentException("Unsupported dialog type : " + busyReason);
            }
            dialog.setCancelable(dismissible);
            // With wrapping, a cancel listener is always set. For example, MAXIMUM_CONFIG_REACHED
            // with Optional.absent() still gets one that calls invokeCallback with the absent
            // value, while a waiting dialog with an absent callback gets no listener.
            if (wrapCallback) {
                // optional is reassigned below, so the lambda captures this effectively final
                // copy, as Java requires.
                Optional<ActionCallback> callback = optional;
                optional = Optional.of((ActionCallback) () -> PartChooserScreen.invokeCallback(callback));
            }
            if (optional.isPresent()) {
                dialog.cancelListener = CallbackCancelListener.create(optional);
            }
            // performDispatchState finds the dialog by the same dialogTag.
            // executePendingTransactions makes the show happen now, so a hide queued right after
            // can find it.
            dialog.show(fragmentManager, PartChooserScreen.dialogTag(busyReason));
            fragmentManager.executePendingTransactions();
        }
    }

    public final void dispatchState(BusyReason busyReason) {
        if (!isReady()) {
            throw new IllegalStateException("The controller is not ready");
        }
        // Queued like showDialog, so a hide runs after any show queued before it.
        this.eventQueue.onNext(DispatchStateEvent.create(this, busyReason));
    }

    // Runs on the main thread from the event queue: hides the dialog (or AR help) for the busy reason
    static void performDispatchState(ConfiguratorController controller, BusyReason busyReason) {
        PartChooserScreen partChooserScreen = controller.views;
        FragmentManager fragmentManager = controller.activity.getSupportFragmentManager();
        if (busyReason.equals(BusyReason.LOADING_WITH_AR_HELP)) {
            View view = PartChooserScreen.ViewHelper.getContentView(partChooserScreen.activity);
            View loadingImage;
            // When the views are detached the content view may be null, and the hide is posted
            // only when both the view and the loading image exist.
            if (view == null) {
                loadingImage = null;
            } else {
                loadingImage = view.findViewById(R.id.fragment_visualization_help_ar_loadingimage);
            }
            if (loadingImage != null && view != null) {
                loadingImage.post(ArHelpHideRunnable.create(view, loadingImage));
            }
        } else {
            BaseDialogFragment dialog = (BaseDialogFragment) fragmentManager.findFragmentByTag(PartChooserScreen.dialogTag(busyReason));
            if (dialog != null) {
                // dismiss commits normally only while the dialog is resumed. Otherwise
                // dismissAllowingStateLoss avoids the exception a commit after state saving
                // raises. If no dialog has the tag, nothing happens.
                if (dialog.isResumed()) {
                    dialog.dismiss();
                } else {
                    dialog.dismissAllowingStateLoss();
                }
            }
        }
    }

    public final boolean confirmChecked() {
        if (!isReady()) {
            throw new IllegalStateException("The controller is not ready");
        }
        PartChooserScreen partChooserScreen = this.views;
        // A missing checkbox counts as confirmed. A present, unchecked one posts
        // ConfirmCheckedRunnable to the content view and returns false.
        if (PartChooserScreen.ViewHelper.getConfirmationCheckBox(partChooserScreen.activity) == null || PartChooserScreen.ViewHelper.getConfirmationCheckBox(partChooserScreen.activity).isChecked()) {
            return true;
        }
        PartChooserScreen.ViewHelper.getContentView(partChooserScreen.activity).post(ConfirmCheckedRunnable.create(partChooserScreen));
        return false;
    }

    public final void forwardToActivity(ErrorReport.ErrorType errorType) {
        if (isReady()) {
            // Errors reported while not ready are dropped, unlike the queueing methods, which
            // throw.
            this.activity.showError(errorType);
        }
    }
}
