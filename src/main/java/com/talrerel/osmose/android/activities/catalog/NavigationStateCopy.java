/*
 * Copies a navigation state into a new instance, exposed as one shared ValueFilter that
 * CatalogFragment passes to the title builder.
 */
package com.talrerel.osmose.android.activities.catalog;

import com.talrerel.osmose.android.navigation.NavigationState;
import com.talrerel.osmose.core.e.function.ValueFilter;

final class NavigationStateCopy implements ValueFilter {
  private static final NavigationStateCopy INSTANCE = new NavigationStateCopy();

  @Override
  public Object apply(Object value) {
    NavigationState state = (NavigationState) value;
    // Builds a new state from the same field values, then carries over position, which the
    // constructor does not take.
    NavigationState copy =  new NavigationState(
        state.catalog,
        state.company,
        state.category,
        state.collection,
        state.configuration,
        state.displayMode,
        state.name,
        state.parametricConfiguration,
        state.action
    );
    copy.position = state.position;
    return copy;
  }

  /**
   * Private so that instance() remains the only way to get the filter.
   */
  private NavigationStateCopy() {
  }

  public static ValueFilter instance() {
    return INSTANCE;
  }
}
