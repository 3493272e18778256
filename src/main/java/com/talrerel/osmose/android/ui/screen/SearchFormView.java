/*
 * Defines the contract for search screens over ITEM values with a button enum, plus the helpers
 * they share. SearchState keeps the navigation stack and the paging, and a SearchButtonStates that
 * decides whether each button is enabled or selected. SearchFormPanel builds a two-column grid of
 * text or numeric fields from grouped enum values, and sends apply, reset and background clicks to
 * callbacks. It also fades its views on expand or collapse. SearchFieldFiller reads the panel's
 * fields into search values, fillSearch writes values back through bindField, and
 * SearchButtonVisibility fades buttons and their shared container.
 */
package com.talrerel.osmose.android.ui.screen;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.activities.screenshotator.BaseCatalogFragment;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.navigation.FragmentStack;
import com.talrerel.osmose.android.util.ViewUtils.AlphaTransition;
import com.talrerel.osmose.android.util.ViewUtils.AnimationCallback;
import com.talrerel.osmose.android.util.ViewUtils.AnimationType;
import com.talrerel.osmose.android.util.views.DecimalEditText;
import com.talrerel.osmose.android.util.views.InputFactory;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByType;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.e.function.ActionCallback;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concerne la gestion de la recherche d'un objet grace à une interface
 */
public interface SearchFormView<ITEM, BUTTON extends Enum> extends ScreenFragment, Searchable<ITEM> {
    void showSearchDialog(int layout, int content, BaseCatalogFragment.DisplayMode mode, FragmentManager fragmentManager);

    void onButtonClick(BUTTON button);

    void onItemSelected(Object primaryKey);

    void setButtonVisible(BUTTON button);

    void onItemRemoved(Object primaryKey);

    void selectItem(ITEM item);

    void resetSearch();

    void applySearch();

    void closeSearch();

    /**
     * Subclasses add screen-specific fields. buttonStates starts empty, so every button reads as
     * disabled and unselected until it is set.
     */
    abstract class SearchState<ITEM, BUTTON> implements Serializable {
        public FragmentStack<ITEM> items;
        public int page;
        public int pageSize;
        public SearchButtonStates<BUTTON> buttonStates = new SearchButtonStates<>();
    }

    /**
     * Keeps enablement in two layers, defaults and overrides, plus a set of selected buttons.
     * Lookups rely on the button's equals and hashCode, since all four collections are hash based.
     */
    final class SearchButtonStates<BUTTON> {
        private final Map<BUTTON, Boolean> defaults = Maps.newHashMap();
        private final Map<BUTTON, Boolean> overrides = Maps.newHashMap();
        private final Set<BUTTON> selected = Sets.newHashSet();
        private final Set<BUTTON> pressed = Sets.newHashSet();

        /**
         * An override wins over the default, and a button with neither is disabled. For example,
         * with default true and an override set it returns false, and after clearOverride it
         * returns true again.
         */
        public final boolean isEnabled(final BUTTON button) {
            return overrides.containsKey(button) ? overrides.get(button)
                    : defaults.containsKey(button) ? defaults.get(button) : false;

        }

        /**
         * Replaces any earlier default for the button, and has no visible effect while an override
         * is present.
         */
        public final void setDefaultState(final BUTTON button, final boolean enable) {
            defaults.put(button, enable);
        }

        /**
         * The override always stores false, so the button stays disabled whatever its default
         * until clearOverride removes it.
         */
        public final void setOverride(final BUTTON button) {
            overrides.put(button, false);
        }

        public final void clearOverride(final BUTTON button) {
            overrides.remove(button);
        }

        public final boolean isSelected(final BUTTON button) {
            return selected.contains(button);
        }

        /**
         * Adding a button already selected, or removing one that is not, leaves the set as it was.
         */
        public final void setSelectedState(final BUTTON button, final boolean selected) {
            if (selected) {
                this.selected.add(button);
            } else {
                this.selected.remove(button);
            }
        }
    }

