package com.talrerel.vanishing;

import com.talrerel.vision.geometry.Point2;
import com.talrerel.vision.geometry.Line2;
import imaging.geometry.lines.LineSegment;
import imaging.geometry.vectors.Vec2f;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe public qui sert à calculer la direction des points de fuite.
 * 
 */
public final class VanishingPointDetector {

    /**
     * Depuis une ou plusieurs ligne(s), calcul l'emplacement du/des point(s) de fuite.
     */
    public static Point2[] detectVanishingPoints(Line2[] lines, int width, int height) {
        List<LineSegment> setOfLines = new ArrayList<>();

        for (Line2 segment : lines) {
            setOfLines.add(new LineSegment(segment.start.x, segment.start.y, segment.end.x, segment.end.y));
        }

        // Width and height only fix the image centre used as principal point.
        VanishingEstimator.EstimationResult result = new VanishingEstimator(width, height, (byte) 0)
                .computeVanishingPoints(setOfLines);

        Point2[] vps = new Point2[result.vanishingPoints.length];

        for (int i = 0; i < result.vanishingPoints.length; i++) {
            Vec2f vp = result.vanishingPoints[i];
            vps[i] = new Point2(vp.x, vp.y);
        }

        return vps;
    }
}
