/*
 * Draws a flat green wireframe ring or arc in the XZ plane around the origin, built by buildLines
 * from the constructor. buildLines puts three kinds of line into one batch. The first is a smooth
 * arc of fixed detail across the angle range. The second is radial ticks centred on the radius at
 * the segment boundaries. The third is shorter spokes between the ticks, which reach the centre
 * when filled is set. The public fields are read only by buildLines, so changing them has no
 * visible effect until it runs.
 */
package com.talrerel.osmose.visualization.gdxengine.furniture.overlay;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.Item;
import com.talrerel.osmose.visualization.gdxengine.shapes.LineBatch;

public final class Ring extends Item {
    // CONSTANTS ----------------------------------------------------------------------------------------------------------
    private static final Color DEFAULT_COLOR = new Color(0.0f, 0.850f, 0.0f, 1.0f);
    // FIELDS -------------------------------------------------------------------------------------------------------------
    public float radius;
    public int segments;
    // An arc ring is defined by its start and end angle.
    public float startAngle;
    public float endAngle;
    public boolean filled;
    // The number of spoke between start angle and end angle.
    public int spokes;
    // The number of arc segment between start angle and end angle.
    private final int detail;

    public Ring(final float radius) {
        // Full circle with 4 tick segments, 16 spokes and a hollow centre.
        this(radius, 4, 16, 0, 360, false);
    }

    public Ring(
            final float radius,
            final int segments,
            final int spokes,
            final float startAngle,
            final float endAngle,
            final boolean filled) {
        super();

        this.radius = radius;

        this.segments = segments;
        this.spokes = spokes;
        this.startAngle = startAngle;
        this.endAngle = endAngle;

        // The arc always gets 40 divisions, whatever the radius or angle range.
        this.detail = 40;

        this.filled = filled;

        this.snappable = false;
        this.buildLines();
    }

    public final void buildLines() {

        LineBatch filaire = new LineBatch();
        filaire.setOwner(this);
        filaire.lineWidth = 3f;
        filaire.setColor(DEFAULT_COLOR);

        // Ticks reach 20% of the radius to each side, and spokes a quarter of that. For radius
        // 100, ticks run from 80 to 120 and spokes from 95 to 105, or from 0 to 105 when filled.
        final float ringHeight = 0.2f * this.radius;
        final float diameter = 2 * this.radius;

        // ARC DE CERCLE -------------------------------------------------
        final LineBatch.Arc arc = new LineBatch.Arc();
        arc.diameter = diameter;
        arc.divisions = this.detail;
        arc.center = new Vector3(0, 0, 0);
        arc.normal = Vector3.Y.cpy();
        arc.startAngle = this.startAngle;
        arc.endAngle = this.endAngle;
        filaire.arcs.add(arc);

        // CERCLE MILIEU (RING) ------------------------------------------
        final Vector3 ringPoint1 = new Vector3();
        final Vector3 ringPoint2 = new Vector3();
        // angle de départ en radians
        final float startRadians = startAngle * 0.017453292f;
        // With segments at 0 no ticks are drawn. Otherwise the loop is inclusive, so segments + 1
        // ticks are placed, and over a full 0 to 360 range the first and last ticks fall on the
        // same angle.
        if (this.segments > 0) {
            final float resolution = 0.017453292f * (this.endAngle - this.startAngle) / this.segments;
            final float i1 = this.radius - ringHeight;
            final float i2 = this.radius + ringHeight;
            for (int i = 0; i <= this.segments; i++) {
                final float angleCurrent = i * resolution + startRadians;
                final float cosin = MathUtils.cos(angleCurrent);
                final float sinus = MathUtils.sin(angleCurrent);
                ringPoint1.set(cosin * i1, 0, sinus * i1);
                ringPoint2.set(cosin * i2, 0, sinus * i2);
                filaire.addLine(ringPoint1.cpy(), ringPoint2.cpy());
            }
        }

        // RAYONS --------------------------------------------------------
        final Vector3 spokePoint1 = new Vector3();
        final Vector3 spokePoint2 = new Vector3();
        final float spokeHeight = 0.25f * ringHeight;
        if (this.spokes > 0) {

            final float resolution = 0.017453292f * (this.endAngle - this.startAngle) / this.spokes;
            final float i1 = this.filled ? 0 : this.radius - spokeHeight;
            final float i2 = this.radius + spokeHeight;
            for (int i = 0; i <= this.spokes; i++) {

                // Spokes whose index is a multiple of segments are skipped. With the defaults (4
                // segments, 16 spokes 22.5 degrees apart), that drops i = 0, 4, 8, 12 and 16,
                // which sit at 0, 90, 180, 270 and 360 degrees, where the 90-degree ticks already
                // are. With segments at 0 every spoke is drawn.
                if ((this.segments > 0 && i % this.segments != 0) || this.segments == 0) {

                    final float angleCurrent = i * resolution + startRadians;
                    final float cosin = MathUtils.cos(angleCurrent);
                    final float sinus = MathUtils.sin(angleCurrent);

                    spokePoint1.set(cosin * i1, 0, sinus * i1);
                    spokePoint2.set(cosin * i2, 0, sinus * i2);
                    filaire.addLine(spokePoint1.cpy(), spokePoint2.cpy());
                }
            }
        }

        filaire.build();
        this.addRenderItem(filaire);
    }
}