    /**
     * Base for a form whose fields are keyed by an enum. Subclasses supply the field groups,
     * labels, spans, field kinds and the binding of values into fields.
     */
    abstract class SearchFormPanel<ITEM extends Enum> {

        /**
         * Starts true so that the constructor's setExpanded(false, ...) passes the no-change check
         * and really collapses the panel.
         */
        public boolean expanded = true;

        /**
         * Holds only items placed in the grid. SearchFieldFiller reads it directly, which Java
         * allows because both classes are nested in the same interface.
         */
        private final Map<ITEM, EditText> fieldsByItem = Maps.newHashMap();
        private final View backgroundView;
        private final View innerBackgroundView;
        private final View buttonsView;

        /**
         * Package-private so ExpandRunnable can fade it once the background transition ends.
         */
        final View containerView;

        /**
         * The view must contain every string_search id looked up here, since the results are used
         * without a null check. getItems, getLabel, getColumnSpan and isNumeric are called from
         * this constructor, before a subclass's own fields are assigned, so their code must not
         * depend on those fields.
         */
        public SearchFormPanel(final View view, final boolean main,
                               final ActionCallback onApplyListener,
                               final ActionCallback onResetListener,
                               final ActionCallback onBackgroundClickedListener) {
            containerView = view.findViewById(R.id.string_search_container);
            buttonsView = view.findViewById(R.id.string_search_buttons);
            this.innerBackgroundView = view.findViewById(R.id.string_search_innerbackground);
            this.backgroundView = view.findViewById(R.id.string_search_background);
            backgroundView.setOnClickListener(BackgroundClickListener.create(onBackgroundClickedListener));
            view.findViewById(R.id.string_search_apply).setOnClickListener(ApplyClickListener.create(onApplyListener));
            view.findViewById(R.id.string_search_reset).setOnClickListener(ResetClickListener.create(onResetListener));
            // Starts the panel collapsed, before any field is built.
            setExpanded(false, AnimationCallback.INSTANT);
            final LayoutInflater inflater = LayoutInflater.from(view.getContext());
            final GridLayout container =
                    (GridLayout) view.findViewById(R.id.string_search_grid);
            // col counts grid cells in reading order, so cell n sits at column n % 2 and row n /
            // 2.
            container.setColumnCount(2);
            int col = 0;
            // getItems must return a list whose iterator supports remove, because empty groups are
            // dropped through it; otherwise Iterator.remove throws UnsupportedOperationException.
            final List<List<ITEM>> fieldGroups = getItems();
            final Iterator<List<ITEM>> fieldGroupIterator = fieldGroups.iterator();
            while (fieldGroupIterator.hasNext()) {
                final List<ITEM> fieldGroup = fieldGroupIterator.next();
                if (fieldGroup.isEmpty()) {
                    fieldGroupIterator.remove();
                }
            }
            for (final List<ITEM> fieldGroup : fieldGroups) {
                boolean first = true;
                for (final ITEM item : fieldGroup) {
                    int column = col % 2;
                    int row = col / 2;
                    // Each group starts on a new row
                    if (first && column != 0) {
                        // Moves col to the next even cell. For example, with col 3 (column 1, row
                        // 1) the first field of a new group moves to col 4, which is column 0, row
                        // 2.
                        col += (2 - column);
                        column = col % 2;
                        row = col / 2;
                    }
                    // col advances by this span after the field is added, so a span of 2 from
                    // column 0 fills a whole row.
                    final int span = getColumnSpan(item, main);
                    final InputFactory.InputHolder input;
                    final String fieldTitle = getLabel(view.getContext(), item);
                    // Numeric fields are cast to DecimalEditText, cleared to a null value and
                    // given a fixed decimal format. Other fields get a plain input.
                    if (isNumeric(item)) {
                        input = InputFactory.createInput(inflater, container, fieldTitle, true, InputFactory.InputType.NUMBER);
                        final DecimalEditText decimalInput = (DecimalEditText) input.editText;
                        decimalInput.setValue(null);
                        decimalInput.setFormat(BigDecimal.ZERO, new BigDecimal(100000), 6, 2);
                    } else {
                        input = InputFactory.createInput(inflater, container, fieldTitle);
                    }
                    // Copies the inflated view's params, then uses wrap-content height and zero
                    // width. Together with FILL_HORIZONTAL, the field takes its width from the
                    // cells it spans, not from its content.
                    final GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(input.view.getLayoutParams());
                    //noinspection ResourceType
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    //noinspection ResourceType
                    layoutParams.width = 0;
                    layoutParams.columnSpec = GridLayout.spec(column, span);
                    layoutParams.rowSpec = GridLayout.spec(row);
                    layoutParams.setGravity(Gravity.FILL_HORIZONTAL);
                    container.addView(input.view, layoutParams);
                    // If getItems repeats an item, the later field replaces the earlier one here,
                    // while both stay in the grid.
                    fieldsByItem.put(item, input.editText);
                    col += span;
                    first = false;
                }
            }
            // Hook called once, after all fields exist. The default does nothing.
            onFieldsReady(fieldsByItem);
        }

