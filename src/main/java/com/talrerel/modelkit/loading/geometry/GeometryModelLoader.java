/*
 * Makes .g3dj files loadable through a libGDX AssetManager as GeometryModel. load parses the file
 * into ModelData with G3dModelLoader over the shared JsonReader and wraps it unchanged.
 */
package com.talrerel.modelkit.loading.geometry;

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
 * Asset loader of {@link GeometryModel}.
 */
public class GeometryModelLoader extends SynchronousAssetLoader<GeometryModel, AssetLoaderParameters<GeometryModel>> {
  private final JsonReader reader;

  public GeometryModelLoader(final JsonReader reader, final FileHandleResolver resolver) {
    super(resolver);
    this.reader = reader;
  }

  @Override
  public GeometryModel load(final AssetManager manager, final String fileName, final FileHandle file,
      final AssetLoaderParameters<GeometryModel> parameter) {
    // As a synchronous loader, this parse runs in one step inside the manager's update, not on a
    // background thread.
    return new GeometryModel(new G3dModelLoader(reader).parseModel(file));
  }

  @Override
  public Array<AssetDescriptor> getDependencies(final String fileName, final FileHandle file,
      final AssetLoaderParameters<GeometryModel> parameter) {
    // Null signals that this model has no dependent assets.
    return null;
  }
}
