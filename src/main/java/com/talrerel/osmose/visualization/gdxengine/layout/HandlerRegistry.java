/*
 * Keeps an ordered list of Handler2 instances, each with an enabled flag and an onActivate that
 * takes the touch context. dispose only empties the list and does not call the handlers' own
 * dispose methods.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;

public final class HandlerRegistry implements Disposable {

  public final Array<Handler2> handlers;

  public HandlerRegistry() {
    handlers = new Array<>();
  }

  public abstract static class Handler2 implements Disposable {
    public boolean enabled = true;

    public abstract boolean onActivate(ContextStore.Context invoker);

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }
  }

  @Override
  public void dispose() {
    handlers.clear();
  }
}
