/*
 * Loads any JSON file as a GeometryUtils that holds the parsed JsonValue tree, without turning it
 * into model data; the reader passed in does the parsing for every load.
 */
package com.talrerel.modelkit.loading.geometry;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SynchronousAssetLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;

/**
 * Asset loader of {@link GeometryUtils}.
 */
public class GeometryLoader extends SynchronousAssetLoader<GeometryUtils, AssetLoaderParameters<GeometryUtils>> {
  private final JsonReader reader;

  public GeometryLoader(final JsonReader reader, final FileHandleResolver resolver) {
    super(resolver);
    this.reader = reader;
  }

  @Override
  public GeometryUtils load(final AssetManager manager, final String fileName, final FileHandle file,
      final AssetLoaderParameters<GeometryUtils> parameter) {
    // The whole file is parsed here at once, so callers walk the tree without reading the file
    // again.
    return new GeometryUtils(reader.parse(file));
  }

  @Override
  public Array<AssetDescriptor> getDependencies(final String fileName, final FileHandle file,
      final AssetLoaderParameters<GeometryUtils> parameter) {
    // Null means nothing else has to load before this file.
    return null;
  }
}