        public void onFieldsReady(final Map<ITEM, EditText> fieldsByItem) {
        }

        protected abstract int getColumnSpan(final ITEM item, final boolean isHome);

        protected abstract String getLabel(final Context context, final ITEM item);

        protected abstract List<List<ITEM>> getItems();

        /**
         * Called by fillSearch for each placed field, to show the filler's value for that item.
         */
        protected abstract void bindField(final EditText editText, final ITEM item, SearchFieldFiller<ITEM> searchFiller);

        /**
         * Keeps the form's buttons above a bar of the given height.
         */
        public final void setHeight(final int height) {
            ((ViewGroup.MarginLayoutParams) buttonsView.getLayoutParams()).bottomMargin = height;
            buttonsView.requestLayout();
        }

        /**
         * Adds to the current bottom margin instead of replacing it, so repeated calls add up. No
         * layout is requested here.
         */
        public final void addBottomMargin(final int margin) {
            ((ViewGroup.MarginLayoutParams) buttonsView.getLayoutParams()).bottomMargin += margin;

        }

        /**
         * Returns at once when the state is unchanged, so repeated calls start no transition.
         * Otherwise three transitions start together, all with the same callback: the background
         * fade, whose end action fades the container through ExpandRunnable, and the inner
         * background and buttons transitions. These use FROM_SIDE_VERTICAL when expanding and
         * TO_THE_BOTTOM when collapsing.
         */
        public final void setExpanded(final boolean expanded, AnimationCallback animationCallback) {
            if (this.expanded == expanded) {
                return;
            }
            this.expanded = expanded;
            final AlphaTransition backgroundTransition = AlphaTransition.create(backgroundView,
                    expanded ? AnimationType.ALPHA_IN : AnimationType.ALPHA_OUT);
            backgroundTransition.callback = animationCallback;
            backgroundTransition.fillAfter = true;
            backgroundTransition.endAction = ExpandRunnable.create(this, expanded, animationCallback);
            backgroundTransition.start();
            final AlphaTransition innerBackgroundTransition = AlphaTransition.create(innerBackgroundView,
                    expanded ? AnimationType.FROM_SIDE_VERTICAL : AnimationType.TO_THE_BOTTOM);
            innerBackgroundTransition.callback = animationCallback;
            innerBackgroundTransition.start();
            final AlphaTransition buttonsTransition = AlphaTransition.create(buttonsView,
                    expanded ? AnimationType.FROM_SIDE_VERTICAL : AnimationType.TO_THE_BOTTOM);
            // Only the buttons transition gets an explicit duration. The other two keep the one
            // AlphaTransition sets by default.
            buttonsTransition.duration = 380L;
            buttonsTransition.callback = animationCallback;
            buttonsTransition.start();
        }

        /**
         * Walks every value from getValues but binds only those placed in the grid, so values left
         * out of getItems, or in empty groups, are skipped.
         */
        public final void fillSearch(final SearchFieldFiller<ITEM> searchValueByType) {
            for (final ITEM field : getValues()) {
                final EditText view = fieldsByItem.get(field);
                if (view != null) {
                    bindField(view, field, searchValueByType);
                }
            }
        }

