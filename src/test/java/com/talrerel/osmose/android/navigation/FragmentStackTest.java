/*
 * Drives a FragmentStack of strings hosted in a container with id 42, recording the transition
 * value each content change reports. It checks the item list after pushes, a push of an item
 * already on the stack, back steps and a reset. The anonymous subclass makes each item its own
 * fragment tag, so the last check can read the shown item from the fragment manager.
 */
package com.talrerel.osmose.android.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.talrerel.osmose.android.contracts.content.ContentListener;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A navigation stack: push, pop back to an item, back, reset. */
@RunWith(RobolectricTestRunner.class)
public class FragmentStackTest {

    @Test
    public void pushesPopsAndResetsWithTheirTransitions() {
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final FrameLayout container = new FrameLayout(activity);
        // The stack is given container id 42, so the container gets that id and is set as content
        // before anything is shown.
        container.setId(42);
        activity.setContentView(container);
        final List<Integer> transitions = new ArrayList<>();
        final FragmentStack<String> stack = new FragmentStack<String>(null, 42, new ContentListener<String>() {
            @Override public void onContentChanged(final String item, final int transition) {
                transitions.add(transition);
            }

            @Override public boolean keepsStack() {
                return true;
            }
        }, activity::getSupportFragmentManager, ScreenFragment.ScreenType.CATALOG_IN_ACTIVITY) {
            @Override Fragment createFragment(final String item) {
                return new Fragment();
            }

            @Override public String tagFor(final String item) {
                return item;
            }
        };

        // Transition trace: A reports 0 as the first item, and B and C each go forward. Showing A
        // again pops back to it (backward) and leaves only A, then B goes forward and the first
        // goBack pops it (backward). The second goBack fails with only A left and reports nothing.
        // B then goes forward, and the reset to D reports backward.
        stack.show("A", false);
        stack.show("B", false);
        stack.show("C", false);
        stack.show("A", false);
        assertEquals(Arrays.asList("A"), stack.items);
        stack.show("B", false);
        assertTrue(stack.goBack());
        assertFalse(stack.goBack());
        stack.show("B", false);
        // A reset drops the whole stack as a pop back (it lost its animation and transition).
        stack.show("D", true);
        assertEquals(Arrays.asList("D"), stack.items);
        final int forward = ViewUtils.Transition.FORWARD;
        final int backward = ViewUtils.Transition.BACKWARD;
        assertEquals(Arrays.asList(0, forward, forward, backward, forward, backward, forward, backward), transitions);
        // Fragment transactions are queued, so they are run before the fragment manager is asked
        // what sits in the container.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("D", activity.getSupportFragmentManager().findFragmentById(42).getTag());
    }
}
