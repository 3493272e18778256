package com.talrerel.osmose.android.activities.cart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.SplashScreenActivity;
import com.talrerel.osmose.android.activities.VisualizationActivity;
import com.talrerel.osmose.android.activities.dialogs.ProcessingDialog;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.interfaces.controllers.RecapController;
import com.talrerel.osmose.android.services.CacheService;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.config.ConfigLoadOptions;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.configurator.ConfiguratorModel;
import com.talrerel.osmose.core.configurator2.ConfiguratorHelper;
import com.talrerel.osmose.core.configurator2.ConfiguratorLauncher;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;
import com.talrerel.osmose.core.session.CoreManagers;
import com.talrerel.osmose.visualization.gdxengine.scene.SceneLoader;
import com.talrerel.stubs.apiserver.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The sender of the configurator's recap (CartFragment, hosted as SENDER_IN_ACTIVITY): the recap's
 * ticked sofa mailed, quoted through the API stand-in, and added to the cart, which is sent and
 * emptied. One test: the FileProvider keeps the first app's file roots for the process.
 */
@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest {

    private ApiServer server;
    private ActivityController<VisualizationActivity> configurator;
    private VisualizationActivity activity;
    private RecapController recap;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        if (configurator != null) {
            configurator.pause().stop().destroy();
        }
    }

    private static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Intent started(final String action, final String className) {
        for (Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); next != null;
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (action != null ? action.equals(next.getAction())
                    : next.getComponent() != null && className.equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Syncs the stand-in's catalog, opens the sofa in the configurator (with a project photo) and
     * shows its recap, which tells the sender the screen it sends for.
     */
    private void openRecap() throws Exception {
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
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = next[0] != null ? next[0] : started(null, HomeActivity.class.getName())) != null);
        final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
        ConfiguratorHelper.loadConfigurations(100L, Optional.absent(), subscriptions,
            sofa -> ConfiguratorLauncher.loadConfiguration(subscriptions, sofa,
                ConfigLoadOptions.ConfigLoadMode.CLEAN_LOAD_CONFIG, Optional.absent(), error -> { throw new AssertionError(error); }),
            error -> { throw new AssertionError(error); });
        next[0] = null;
        await(() -> (next[0] = next[0] != null ? next[0] : started(null, VisualizationActivity.class.getName())) != null);
        configurator = Robolectric.buildActivity(VisualizationActivity.class, next[0]).setup();
        activity = configurator.get();
        await(SceneLoader::isReady);
        final ProjectPresenter presenter = (ProjectPresenter) ApplicationController.getConfigurationService();
        await(() -> presenter.loader.state == ConfiguratorModel.ModelState.DISPLAYED
            && presenter.getProjectState().current.project.basicConfigurations().size() == 1);
        final File photo = new File(app.getFilesDir(), "project.jpg");
        Files.write(photo.toPath(), new byte[] {1});
        presenter.getProjectState().current.project.setPhoto(Optional.of(photo.getAbsolutePath()));
        // As the configurator's recap registers its controller (HelpPager) and attaches (RecapFragment).
        recap = new RecapController(ScreenType.RECAP_SEND);
        activity.addController(ScreenType.RECAP_SEND, recap);
        recap.setProject(presenter.getProjectState().current.project);
        ((CartFragment) activity.getController(ScreenType.SENDER_IN_ACTIVITY)).setScreenContext(ScreenType.RECAP_SEND);
    }

    private DialogFragment dialog(final String name) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag("SENDER_IN_ACTIVITY-SenderControllerDialog-" + name);
    }

    /** Types into the dialog's field and presses its positive button. */
    private void enter(final String name, final int field, final String text) {
        final AlertDialog shown = (AlertDialog) dialog(name).getDialog();
        ((EditText) shown.findViewById(field)).setText(text);
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The mail app is started on the client's address, with the sofa and the project's photo. */
    private static void assertMailed(final String address) {
        final Intent mail = started(Intent.ACTION_SEND_MULTIPLE, null);
        assertArrayEquals(new String[] {address}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Sofa"));
        final ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.talrerel.osmose.android.carrion.provider/files/project.jpg"), attachments.get(0));
    }

    /**
     * The recap's sofa mailed and quoted; then added to the cart and the cart opened: the store
     * password, the client's address, the mail, and back in the app the cart is emptied.
     */
    @Test
    public void theRecapIsMailedAndQuotedAndTheCartSentAndEmptied() throws Exception {
        openRecap();
        ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.DIRECT_SEND_MAIL);
        enter("EMAIL", R.id.fragment_email_dialog_input, "client@example.com");
        assertMailed("client@example.com");

        ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.DIRECT_SEND_QUOTE);
        final ProcessingDialog quote = (ProcessingDialog) dialog("CONNECTOR");
        quote.getDialog().findViewById(R.id.dialog_processing_confirm_positive).performClick();
        await(() -> !server.quotes.isEmpty() && server.quotes.containsKey(quote.resultValue));
        quote.dismiss();

        AppSettings.saveCredentials("demo", "demo");
        ApplicationController.getConfigurationService().onAction(ActionSource.ActionType.ADD_TO_CART);
        assertEquals(1, CoreManagers.getCartManager().getCart().size());
        recap.openCart();
        enter("PASSWORD", R.id.fragment_password_dialog_input, "demo");
        enter("EMAIL", R.id.fragment_email_dialog_input, "shop@example.com");
        assertMailed("shop@example.com");
        configurator.pause().resume();
        ((AlertDialog) dialog("EMPTY_AFTER_MAIL").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> CoreManagers.getCartManager().getCart().isEmpty());
    }
}