        protected abstract ITEM[] getValues();
        protected abstract boolean isNumeric(final ITEM item);
        protected abstract boolean isString(final ITEM item);
    }

    final class SearchFieldFiller<SEARCH extends Enum>
        extends SearchValueByType<SEARCH> {
        /**
         * Reads only the fields that are both listed in fields and placed in the panel, and skips
         * empty text. A field that isString accepts is stored as text even if isNumeric also
         * accepts it. Numeric text such as "12.5" is stored as BigDecimal 12.5. Fields that are
         * neither kind are ignored.
         */
        public final void fillFromForm(final SearchFormPanel<SEARCH> panel, final SEARCH[] fields) {
            reset();
            for (final SEARCH field : fields) {
                if (!panel.fieldsByItem.containsKey(field)) {
                    continue;
                }
                final String value = panel.fieldsByItem.get(field).getText().toString();
                if (value.isEmpty()) {
                    continue;
                }
                if (panel.isString(field)) {
                    setStringFieldValue(field, Optional.of(value));
                } else if (panel.isNumeric(field)) {
                    try {
                        setNumberFieldValue(field, Optional.of(new BigDecimal(value)));
                    } catch (final NumberFormatException e) {
                        // Incomplete numeric text sets no criterion, like an empty field.
                    }
                }
            }
        }
    }

    /**
     * Tracks each button's visibility itself, starting every button as hidden whatever its view
     * shows, and fades the shared content view as the first button appears or the last one goes.
     */
    final class SearchButtonVisibility {
        public final View contentView;

        private final AnimationType showAnimation;
        private final AnimationType hideAnimation;
        private final Map<Enum, Pair<View, Boolean>> viewsByButton = Maps.newHashMap();
        /**
         * Whether any button was visible after the last change. It starts false, to match the
         * all-hidden start.
         */
        private boolean anyVisible;


        /**
         * Copies the entries into its own map, so later changes to the caller's map have no effect
         * here.
         */
        public SearchButtonVisibility(final View contentView,
                                      final AnimationType showAnimation,
                                      final AnimationType hideAnimation,
                                      final Map<Enum, View> viewsByButton) {
            this.contentView = contentView;
            this.showAnimation = showAnimation;
            this.hideAnimation = hideAnimation;
            for (final Map.Entry<Enum, View> entry : viewsByButton.entrySet()) {
                this.viewsByButton.put(entry.getKey(), new Pair<>(entry.getValue(), false));
            }
        }

        /**
         * button must be a key given to the constructor, otherwise pair is null. A call that
         * matches the recorded state does nothing. Example with A and B hidden: showing A fades A
         * in and runs showAnimation on contentView, and showing B then fades only B. Hiding A
         * leaves contentView alone, and hiding B runs hideAnimation.
         */
        public final void setVisible(Enum button, boolean visible) {
            final Pair<View, Boolean> pair = viewsByButton.get(button);
            if (visible == pair.second) {
                return;
            }
            pair.second = visible;
            final AlphaTransition transition = AlphaTransition.create(pair.first,
                    pair.second ? AnimationType.ALPHA_IN : AnimationType.ALPHA_OUT);
            transition.fillAfter = true;
            transition.start();
            // Check for any visible button
            boolean anyVisible = false;
            for (final Pair<View, Boolean> pair2 : viewsByButton.values()) {
                if (pair2.second) {
                    anyVisible = true;
                    break;
                }
            }
            if (anyVisible != this.anyVisible) {
                this.anyVisible = anyVisible;
                AlphaTransition.create(contentView,
                        anyVisible ? showAnimation : hideAnimation)
                        .start();
            }
        }

        /**
         * Returns the view registered for the button. The button must be a constructor key, as
         * with setVisible.
         */
        public final View getButtonView(Enum button) {
            return viewsByButton.get(button).first;
        }
    }
}
