/*
 * Checks that SettingsAdapter binds switch, slider, decimal, spinner, buttons and empty entries
 * into RecyclerView rows, and that each row's listener fires only for changes made after binding.
 * The list is laid out at a fixed size so every row has a view holder, and the bound values are
 * read off the row views. The main looper is then drained to show that binding raised no events.
 * Finally each control is driven in turn, and the listener output is collected in the shared
 * events list.
 */
package com.talrerel.osmose.android.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.settings.ButtonsEntry;
import com.talrerel.osmose.android.navigation.settings.DecimalEntry;
import com.talrerel.osmose.android.navigation.settings.SettingsEntry;
import com.talrerel.osmose.android.navigation.settings.SliderEntry;
import com.talrerel.osmose.android.navigation.settings.SpinnerEntry;
import com.talrerel.osmose.android.navigation.settings.SwitchEntry;
import com.talrerel.osmose.android.util.views.DecimalEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {

    /**
     * Gets one string per listener callback, in call order, so the final assertion checks both
     * which listeners fired and their order.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Returns the view of the holder bound at position; findViewHolderForAdapterPosition returns
     * null for a row that has not been laid out, so this is only called after measure and layout.
     */
    private static View row(final RecyclerView recycler, final int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void rowsBindTheirEntryAndListenersComeBackAfterTheValue() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        final SettingsAdapter adapter = new SettingsAdapter(new Fragment());
        final ArrayAdapter<String> choices = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                Arrays.asList("low", "medium", "high"));
        adapter.updateItems(new ArrayList<>(Arrays.asList(
                SettingsAdapter.create(new SwitchEntry("Help", true, (button, checked) -> events.add("help " + checked))),
                SettingsAdapter.create(new SliderEntry("Zoom", 0, 10, 0.5, 2.5, 2, new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { events.add("zoom " + progress); }
                    @Override public void onStartTrackingTouch(SeekBar bar) { }
                    @Override public void onStopTrackingTouch(SeekBar bar) { }
                })),
                SettingsAdapter.create(new DecimalEntry("Coefficient", new BigDecimal("1.5"),
                        new DecimalEntry.Format(BigDecimal.ONE, new BigDecimal(3), 1, 2),
                        value -> events.add("coefficient " + value))),
                SettingsAdapter.create(new SpinnerEntry("Quality", choices, 2, new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> p, View v, int position, long id) { events.add("quality " + position); }
                    @Override public void onNothingSelected(AdapterView<?> p) { }
                })),
                SettingsAdapter.create(new ButtonsEntry("Reset", v -> events.add("reset"), null, null, null, null)),
                SettingsAdapter.create(new SettingsEntry(SettingsEntry.Type.EMPTY)))));
        parent.setAdapter(adapter);
        activity.setContentView(parent);
        // Runs the work posted to the main looper when the adapter and content view are set,
        // before the list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed 480 by 4000 measure and layout gives each row a holder, so row() can find
        // positions 0 to 4.
        parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 480, 4000);

        final View switchRow = row(parent, 0);
        final View sliderRow = row(parent, 1);
        final View decimalRow = row(parent, 2);
        final View spinnerRow = row(parent, 3);
        final View buttonsRow = row(parent, 4);
        final SwitchCompat toggle = switchRow.findViewById(R.id.item_settings_switch);
        final SeekBar slider = sliderRow.findViewById(R.id.item_settings_slider);
        final DecimalEditText decimal = decimalRow.findViewById(R.id.item_settings_decimal);
        assertEquals("Help", ((TextView) switchRow.findViewById(R.id.item_settings_label)).getText().toString());
        assertTrue(toggle.isChecked());
        // With a range of 0 to 10 in steps of 0.5, the seek bar has (10 - 0) / 0.5 = 20 steps, and
        // the value 2.5 sits at step 5; the text beside the bar shows the value itself.
        assertEquals(20, slider.getMax());
        assertEquals(5, slider.getProgress());
        assertEquals("2.5", ((TextView) sliderRow.findViewById(R.id.item_settings_text)).getText().toString());
        // The decimal entry shows 1.5 with two fraction digits, as 1.50.
        assertEquals("1.50", decimal.getText().toString());
        // The spinner starts on index 2, high, and that selection made during binding adds no
        // quality event.
        assertEquals(2, ((Spinner) spinnerRow.findViewById(R.id.item_settings_spinner)).getSelectedItemPosition());
        // A ButtonsEntry given only its first listener hides its second button.
        assertEquals(View.GONE, buttonsRow.findViewById(R.id.item_settings_button2).getVisibility());
        // binding sets every value before its listener is back
        shadowOf(Looper.getMainLooper()).idle();
        // Still empty after idling, so no value set during binding reached a listener.
        assertEquals(new ArrayList<String>(), events);

        // Each change below comes after binding and must reach its own listener exactly once: the
        // switch reports false, and the slider reports its raw progress 8 rather than a scaled
        // value.
        toggle.setChecked(false);
        slider.setProgress(8);
        // Typing 7, which is above the upper bound 3, has no effect until the Done action. On Done
        // the value is clamped: the listener receives 3.00 and the field is rewritten to 3.00.
        decimal.setText("7");
        decimal.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Only the first button has a listener, so its click adds reset as the last event.
        buttonsRow.findViewById(R.id.item_settings_button1).performClick();
        assertEquals(Arrays.asList("help false", "zoom 8", "coefficient 3.00", "reset"), events);
        assertEquals("3.00", decimal.getText().toString());
    }
}
