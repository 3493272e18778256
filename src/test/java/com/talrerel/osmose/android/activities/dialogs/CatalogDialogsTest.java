/*
 * Robolectric tests that open the catalog screens' dialog fragments, fill in their fields and
 * press their buttons. Each test passes a fragment to show, which attaches it to the current
 * activity and returns the built AlertDialog. The test then reads views by id or walks the view
 * tree, and clicks buttons. Listener arguments land in received, so an empty list proves no
 * callback ran. The project name test first saves a tag through the cache, then swaps the activity
 * for a HomeActivity before showing its dialog.
 */
package com.talrerel.osmose.android.activities.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.HomeActivity;
import com.talrerel.osmose.android.activities.ScreensFixture;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.AppSettings;
import com.talrerel.osmose.core.cache.CacheContext;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The info, terms of use, phone-and-store and project name dialogs, under the app. */
@RunWith(RobolectricTestRunner.class)
public class CatalogDialogsTest {

    /**
     * Every test reassigns this before calling show, because show attaches fragments to whatever
     * activity is held here.
     */
    private AppCompatActivity activity;
    /**
     * Collects listener arguments in call order, so a test can compare them with one expected
     * list; it stays empty when validation refuses the input.
     */
    private final List<Object> received = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Running pending transactions creates the dialog now rather than on a later frame, and idling
     * the main looper runs the work it posts; without both steps getDialog could still be null.
     * The cast assumes each fragment builds an AlertDialog.
     */
    private AlertDialog show(final DialogFragment fragment) {
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void infoDialogOffersOnlyItsConfirmButton() {
        final AlertDialog dialog = show(InfoDialog.newInstance("Saved", "Your project is saved", "OK"));
        assertEquals("Your project is saved", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        // AlertDialog hides a button that was given no text, so GONE means the fragment set only a
        // positive label.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void termsOfUseShowTheRawText() {
        final AlertDialog dialog = show(TermsOfUseDialog.newInstance("Terms", "Accept", "Refuse"));
        final TextView text = dialog.findViewById(R.id.fragment_file_dialog_text);
        // The body comes from the dialog's own text, not from the "Terms" title argument, so only
        // its start is checked.
        assertTrue(text.getText().toString().startsWith("Terms of use"));
    }

    @Test
    public void phoneAndStoreNeedTenCharactersAndAStoreAndAreKeptForNextTime() {
        final PhoneStoreDialog fragment = PhoneStoreDialog.newInstance("mail", "Store", "Send");
        fragment.phoneStoreListener = (key, phone, store) -> received.addAll(Arrays.asList(key, phone, store));
        AlertDialog dialog = show(fragment);
        final EditText phone = dialog.findViewById(R.id.fragment_phone_and_store_phone);
        final Spinner store = dialog.findViewById(R.id.fragment_phone_and_store_store);

        // Nine digits, one short of the required ten: the click sets an error on the field and the
        // listener is not called.
        phone.setText("061234567");
        // Position 1 is expected to hand on entry 0 of the store mail array, so the spinner's
        // positions run one ahead of that array.
        store.setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(phone.getError());
        assertTrue(received.isEmpty());

        phone.setText("0612345678");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String firstStoreMail = activity.getResources().getStringArray(R.array.store_mail_address)[0];
        assertEquals(Arrays.asList("mail", "0612345678", firstStoreMail), received);
        // A valid phone and store dismiss the dialog after the listener runs.
        assertFalse(dialog.isShowing());

        // A fresh instance shows the last phone and store, so they are kept outside the fragment
        // and outlive it.
        dialog = show(PhoneStoreDialog.newInstance("mail", "Store", "Send"));
        assertEquals("0612345678", ((EditText) dialog.findViewById(R.id.fragment_phone_and_store_phone)).getText().toString());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.fragment_phone_and_store_store)).getSelectedItemPosition());

        // Signing out clears them: the next user finds the dialog empty.
        dialog.dismiss();
        AppSettings.clearUserData();
        dialog = show(PhoneStoreDialog.newInstance("mail", "Store", "Send"));
        assertEquals("", ((EditText) dialog.findViewById(R.id.fragment_phone_and_store_phone)).getText().toString());
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.fragment_phone_and_store_store)).getSelectedItemPosition());
    }

    /**
     * Depth-first walk that appends every AutoCompleteTextView in child order, so the list order
     * follows the layout: here index 0 is the project name and index 1 the customer.
     */
    private static List<AutoCompleteTextView> inputs(final View view, final List<AutoCompleteTextView> found) {
        if (view instanceof AutoCompleteTextView) {
            found.add((AutoCompleteTextView) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                inputs(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void projectNameDialogProposesTheStoredCustomersAndHandsOnTheEditedProject() throws InterruptedException {
        final LocalTag.ProjectTagCategory customer = LocalTag.ProjectTagCategory.CUSTOMER_NAME;
        final Project stored = new Project();
        // Project 41 is not the one edited; its customer tag only serves as a stored value the
        // dialog should propose.
        stored.setId(41);
        stored.tags().add(new LocalTag(null, "Dupont", customer.dbValue));
        CacheContext.tagStore().saveTags(stored);
        final CountDownLatch saved = new CountDownLatch(1);
        // await blocks until the data source runs countDown. The test relies on that run coming
        // after the queued save, so the tag can be read when the dialog loads.
        CacheContext.getInstance().database.dataSource().execute(saved::countDown);
        saved.await();
        final Project project = new Project();
        project.setName("Kitchen");
        project.tags().add(new LocalTag(null, "Martin", customer.dbValue));

        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ProjectNameDialog fragment = ProjectNameDialog.newInstance(activity, project);
        // The listener gets a builder, and build() yields the edited project that the asserts
        // check.
        fragment.listener = builder -> received.add(builder.build());
        final AlertDialog dialog = show(fragment);
        final List<AutoCompleteTextView> fields = inputs(dialog.getWindow().getDecorView(), new ArrayList<>());
        assertEquals("Kitchen", fields.get(0).getText().toString());
        assertEquals("Martin", fields.get(1).getText().toString());
        // The customer suggestions are attached later, so the test waits for the adapter before
        // reading its items.
        ScreensFixture.idleUntil(() -> fields.get(1).getAdapter() != null);
        final List<Object> proposed = new ArrayList<>();
        for (int i = 0; i < fields.get(1).getAdapter().getCount(); i++) {
            proposed.add(fields.get(1).getAdapter().getItem(i));
        }
        // "Dupont" comes only from project 41, which shows the suggestions are drawn from stored
        // tags and not just from this project.
        assertTrue(proposed.contains("Dupont"));

        fields.get(0).setText("Kitchen 2");
        fields.get(1).setText("Dupont");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Project edited = (Project) received.get(0);
        assertEquals("Kitchen 2", edited.name());
        // The customer tag is replaced, not added to: "Martin" is gone and the list holds a single
        // "Dupont" tag.
        assertEquals(Arrays.asList(new LocalTag(null, "Dupont", customer.dbValue)), edited.tags());
        assertFalse(dialog.isShowing());
    }
}
