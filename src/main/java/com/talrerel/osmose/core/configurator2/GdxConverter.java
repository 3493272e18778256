/*
 * Static, stateless conversions between libGDX math types and the application's own model and
 * geometry types; the vector and quaternion methods each build a new object from the source's
 * components, and the enum method maps constants by name.
 */
package com.talrerel.osmose.core.configurator2;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.e.geometry.Color2;
import com.talrerel.osmose.core.e.geometry.Vector3f;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

public final class GdxConverter {
  /**
   * Only furniture, accessory and shade have a counterpart; any other constant throws
   * IllegalArgumentException, and a null argument fails in the switch with a NullPointerException.
   */
  public static Model3D.Type toModel3DType(final ModelType modelType) {
    final Model3D.Type model3DType;
    switch (modelType) {
      case furniture:
        model3DType = Model3D.Type.furniture;
        break;
      case accessory:
        model3DType = Model3D.Type.accessory;
        break;
      case shade:
        model3DType = Model3D.Type.shade;
        break;
      default:
        throw new IllegalArgumentException("Unsuported model type : " + modelType);
    }

    return model3DType;
  }

  /**
   * Red, green, blue and alpha go into x, y, z and w in that order.
   */
  public static Quaternion toQuaternion(final Color2 color) {
    return new Quaternion(color.red, color.green, color.blue, color.alpha);
  }

  public static Vector3f toDoubleVector(final Vector3 objective) {
    return new Vector3f(objective.x, objective.y, objective.z);
  }

  /** A capture's stored camera vector (double precision) as a libGDX vector. */
  public static Vector3 toVector3(
      final com.talrerel.osmose.core.utils.geometry.Vector3 cameraVector) {
    // Each double component is narrowed to float, so any precision beyond float is lost.
    return new Vector3((float) cameraVector.a, (float) cameraVector.b, (float) cameraVector.c);
  }

  public static Vector3 toVector3(final Vector3f relationshipPosition) {
    return new Vector3(
        relationshipPosition.x, relationshipPosition.y, relationshipPosition.z
    );
  }
}
