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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The info, terms of use and phone-and-store dialogs, under the app. */
@RunWith(RobolectricTestRunner.class)
public class CatalogDialogsTest {

    private AppCompatActivity activity;
    private final List<Object> received = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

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
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void termsOfUseShowTheRawText() {
        final AlertDialog dialog = show(TermsOfUseDialog.newInstance("Terms", "Accept", "Refuse"));
        final TextView text = dialog.findViewById(R.id.fragment_file_dialog_text);
        assertTrue(text.getText().toString().startsWith("Terms of use"));
    }

    @Test
    public void phoneAndStoreNeedTenCharactersAndAStoreAndAreKeptForNextTime() {
        final PhoneStoreDialog fragment = PhoneStoreDialog.newInstance("mail", "Store", "Send");
        fragment.phoneStoreListener = (key, phone, store) -> received.addAll(Arrays.asList(key, phone, store));
        AlertDialog dialog = show(fragment);
        final EditText phone = dialog.findViewById(R.id.fragment_phone_and_store_phone);
        final Spinner store = dialog.findViewById(R.id.fragment_phone_and_store_store);

        phone.setText("061234567");
        store.setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(phone.getError());
        assertTrue(received.isEmpty());

        phone.setText("0612345678");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String firstStoreMail = activity.getResources().getStringArray(R.array.store_mail_address)[0];
        assertEquals(Arrays.asList("mail", "0612345678", firstStoreMail), received);
        assertFalse(dialog.isShowing());

        dialog = show(PhoneStoreDialog.newInstance("mail", "Store", "Send"));
        assertEquals("0612345678", ((EditText) dialog.findViewById(R.id.fragment_phone_and_store_phone)).getText().toString());
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.fragment_phone_and_store_store)).getSelectedItemPosition());
    }
}
