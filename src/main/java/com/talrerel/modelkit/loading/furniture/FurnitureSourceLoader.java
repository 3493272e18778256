/*
 * Loads a furniture model file into a FurnitureSource for a libGDX AssetManager. The manager
 * resolves the name with the resolver given to the constructor, and load parses the JSON model
 * with G3dModelLoader over the shared reader.
 */
package com.talrerel.modelkit.loading.furniture;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g3d.loader.G3dModelLoader;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;

/**
 * Asset loader of {@link FurnitureSource}.
 */
public class FurnitureSourceLoader extends SynchronousAssetLoader<FurnitureSource, AssetLoaderParameters<FurnitureSource>> {
  private final JsonReader reader;

  public FurnitureSourceLoader(final JsonReader reader, final FileHandleResolver resolver) {
    super(resolver);
    this.reader = reader;
  }

  @Override
  public FurnitureSource load(final AssetManager manager, final String fileName, final FileHandle file,
      final AssetLoaderParameters<FurnitureSource> parameter) {
    // A malformed file makes the parser throw, which fails the load of this asset.
    return new FurnitureSource(new G3dModelLoader(reader).parseModel(file));
  }

  @Override
  public Array<AssetDescriptor> getDependencies(final String fileName, final FileHandle file,
      final AssetLoaderParameters<FurnitureSource> parameter) {
    // Returning null lists no dependencies, so nothing else is queued for this asset.
    return null;
  }
}
