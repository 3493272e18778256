/*
 * Collects line segments and circle arcs in public arrays and, on each build, turns them all into
 * one line model of a single diffuse colour. Callers fill lines (through addLine) and arcs, set
 * the colour, then call build, which replaces the model and render item inherited from Shape3D and
 * raises the dirty flag. Changes to the arrays or the colour show only after build runs again.
 */
package com.talrerel.osmose.visualization.gdxengine.shapes;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

/**
 * Lines and arcs of one colour, built into one line model.
 */
public class LineBatch extends Shape3D {

  /** An arc of a circle, drawn with the given number of divisions. */
  public static final class Arc {
    /**
     * Full width of the arc's circle; build halves it to get the radius it passes to the builder.
     */
    public float diameter;
    public int divisions = 32;
    public Vector3 center = new Vector3();
    public Vector3 normal = new Vector3(Vector3.Y);
    /**
     * Start and end of the arc in degrees; the defaults 0 to 360 give a whole circle.
     */
    public float startAngle;
    public float endAngle = 360f;
  }

  /**
   * End points as two-element arrays, start then end; addLine stores the caller's vectors
   * themselves, so moving them later changes the next build.
   */
  public final Array<Vector3[]> lines = new Array<>();
  public final Array<Arc> arcs = new Array<>();
  public final Color color = new Color(Color.WHITE);
  public float lineWidth = 1f;

  public void setColor(final Color color) {
    this.color.set(color);
  }

  public void addLine(final Vector3 from, final Vector3 to) {
    lines.add(new Vector3[] {from, to});
  }

  public void build() {
    // A rebuild disposes the earlier model first, so its meshes are freed before the reference is
    // replaced.
    if (model != null) {
      model.dispose();
    }
    final ModelBuilder builder = new ModelBuilder();
    builder.begin();
    // Positions only, in GL_LINES mode, so every line takes its colour from the material's diffuse
    // colour.
    final MeshPartBuilder part = builder.part("lines", GL20.GL_LINES, VertexAttributes.Usage.Position,
        new Material(ColorAttribute.createDiffuse(color)));
    for (final Vector3[] line : lines) {
      part.line(line[0], line[1]);
    }
    for (final Arc arc : arcs) {
      part.circle(arc.diameter / 2f, arc.divisions, arc.center, arc.normal, arc.startAngle, arc.endAngle);
    }
    model = builder.end();
    renderItem = new ModelItem(model);
    dirty = true;
  }
}
