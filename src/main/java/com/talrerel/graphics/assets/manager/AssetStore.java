package com.talrerel.graphics.assets.manager;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.graphics.Texture;

/**
 * The engine's asset manager: libGDX loading, plus textures made in code under a name.
 */
public class AssetStore extends AssetManager {
  public AssetStore() {
    this(new InternalFileHandleResolver());
  }

  public AssetStore(final FileHandleResolver resolver) {
    super(resolver);
  }

  public void putTexture(final String name, final Texture texture) {
    addAsset(name, Texture.class, texture);
    AssetRegistry.entries.add(name);
  }
}
