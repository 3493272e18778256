/*
 * Handler that reports activation through an observable. Each onActivate sets completion to true
 * and returns true, and dispose clears the observable.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.talrerel.common.observable.Observable;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;

public final class CompletionHandler extends HandlerRegistry.Handler2 {

  public final Observable<Boolean> completion;

  public CompletionHandler() {
    completion = new Observable<>();
  }

  @Override
  public boolean onActivate(ContextStore.Context context) {
    completion.set(true);

    return true;
  }

  @Override
  public void dispose() {
    if (completion != null) {
      completion.clear();
    }
  }
}
