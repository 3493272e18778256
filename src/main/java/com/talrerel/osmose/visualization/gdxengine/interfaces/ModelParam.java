package com.talrerel.osmose.visualization.gdxengine.interfaces;

/**
 * A parametric model to load: its file and its kind.
 */
public class ModelParam<T> {
  public T file;
  public Model3D.Type type;

  public ModelParam(final T file, final Model3D.Type type) {
    this.file = file;
    this.type = type;
  }
}
