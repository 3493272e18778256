/*
 * Drives EditTextHelper's range focus listener and its max value filter. commit builds a fresh
 * activity and field, then joins a RangeFocusListener for 1 to 10 and a recording
 * TextChangeListener through FocusChangeDelegate. It then focuses and unfocuses the field and
 * returns the text the field ends up with. The events list is shared by every commit in a test, so
 * only the first commit's events are checked in full.
 */
package com.talrerel.osmose.android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditTextHelperTest {

    /**
     * Events from every commit in the current test, in the order they arrived.
     */
    private final List<String> events = new ArrayList<>();

    private String commit(final String text) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final EditText field = new EditText(activity);
        activity.setContentView(field);
        field.setText(text);
        // The bounds are inclusive, as the tests show: 15 becomes 10, 0 becomes 1, and 7 stays.
        final View.OnFocusChangeListener listener = FocusChangeDelegate.create(
            new EditTextHelper.RangeFocusListener(1, 10),
            new EditTextHelper.TextChangeListener() {
                @Override public void onTextCommitted(final CharSequence chars) {
                    events.add("committed " + chars);
                }

                @Override public void onFocusChanged(final boolean focused) {
                    events.add("focused " + focused);
                }
            });
        // Focus is gained and then lost; losing focus is what commits the value.
        listener.onFocusChange(field, true);
        listener.onFocusChange(field, false);
        // Runs whatever is queued on the main looper before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return field.getText().toString();
    }

    @Test
    public void committedValueIsClampedToTheRange() {
        assertEquals("10", commit("15"));
        // The commit reports the raw text 15, before clamping, and it falls between the two focus
        // events.
        assertEquals(List.of("focused true", "committed 15", "focused false"), events);
        assertEquals("1", commit("0"));
        assertEquals("7", commit("7"));
    }

    @Test
    public void textThatIsNoNumberFallsBackToTheMinimum() {
        // Text that does not parse, the empty string included, is set to the minimum, 1.
        assertEquals("1", commit("abc"));
        assertEquals("1", commit(""));
    }

    @Test
    public void maxValueFilterRejectsEditsPastTheMaximum() {
        final EditTextHelper.MaxValueFilter filter = new EditTextHelper.MaxValueFilter(100);
        // Arguments are source, start, end, dest, dstart, dend. Typing 5 after 12 would give 125,
        // which is past 100, so the empty string rejects it. 0 after 10 gives 100, which is
        // allowed, so null keeps the input. x makes no number and is also rejected.
        assertEquals("", filter.filter("5", 0, 1, new SpannedString("12"), 2, 2));
        assertEquals(null, filter.filter("0", 0, 1, new SpannedString("10"), 2, 2));
        assertEquals("", filter.filter("x", 0, 1, new SpannedString("1"), 1, 1));
    }
}
