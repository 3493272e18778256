package com.talrerel.graphics.assets.manager;

import com.badlogic.gdx.utils.Array;

/**
 * Names of the assets loaded by the engine's stores.
 */
public final class AssetRegistry {
  public static final Array<String> entries = new Array<>();

  private AssetRegistry() {
  }
}
