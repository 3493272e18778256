/*
 * Robolectric tests for the generic dialog fragments: email, password, sort, processing, message
 * and waiting. Each test shows a fragment in a bare AppCompatActivity, sets its inputs, and clicks
 * through pressPositive or a view's performClick. Callbacks append to received, whose contents and
 * order are asserted after each step. The processing test drives the dialog's states by setting
 * the fragment's fields and running ProcessingStateRunnable by hand.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.ui.callbacks.PasswordCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Plain activity built afresh before each test; show attaches the fragments to its fragment
     * manager.
     */
    private AppCompatActivity activity;
    /**
     * Collects callback arguments in order; an empty list proves a refused input reached no
     * listener.
     */
    private final List<Object> received = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Executes the transaction and idles the looper, so the dialog exists and its posted setup has
     * run before its views are read.
     */
    private AlertDialog show(final DialogFragment fragment) {
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Advances the main looper clock by one second, which also runs delayed messages that a plain
     * idle() would leave queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /**
     * Idling after the click lets validation and dismissal that the dialog posts take effect
     * before the test asserts.
     */
    private static void pressPositive(final AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emailDialogRefusesABadAddressAndHandsOnAGoodOne() {
        final EmailDialog fragment = EmailDialog.newInstance("cart", "Mail", "Your address", "Send");
        fragment.emailListener = (key, email) -> received.addAll(Arrays.asList(key, email));
        final AlertDialog dialog = show(fragment);
        final EditText input = dialog.findViewById(R.id.fragment_email_dialog_input);

        // A text that is not an address sets the error string and keeps the dialog open, and the
        // listener is not called.
        input.setText("not an address");
        pressPositive(dialog);
        assertEquals(activity.getString(R.string.error_bad_email_address), input.getError().toString());
        assertTrue(received.isEmpty());
        assertTrue(dialog.isShowing());

        input.setText("client@example.com");
        pressPositive(dialog);
        // The key given to newInstance comes back first, followed by the accepted address.
        assertEquals(Arrays.asList("cart", "client@example.com"), received);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void passwordDialogLetsTheCallbackCheckThePassword() {
        final PasswordDialog fragment = PasswordDialog.newInstance("Password", "Store mode", "OK", "settings");
        fragment.passwordListener = new PasswordCallback() {
            // The dialog asks the callback to judge the text, so only "1234" is accepted here.
            @Override public boolean isPasswordValid(final CharSequence password) {
                return "1234".contentEquals(password);
            }

            @Override public void onPasswordAccepted(final Object dialogKey) {
                received.add(dialogKey);
            }
        };
        final AlertDialog dialog = show(fragment);
        final EditText input = dialog.findViewById(R.id.fragment_password_dialog_input);

        input.setText("0000");
        pressPositive(dialog);
        assertNotNull(input.getError());
        assertTrue(received.isEmpty());

        input.setText("1234");
        pressPositive(dialog);
        // A later valid entry clears the error left by the failed try.
        assertNull(input.getError());
        assertEquals(Arrays.asList("settings"), received);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sortDialogReportsTheTappedEntry() {
        final SortDialog fragment = SortDialog.newInstance("sort", "Sort", "OK",
                new ArrayList<>(Arrays.asList("Newest", "Best rated")), "Newest");
        // The listener receives the chosen entry's string.
        fragment.listener = received::add;
        final AlertDialog dialog = show(fragment);

        // Row 1 of the given list is "Best rated". The choice starts at "Newest", so the reported
        // value proves the tap changed it.
        shadowOf(dialog.getListView()).performItemClick(1);
        pressPositive(dialog);
        assertEquals(Arrays.asList("Best rated"), received);
    }

    @Test
    public void processingDialogGoesFromConfirmThroughWaitingToResultOrError() {
        // The key "quote" and the id "send" come back in different callbacks: startProcessing gets
        // the id, dismissProcessing gets the key.
        final ProcessingDialog fragment = ProcessingDialog.newInstance("quote", "send", false, "Quote",
                "Send the quote?", "Send", "Cancel", "Sending", "Close");
        fragment.listener = new ProcessingDialog.ProcessingListener() {
            @Override public void startProcessing(final Object key, final String id, final boolean destructive) {
                received.add("start " + id);
            }

            @Override public void dismissProcessing(final Object key, final boolean destructive) {
                received.add("dismiss " + key);
            }

            @Override public void stopProcessing(final Object key, final String id) {
                received.add("stop " + id);
            }
        };
        final AlertDialog dialog = show(fragment);
        final View confirmation = dialog.findViewById(R.id.dialog_processing_confirmation_container);
        final View waiting = dialog.findViewById(R.id.dialog_processing_waiting_container);
        final View result = dialog.findViewById(R.id.dialog_processing_result_container);
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        assertEquals(View.GONE, waiting.getVisibility());

        // Confirming calls startProcessing once and swaps the confirmation container for the
        // waiting one.
        dialog.findViewById(R.id.dialog_processing_confirm_positive).performClick();
        idle();
        assertEquals(Arrays.asList("start send"), received);
        assertEquals(View.GONE, confirmation.getVisibility());
        assertEquals(View.VISIBLE, waiting.getVisibility());

        // The state and message are set straight on the fragment, and ProcessingStateRunnable
        // applies them to the containers, as a background job would.
        fragment.state = ProcessingDialog.ProcessingState.ERROR;
        fragment.resultMessage = "No connection";
        ProcessingStateRunnable.create(fragment).run();
        idle();
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(View.GONE, waiting.getVisibility());
        final TextView value = dialog.findViewById(R.id.dialog_processing_result_value);
        // In the ERROR state the result container shows the message while the value view stays
        // hidden.
        assertEquals(View.GONE, value.getVisibility());

        fragment.state = ProcessingDialog.ProcessingState.RESULTS;
        fragment.resultValue = "Q-42";
        ProcessingStateRunnable.create(fragment).run();
        idle();
        // RESULTS fills in and shows the value view, which ERROR had hidden.
        assertEquals("Q-42", value.getText().toString());
        assertEquals(View.VISIBLE, value.getVisibility());
        dialog.findViewById(R.id.dialog_processing_result_button_close).performClick();
        // Close calls dismissProcessing with the key; stopProcessing never appears in the list.
        assertEquals(Arrays.asList("start send", "dismiss quote"), received);
    }

    @Test
    public void messageAndWaitingDialogsShowTheirTexts() {
        // The destructive instance puts its fourth text, "Later", on the neutral button, and that
        // button dismisses the dialog.
        final AlertDialog message = show(MessageDialog.newDestructiveInstance("Empty cart", "Remove all?", "Remove", "Later"));
        assertEquals("Remove all?", ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Later", message.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        message.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(message.isShowing());

        final AlertDialog waiting = show(WaitingDialog.newInstance("Loading", "Please wait"));
        // The waiting dialog shows its message in its own layout view rather than AlertDialog's
        // message view.
        assertEquals("Please wait", ((TextView) waiting.findViewById(R.id.dialog_waiting_message)).getText().toString());
    }
}
