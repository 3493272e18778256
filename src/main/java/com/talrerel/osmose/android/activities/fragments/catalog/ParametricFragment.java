/*
 * Base of the parametric entry steps: it builds one labelled number field per label the subclass
 * returns. On the validate button it parses the fields into decimals and hands them to the
 * subclass along with the controller's parametric state. The navigation state travels in the
 * fragment arguments under STATE_KEY: withArguments writes it, and onCreateView reads it back.
 * Each subclass decides what to store and which step comes next.
 */
package com.talrerel.osmose.android.activities.fragments.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.ui.screens.catalog.ICatalogController;
import com.talrerel.osmose.android.ui.screens.catalog.ParametricController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A step of the parametric entry of a catalog: number fields (typed in as decimals) and a button
 * that stores them in the controller's parametric state and goes on.
 */
abstract class ParametricFragment extends BaseCatalogFragment {

    /**
     * Argument key for the serialized NavigationState, shared by every step in this package.
     */
    static final String STATE_KEY = "PARAMETRIC_STATE_KEY";
    private final List<EditText> fields = new ArrayList<>();

    static <F extends ParametricFragment> F withArguments(final F fragment, final NavigationState state,
                                                         final ScreenFragment.ScreenType screenType) {
        final Bundle bundle = new Bundle();
        putArguments(bundle, screenType.isInDrawer() ? DisplayMode.DRAWER : DisplayMode.NORMAL, screenType);
        // onCreateView reads the state back under this same key and casts it to NavigationState.
        bundle.putSerializable(STATE_KEY, state);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** The labels of the fields, in order. */
    abstract List<String> labels(NavigationState state);

    /** Stores the typed values (null when a field is empty) and goes on. */
    abstract void validate(ParametricController controller, NavigationState state, List<BigDecimal> values);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_parametric, container, false);
        final NavigationState state = (NavigationState) getArguments().getSerializable(STATE_KEY);
        final LinearLayout form = (LinearLayout) view.findViewById(R.id.fragment_parametric_fields);
        // Cleared because onCreateView builds a new form each time; stale fields from an earlier
        // view would otherwise be parsed and the values would no longer line up with the labels.
        fields.clear();
        for (final String label : labels(state)) {
            final View row = inflater.inflate(R.layout.item_parametric_field, form, false);
            ((TextView) row.findViewById(R.id.item_parametric_field_label)).setText(label);
            fields.add((EditText) row.findViewById(R.id.item_parametric_field_value));
            form.addView(row);
        }
        view.findViewById(R.id.fragment_parametric_validate).setOnClickListener(clicked -> {
            // Values keep the order of the fields, which is the order of the labels, so value i
            // belongs to label i.
            final List<BigDecimal> values = new ArrayList<>();
            for (final EditText field : fields) {
                final String text = field.getText().toString().trim();
                try {
                    // The text is trimmed first: " 12.5 " becomes 12.5, while an empty or blank
                    // field becomes null.
                    values.add(text.isEmpty() ? null : new BigDecimal(text));
                } catch (final NumberFormatException e) {
                    // The first field that does not parse takes the focus and nothing is passed
                    // on; fields after it are not checked.
                    field.requestFocus();
                    return;
                }
            }
            // The controller is looked up at click time. The state is the one read when this view
            // was built.
            validate(((ICatalogController) host.getController(screenType)).getParametricState(), state, values);
        });
        return view;
    }
}
