/*
 * Releases the two shared asset stores held in static fields. The registry entries are cleared
 * first, then the secondary store is disposed before the primary one. An IllegalArgumentException
 * from either dispose is logged, so the other store is still released.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.badlogic.gdx.Gdx;
import com.talrerel.graphics.assets.manager.AssetRegistry;
import com.talrerel.graphics.assets.manager.AssetStore;

public abstract class AssetDisposer {

  public static AssetStore primaryAssets;

  public static AssetStore secondaryAssets;

  public static void disposeAll() {
    AssetRegistry.entries.clear();

    if (secondaryAssets != null) {
      try {
        secondaryAssets.dispose();
      } catch (IllegalArgumentException exception) {
        Gdx.app.error("DisposeAssetManager", exception.getMessage());
      }
    }

    if (primaryAssets != null) {
      try {
        primaryAssets.dispose();
      } catch (IllegalArgumentException exception) {
        Gdx.app.error("DisposeAssetManager", exception.getMessage());
      }
    }
  }

  public static boolean disposed;
}
