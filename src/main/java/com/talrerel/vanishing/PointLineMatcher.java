package com.talrerel.vanishing;

import com.talrerel.vision.geometry.Point2;
import com.talrerel.vision.geometry.Line2;

import java.util.ArrayList;
import java.util.List;

/**
 * Un utilitaire qui assigne chaque ligne au point de fuite de la même
 * direction.
 * 
 */
public final class PointLineMatcher {

    /**
     * Each line gets the index of the only point within 7 degrees of its direction. It gets -1
     * when no point or more than one point qualifies. An empty points array therefore gives -1 for
     * every line.
     */
    public static List<LineAssignment> assignLines(Line2[] lines, Point2[] points) {

        List<Integer> indexes = new ArrayList<>();
        for (int j = 0; j < points.length; j++) {
            indexes.add(0);
        }
        ArrayList<LineAssignment> result = new ArrayList<>();

        for (int i = 0; i < lines.length; i++) {
            // Initialisation
            for (int j = 0; j < points.length; j++) {
                // Flags are per line, so they are cleared before each line is tested.
                indexes.set(j, 0);
            }
            int index_res = -1;

            Line2 line_i = lines[i];

            // Détermine à quels points appartient la ligne
            for (int j = 0; j < points.length; j++) {
                Point2 vp = points[j];

                // Coordonnées du milieu du segment
                Point2 m_i = new Point2((line_i.start.x + line_i.end.x) / 2f, (line_i.start.y + line_i.end.y) / 2f);

                // Détermination du vecteur APm_i
                Point2 vect1 = new Point2(vp.x - m_i.x, vp.y - m_i.y);
                // Détermination du vecteur m_iP_i
                Point2 vect2 = new Point2(line_i.end.x - m_i.x, line_i.end.y - m_i.y);

                float scalProd = vect1.x * vect2.x + vect1.y * vect2.y;
                // Calcul de l'angle(A, m_i, P_i) en degrés
                float theta = (float) (Math.acos(Math.max(-1.0, Math.min(1.0, scalProd / (vect1.length() * vect2.length())))) * (180 / Math.PI));

                // Si l'angle est supérieur à 90°, on cherche son supplémentaire
                if (theta > 90)
                    theta = 180f - theta;

                // Si l'angle est inférieur à une certaine valeur, le point A et
                // la ligne sont considérés de la même direction
                if (theta < 7f) {
                    indexes.set(j, 1);
                    // This holds the last matching point, and it is kept only when that match is
                    // unique.
                    index_res = j;
                }
                else {
                    indexes.set(j, 0);
                }
            }

            // Si la ligne est associée à plusieurs directions principales il n'y a
            // pas d'assignation
            int sum = 0;
            for (int k = 0; k < indexes.size(); k++) {
                sum += indexes.get(k);
            }

            // A sum of 0 means no point matched, and 2 or more means the match is ambiguous. Both
            // cases store -1.
            if (sum == 1) {
                result.add(new LineAssignment(line_i, index_res));
            }
            else {
                result.add(new LineAssignment(line_i, -1));
            }
        }
        return result;
    }
}
