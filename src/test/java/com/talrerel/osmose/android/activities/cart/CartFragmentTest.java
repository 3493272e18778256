package com.talrerel.osmose.android.activities.cart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.talrerel.osmose.android.activities.dialogs.ProcessingDialog;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.interfaces.controllers.RecapController;
import com.talrerel.osmose.android.ui.screen.ScreenFragment.ScreenType;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.analytics.ApplicationController;
import com.talrerel.osmose.core.app.listeners.ActionSource;
import com.talrerel.osmose.core.app.toolbox.ProjectPresenter;
import com.talrerel.osmose.core.session.CoreManagers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The sender of the configurator's recap (CartFragment, hosted as SENDER_IN_ACTIVITY): the recap's
 * ticked sofa mailed, quoted through the API stand-in, and added to the cart, which is sent and
 * emptied. One test: the FileProvider keeps the first app's file roots for the process.
 */
@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest extends OpenedConfigurator {

    private RecapController recap;

    /** The sofa's recap shown: it tells the sender the screen it sends for. */
    private void openRecap() throws Exception {
        final ProjectPresenter presenter = openSofa();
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
