/*
 * Robolectric tests of several view helpers, each built inside a FrameLayout set as the content of
 * a fresh AppCompatActivity. They cover ShowCase's highlight circle, its tap reporting and its
 * dismissal, LoadingOverlay showing for an empty adapter and hiding, AutoCompleteInput restoring
 * the system UI flags on its editor action, and InputFactory inputs with and without their edit
 * and validate icons. idle moves the main looper's clock forward by a set time so that delayed
 * work runs before each check. tap sends a down and an up event 50 ms apart at the same point.
 */
package com.talrerel.osmose.android.util.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.recycler.SelectableAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private AppCompatActivity activity;
    private FrameLayout content;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        content = new FrameLayout(activity);
        activity.setContentView(content);
    }

    /**
     * idleFor advances the looper clock and runs every task that falls due in that span; a plain
     * idle would only run tasks that are already due.
     */
    private static void idle(final long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(final View view, final float x, final float y) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void showCaseHighlightsItsTargetAndReportsTaps() {
        final Button target = new Button(activity);
        content.addView(target, new FrameLayout.LayoutParams(200, 100));
        // Lets the target be laid out, so its screen location and size exist before the show case
        // measures it.
        idle(10);
        final List<ShowCase> taps = new ArrayList<>();
        final ShowCase showCase = ShowCase.show(activity, R.layout.showcase_catalog_common, taps::add);
        // A second show with the same layout returns the instance already shown instead of
        // stacking another one.
        assertSame(showCase, ShowCase.show(activity, R.layout.showcase_catalog_common, taps::add));
        showCase.setTarget(target);
        final int[] location = new int[2];
        target.getLocationOnScreen(location);
        // circular: the shorter side's half plus the 8dp padding
        final int padding = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        // The target is 200 by 100, so its shorter side is 100 and half of that is 50; at a
        // density of 1.0 the padding adds 8, giving 58.
        assertEquals(50 + padding, showCase.radius);
        // centerX is the target's left edge plus half of its 200 width.
        assertEquals(location[0] + 100, showCase.centerX);

        // A point 600 px right of and below the target's corner lies far outside the circle, so no
        // tap is reported.
        tap(showCase, location[0] + 600, location[1] + 600);
        assertTrue(taps.isEmpty());
        // (100, 50) from the corner is the target's centre, inside the circle, so this tap is
        // reported once.
        tap(showCase, location[0] + 100, location[1] + 50);
        assertEquals(1, taps.size());
        // The close button reports through the same callback, bringing the count to two.
        showCase.findViewById(R.id.showcase_close_button).performClick();
        assertEquals(2, taps.size());

        // the layout keeps the text below the circle (edges = bottom)
        idle(10);
        assertEquals(showCase.centerY + showCase.radius, showCase.getPaddingTop());

        showCase.dismiss(activity);
        // 500 ms gives the dismissal time to finish before the show case is expected to be off its
        // parent.
        idle(500);
        assertEquals(null, showCase.getParent());
    }

    @Test
    public void loadingOverlayShowsForAnEmptyAdapterAndHides() {
        final LinearLayout layout = new LinearLayout(activity);
        // The overlay finds its layout and text inside the given container by these ids, so the
        // test builds them with those ids; starting GONE makes the later show visible to the
        // check.
        layout.setId(R.id.item_loading_layout);
        layout.setVisibility(View.GONE);
        final TextView text = new TextView(activity);
        text.setId(R.id.item_loading_text);
        layout.addView(text);
        content.addView(layout);
        final LoadingOverlay.LoadingState loading = LoadingOverlay.create(content, "Loading");
        // create writes the message into the text view straight away, before any adapter update.
        assertEquals("Loading", text.getText().toString());

        // An anonymous SelectableAdapter with no items counts as empty, which makes the overlay
        // show.
        loading.updateFrom(new SelectableAdapter(activity) { });
        idle(500);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // An alpha of 1 after 500 ms means the layout is fully shown and not caught partway.
        assertEquals(1f, layout.getAlpha(), 0f);
        loading.hide();
        idle(500);
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void loadingOverlayHiddenBeforeItShowsStaysHidden() {
        final LinearLayout layout = new LinearLayout(activity);
        layout.setId(R.id.item_loading_layout);
        layout.setVisibility(View.GONE);
        final TextView text = new TextView(activity);
        text.setId(R.id.item_loading_text);
        layout.addView(text);
        content.addView(layout);
        final LoadingOverlay.LoadingState loading = LoadingOverlay.create(content, "Loading");
        loading.updateFrom(new SelectableAdapter(activity) { });
        // hide runs before any idling, so the pending show must be dropped and the layout never
        // appears.
        loading.hide();
        idle(500);
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void autocompleteInputRestoresTheSystemUiWhenDone() {
        final View decor = activity.getWindow().getDecorView();
        // The flags set before the input is created and attached are the ones it brings back;
        // switching them to VISIBLE afterwards shows that DONE restores HIDE_NAVIGATION.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        final AutoCompleteInput input = new AutoCompleteInput(activity);
        content.addView(input);
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        final List<Integer> actions = new ArrayList<>();
        input.setOnEditorActionListener((view, actionId, event) -> actions.add(actionId));
        // The DONE action returns true and is still passed on to the listener set above exactly
        // once.
        assertTrue(input.onEditorAction(input, android.view.inputmethod.EditorInfo.IME_ACTION_DONE, null));
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());
        assertEquals(1, actions.size());
    }

    @Test
    public void autocompleteInputSwapsIconsWithFocus() {
        final List<Boolean> focus = new ArrayList<>();
        // The listener records every focus change of the field, so the test can check the first
        // and the last.
        final InputFactory.InputHolder holder = InputFactory.createInput(
            LayoutInflater.from(activity), content, "Name", (view, hasFocus) -> focus.add(hasFocus));
        content.addView(holder.view);
        // the screen takes the focus back when the field lets it go
        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        idle(10);
        final View edit = holder.view.findViewById(R.id.item_input_icon_edit);
        final View validate = holder.view.findViewById(R.id.item_input_icon_validate);
        assertTrue(holder.editText instanceof AutoCompleteInput);
        // InputFactory gives the field a typeface.
        assertNotNull(holder.editText.getTypeface());
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.GONE, validate.getVisibility());

        // Clicking the edit icon focuses the field and swaps the icons, so edit hides and validate
        // shows.
        edit.performClick();
        idle(500);
        assertTrue(holder.editText.hasFocus());
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(View.VISIBLE, validate.getVisibility());

        // Validate gives up the focus and swaps the icons back; the focus log then ends with
        // false.
        validate.performClick();
        idle(500);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.GONE, validate.getVisibility());
        assertEquals(true, focus.get(0));
        assertEquals(false, focus.get(focus.size() - 1));
    }

    @Test
    public void inputWithoutIconsDropsThem() {
        final ViewGroup parent = content;
        // With false for the icons the inflated view loses its icon group entirely, and NUMBER
        // yields a DecimalEditText.
        final InputFactory.InputHolder holder = InputFactory.createInput(LayoutInflater.from(activity), parent, "Count",
            false, InputFactory.InputType.NUMBER);
        assertTrue(holder.editText instanceof DecimalEditText);
        assertEquals(null, holder.view.findViewById(R.id.item_input_icons));
    }
}
