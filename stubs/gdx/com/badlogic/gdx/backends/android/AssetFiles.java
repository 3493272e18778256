/*
 * Renderer stand-in (stubs/gdx, see README): libGDX file access for the headless engine of
 * AndroidFragmentApplication. Internal files are read from the app's Android assets, as the
 * Android backend does; every other file type goes to the headless backend's files.
 */
package com.badlogic.gdx.backends.android;

import android.content.res.AssetManager;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

final class AssetFiles implements Files {
  private final Files files;
  private final AssetManager assets;

  AssetFiles(final Files files, final AssetManager assets) {
    this.files = files;
    this.assets = assets;
  }

  @Override
  public FileHandle getFileHandle(final String path, final FileType type) {
    return type == FileType.Internal ? new AssetFileHandle(path) : files.getFileHandle(path, type);
  }

  @Override
  public FileHandle classpath(final String path) {
    return files.classpath(path);
  }

  @Override
  public FileHandle internal(final String path) {
    return new AssetFileHandle(path);
  }

  @Override
  public FileHandle external(final String path) {
    return files.external(path);
  }

  @Override
  public FileHandle absolute(final String path) {
    return files.absolute(path);
  }

  @Override
  public FileHandle local(final String path) {
    return files.local(path);
  }

  @Override
  public String getExternalStoragePath() {
    return files.getExternalStoragePath();
  }

  @Override
  public boolean isExternalStorageAvailable() {
    return files.isExternalStorageAvailable();
  }

  @Override
  public String getLocalStoragePath() {
    return files.getLocalStoragePath();
  }

  @Override
  public boolean isLocalStorageAvailable() {
    return files.isLocalStorageAvailable();
  }

  /** A file of the app's assets. */
  private final class AssetFileHandle extends FileHandle {
    /**
     * Only read, exists, child, parent and sibling look in the assets. list and isDirectory keep
     * FileHandle's java.io.File lookup of the relative path, unlike the Android backend's asset
     * handle, which asks the AssetManager.
     */
    AssetFileHandle(final String path) {
      super(new File(path), FileType.Internal);
    }

    @Override
    public InputStream read() {
      try {
        return assets.open(path());
      } catch (final IOException e) {
        throw new GdxRuntimeException("Error reading asset: " + path(), e);
      }
    }

    @Override
    public boolean exists() {
      // An asset folder can't be opened, so it reports false here. The Android backend's handle
      // falls back to listing the folder instead.
      try (InputStream in = assets.open(path())) {
        return true;
      } catch (final IOException e) {
        return false;
      }
    }

    @Override
    public FileHandle child(final String name) {
      return new AssetFileHandle(path().isEmpty() ? name : path() + "/" + name);
    }

    @Override
    public FileHandle parent() {
      final File parent = file().getParentFile();
      return new AssetFileHandle(parent == null ? "" : parent.getPath());
    }

    @Override
    public FileHandle sibling(final String name) {
      return parent().child(name);
    }
  }
}
