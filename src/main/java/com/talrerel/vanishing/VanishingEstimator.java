package com.talrerel.vanishing;

import com.talrerel.core.exceptions.InsufficientLinesException;
import imaging.geometry.lines.LineSegment;
import imaging.geometry.vectors.Vec2f;
import imaging.geometry.vectors.Vec3f;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Estimates one vanishing point from near-vertical lines, then two more orthogonal to it under an
 * assumed focal length.
 */
public final class VanishingEstimator {
    private float focalLength;
    private List<LineSegment> firstSupportLines;
    private List<LineSegment> secondSupportLines;
    private boolean wideFocalSearch;

    private int width;
    private int height;

    private VanishingEstimator(int width, int height) {
        this.width = width;
        this.height = height;
        // A value of -1 means no focal constraint, and the search then falls back to 547.
        this.focalLength = -1;
        this.firstSupportLines = new ArrayList<>();
        this.secondSupportLines = new ArrayList<>();
        this.wideFocalSearch = false;
    }

    /**
     * The byte argument is ignored.
     */
    public VanishingEstimator(int width, int height, @SuppressWarnings("unused") byte v) {
        this(width, height);
        this.focalLength = -1;
    }

    /**
     * Calcul l'emplacement des points de fuite ainsi que la focale
     * correspondante à partir du nuage de lignes fourni.
     * 
     * @return EstimationResult
     */
    public final EstimationResult computeVanishingPoints(final List<LineSegment> lines) {
        maxLength(lines);

        // STEP(1) - Compute 1st vanishing point assuming no focal constraint
        List<Float> angles = new ArrayList<>();
        // A point 1e8 along y is effectively at infinity straight down, so this keeps lines within
        // 15 degrees of vertical.
        List<LineSegment> linesNearGuess = linesNearVanishingPoint(lines, new Vec2f(0, 1e8f), 15, angles);

        if (linesNearGuess.size() == 0) {
            // Index 2 of the stack trace is the caller of this method. This only logs, and the
            // next call still throws when fewer than 5 lines were kept.
            Log2.warn(String.format(Locale.ROOT, "computeVanishFromMinEvidence [step1](l. %d): no guess line here found",
                    Thread.currentThread().getStackTrace()[2].getLineNumber()));
        }

        final Vec2f vp1 = findFirstVanishingPoint(linesNearGuess);

        // STEP(2) - Compute 2 other vanishing points by checking different focal length
        // values
        List<Float> angles1 = new ArrayList<>();
        // Lines within 7 degrees of vp1 are removed, so the later search only sees the other
        // directions.
        List<LineSegment> closeLines1 = linesNearVanishingPoint(lines, vp1, 7, angles1);

        final List<LineSegment> lines2 = new ArrayList<>();

        for (LineSegment line : lines) {
            if (!closeLines1.contains(line)) {
                lines2.add(line);
            }
        }

        EstimationResult result = findSecondVanishingPoint(lines2, vp1);

        // findSecondVanishingPoint returns either an empty array or two points. The result
        // therefore holds 0 or 3 points, with vp1 first.
        if (result.vanishingPoints.length != 2) {
            Log2.warn("computeVanishFromMinEvidence : Result vanishing points vp2 and vp3 not found");
        }
        else {
            result.vanishingPoints = new Vec2f[] { vp1, result.vanishingPoints[0], result.vanishingPoints[1] };
        }

        return result;
    }

    /** @return La longueur maximum dans la liste de lignes */
    private static float maxLength(List<LineSegment> lines) {
        float max = 0;
        for (LineSegment line : lines) {
            float length = line.length();
            if (length > max) {
                max = length;
            }
        }
        return max;
    }

    /**
     * Extrait depuis une liste les lignes appartenant au point de fuite.
     * 
     * @param diffAngles - Angles calculés entre les lignes sélectionnées et le vp.
     * @return La liste des lignes appartenant au point de fuite.
     */
    private static List<LineSegment> linesNearVanishingPoint(List<LineSegment> lines, Vec2f p_vp,
            float threshold, List<Float> diffAngles) {
        List<LineSegment> out = new ArrayList<>();

        for (int i = 0; i < lines.size(); i++) {
            LineSegment segment = lines.get(i);
            // The angle lies in [0, 90]. It is NaN for degenerate input, which never passes the
            // threshold.
            float angle = angleToVanishingPoint(segment, p_vp);

            // Si l'angle est inférieur à une certain valeur, le point appartient au point de
            // fuite
            if (angle < threshold) {
                out.add(segment);
                diffAngles.add(angle);
            }
        }
        return out;
    }

    /**
     * Détermine à quel angle le point p_vp, le point de fuite, est à la ligne,
     * c'est-à-dire l'angle formé par le segment entre le milieu de la ligne et
     * p_vp, et le segment.<br/>
     *
     * @return angle, en degré, obtenu.
     */
    private static float angleToVanishingPoint(LineSegment f_i, Vec2f p_vp) {
        // Coordonnées du milieu du segment.
        Vec2f m_i = new Vec2f((f_i.start().x + f_i.end().x) / 2, (f_i.start().y + f_i.end().y) / 2);

        // Détermination du vecteur APm_i
        Vec2f vect1 = new Vec2f(p_vp.x - m_i.x, p_vp.y - m_i.y);

        // Détermination du vecteur m_iP_i
        Vec2f vect2 = new Vec2f(f_i.end().x - m_i.x, f_i.end().y - m_i.y);

        float scalProd = vect1.x * vect2.x + vect1.y * vect2.y;

        // acos gives [0, 180]. Folding it makes a segment and its reverse score the same.
        float theta = (float) (Math.acos(Math.max(-1.0, Math.min(1.0, scalProd / (vect1.length() * vect2.length())))) * (180 / Math.PI));

        if (theta > 90)
            theta = 180 - theta;
        return theta;
    }

    /**
     * Recherche du premier point de fuite par vote sur les intersections de
     * paires de lignes.
     * 
     * @return Le point d'intersection ayant le meilleur score.
     * @throws InsufficientLinesException si moins de 5 lignes sont fournies
     */
    private static Vec2f findFirstVanishingPoint(final List<LineSegment> lines) {

        // Requires at least 5 lines, so the voting has enough intersections.
        if (lines.size() < 5) {
            throw new InsufficientLinesException(
                    "findSingleVp : not enough lines to compute vp : lines.size = " + lines.size());
        }

        int nbLines = lines.size();

        // We need tuples of 2 vectors to cross with each others
        // so, set size is (n² - n)/2 where n = lines.size()
        int nbTuples = (nbLines * nbLines - nbLines) / 2;

        int nbTuplesMax = 200; // Nombre de combinaisons à choisir pour les vp.

        List<LineSegment> firstLines = new ArrayList<>();
        List<LineSegment> secondLines = new ArrayList<>();

        // We will compute 2 arrays of line pairs
        // Each element has got a "first" vector and a "second" vector

        // Selection
        if (nbTuplesMax < nbTuples) {
            for (int i = 0; i < nbTuplesMax; i++) {
                // pick randomly 2 index and add corresponding vectors
                int v1 = (int) (nbLines * Math.random());
                int v2 = (int) (nbLines * Math.random());
                firstLines.add(lines.get(v1));
                secondLines.add(lines.get(v2));
            }
        }
        else {
            // we select all vector couples
            for (int i = 0; i < nbLines; i++) {
                for (int j = i + 1; j < nbLines; j++) {
                    firstLines.add(lines.get(i));
                    secondLines.add(lines.get(j));
                }
            }
        }

        // Voting

        // tab : For each intersection (i.e. each element of 1st and 2nd arrays)
        // keep the best evidence score
        float[] tab = new float[firstLines.size()];
        float evidenceScoreMax = 0;
        int index = 0;

        Vec2f focalGuess = null;
        for (int i = 0; i < firstLines.size(); i++) {
            // One vanishing point guess
            // Get an intersection guess in Euclidean geometry
            focalGuess = intersectLines(firstLines.get(i), secondLines.get(i));

            // Calculate its evidence score
            float score = evidenceScore(focalGuess, lines);

            // Cache the best assumption
            if (score > evidenceScoreMax) {
                tab[i] = score;
                evidenceScoreMax = score;
                index = i;
            }
        }

        // The intersection is recomputed from the winning pair. If no score beats 0, pair 0 is
        // returned.
        return intersectLines(firstLines.get(index), secondLines.get(index));
    }

    /**
     * Depuis les deux droites fourni, il est possible d'en déterminer l'intersection.
     * 
     * @return Point d'intersection
     */
    private static Vec2f intersectLines(LineSegment ell1, LineSegment ell2) {
        // Get corners
        Vec2f corner1 = ell1.start();
        Vec2f corner2 = ell1.end();

        Vec2f corner3 = ell2.start();
        Vec2f corner4 = ell2.end();

        // compute determinant
        float d = (float) ((corner4.y - corner3.y) * (corner2.x - corner1.x)
                - (corner4.x - corner3.x) * (corner2.y - corner1.y));
        Vec2f intersection;
        // Parallel lines return (0, 0) instead of failing, and callers score that point like any
        // other.
        if (d == 0) {
            System.out.println("# Point is degenerative !");
            intersection = new Vec2f(0, 0);
        }
        else {
            // The denominator repeats d, so it is nonzero here.
            float xi = corner1.x
                    + (corner2.x - corner1.x)
                            * (float) ((corner4.x - corner3.x) * (corner1.y - corner3.y)
                                    - (corner4.y - corner3.y) * (corner1.x - corner3.x))
                            / ((corner4.y - corner3.y) * (corner2.x - corner1.x)
                                    - (corner4.x - corner3.x) * (corner2.y - corner1.y));

            float yi = corner1.y
                    + (corner2.y - corner1.y)
                            * (float) ((corner4.x - corner3.x) * (corner1.y - corner3.y)
                                    - (corner4.y - corner3.y) * (corner1.x - corner3.x))
                            / ((corner4.y - corner3.y) * (corner2.x - corner1.x)
                                    - (corner4.x - corner3.x) * (corner2.y - corner1.y));

            intersection = new Vec2f(xi, yi);

        }
        return intersection;
    }

    /**
     * Fonction utilisée pour l'évaluation d'un point de fuite.
     * 
     * @return Score
     */
    private static float evidenceScore(Vec2f p_vp, final List<LineSegment> lines) {

        // An empty set scores a tiny positive value instead of 0.
        if (lines.size() == 0)
            return 1e-8f;
        float res = 0;
        // Lengths are normalised by the longest line in this set, so the length term is at most
        // 0.7.
        float max = maxLength(lines);
        float threshold = 7;

        for (int i = 0; i < lines.size(); i++) {

            LineSegment l_i = lines.get(i);
            float d_i = angleToVanishingPoint(l_i, p_vp);
            // Un angle négatif exclut la ligne
            if (d_i < 0)
                d_i = 1e4f;

            // A segment belongs to a vanishing point if the vp is roughly aligned
            // with the segment direction, i.e if theta < threshold
            if (d_i < threshold)
                res = (float) ((1 - d_i / threshold * 2) * 0.3 + 0.7 * (l_i.length() / max) + res);
        }
        return res;
    }

    /**
     * Recherche des deux autres points de fuite à partir du premier.
     * 
     * @param vp1 Premier point de fuite
     * @return Les deux points de fuite trouvés et la focale retenue
     */
    private EstimationResult findSecondVanishingPoint(final List<LineSegment> lines,
            Vec2f vp1) {

        EstimationResult out = new EstimationResult();
        // The empty result makes the caller skip merging vp1.
        if (lines.size() == 0) {
            Log2.warn("findOtherVp : lines.size == 0");
            return out;
        }

        int nbLines = lines.size();

        Vec2f vp = vp1;
        Vec2f vp2 = null, vp3 = null;

        List<LineSegment> lines2 = new ArrayList<>();
        List<LineSegment> lines3 = new ArrayList<>();

        float uncertainRange = 1950;
        int uncertainSubranges = 100;
        int nSamples = 1;
        float[] focalValues = new float[1];
        // When no focal length constraint, assume standard one
        focalValues[0] = focalLength > 0 ? focalLength : 547;

        if (wideFocalSearch) {
            nSamples = uncertainSubranges;
            focalValues = new float[nSamples];

            // Focales candidates réparties entre 50 et 2000
            for (int i = 0; i < nSamples; i++) {
                // For example, i = 0 gives 50 and i = 99 gives 50 + 0.99 * 1950 = 1980.5.
                focalValues[i] = 50 + (i * 1f / uncertainSubranges) * uncertainRange;
            }
        }

        boolean cont1, cont2;
        float evidenceScoreMax = 0;
        int bestLine = 0;
        int bestFocal = 0;

        // Every line, combined with every focal value, seeds one candidate pair, so the cost grows
        // as samples times lines squared.
        for (int fl = 0; fl < nSamples; fl++) {
            for (int l = 0; l < nbLines; l++) {
                LineSegment line = lines.get(l);

                {
                    // Creating 2 guesses from the current line and focal length
                    Vec2f[] vps = computeVpPair(vp, line, focalValues[fl]);
                    vp2 = vps[0];
                    vp3 = vps[1];
                }

                // Initialisation - Partition de la liste de droites
                lines2.clear();
                lines3.clear();
                float dst1;
                float dst2;
                float score1;
                float score2;

                for (int i = 0; i < nbLines; i++) {
                    // The seed line is left out of the scoring of its own candidates.
                    if (l != i) {
                        dst1 = angleToVanishingPoint(lines.get(i), vp2);
                        dst2 = angleToVanishingPoint(lines.get(i), vp3);

                        // A line goes to the candidate it is closer to, provided that angle is
                        // under 7 degrees. Lines near neither candidate, or exactly equally near
                        // both, go to no set.
                        cont1 = dst1 > 7 && dst2 < 7;
                        cont1 |= dst1 < 7 && dst2 < 7 && dst1 > dst2;
                        cont2 = dst1 < 7 && dst2 > 7;
                        cont2 |= dst1 < 7 && dst2 < 7 && dst1 < dst2;

                        if (cont2) {
                            // If there's a vp candidate associated with
                            // f_i, add it to the corresponding set
                            lines2.add(lines.get(i));
                        }
                        if (cont1) {
                            lines3.add(lines.get(i));
                        }
                    }
                }

                score1 = evidenceScore(vp2, lines2);
                score2 = evidenceScore(vp3, lines3);

                // At this point, compute and compare the result score
                // if it's a better score, cache corresponding line
                // and corresponding f value
                if (score1 + score2 > evidenceScoreMax) {
                    // Update best score
                    bestFocal = fl;
                    bestLine = l;
                    evidenceScoreMax = score1 + score2;
                }
            }
        }

        {
            {
                // Creating 2 guesses from the best line
                Vec2f[] vps = computeVpPair(vp, lines.get(bestLine), 547);
                vp2 = vps[0];
                vp3 = vps[1];
            }

            // Support sets cover all lines, seed included, and each is tested on its own, so a
            // line can belong to both sets.
            this.firstSupportLines.clear();
            for (int i = 0; i < lines.size(); i++) {
                LineSegment line = lines.get(i);

                // Compute its distance to current vp guess

                if (angleToVanishingPoint(line, vp2) < 7) {
                    // If there's a vp candidate associated with
                    // f_i, add it to the corresponding set
                    this.firstSupportLines.add(line);
                }
            }

            this.secondSupportLines.clear();
            for (int i = 0; i < lines.size(); i++) {
                LineSegment line = lines.get(i);

                // Compute its distance to current vp guess
                if (angleToVanishingPoint(line, vp3) < 7) {
                    // If there's a vp candidate associated with
                    // f_i, add it to the corresponding set
                    this.secondSupportLines.add(line);
                }

            }

            // With no wide search this is the only focal value, either the stored one or 547.
            out.focalLength = focalValues[bestFocal];
            out.vanishingPoints = new Vec2f[] { vp2, vp3 };

        }

        return out;
    }

    /**
     * Calcule deux points de fuite candidats à partir du premier point de fuite,
     * d'une ligne et d'une focale.
     * 
     * @param vp Premier point de fuite
     * @param guessLine Guess line
     * @param focal Distance focale
     * @return Un tuple de points
     */
    private Vec2f[] computeVpPair(Vec2f vp, LineSegment guessLine, float focal) {
        Vec3f direction = new Vec3f();

        // Vecteur entre le centre de l'image et le point de fuite
        float diffy = vp.x - width / 2f;
        float diffx = vp.y - height / 2f;
        float off1, off2;

        // Point de la ligne associée à vp, tel que diff · off = -focal²
        if (Math.abs(diffy) > Math.abs(diffx)) {
            off1 = 0;
            off2 = -(off1 * diffx + focal * focal) / diffy;
        }
        else {
            off2 = 0;
            off1 = -(off2 * diffy + focal * focal) / diffx;
        }

        // The centre-relative offset of this point has dot product -focal² with the vp offset.
        // That is the condition for two image points to see perpendicular 3D directions.
        Vec2f center = new Vec2f(off2 + width / 2f, off1 + height / 2f);
        direction.set(diffy, diffx, -diffy * center.x - diffx * center.y);
        // This segment runs perpendicular to the vp offset, so it is the line of points orthogonal
        // to vp under this focal length.
        LineSegment segment = new LineSegment(center, new Vec2f(center.x + diffx, center.y - diffy));

        // Compute 2D coordinates of Aproj
        Vec2f Aproj = intersectLines(segment, guessLine);

        Vec3f vA = toHomogeneous(vp, focal);
        Vec3f vT = toHomogeneous(Aproj, focal);

        // Vector product = normal vector to the plane
        Vec3f normal = new Vec3f(
                vA.y * vT.z - vA.z * vT.y,
                vA.z * vT.x - vA.x * vT.z,
                vA.x * vT.y - vA.y * vT.x);

        // A normal.z of 0 means that direction lies parallel to the image, and this division then
        // gives infinite coordinates.
        Vec2f Pproj = new Vec2f(
                normal.x / normal.z * focal + width / 2f,
                normal.y / normal.z * focal + height / 2f);

        Vec2f[] out = { Aproj, Pproj };
        return out;
    }

    /**
     * @param focal Focal à utiliser
     * @return Représentation homogène d'un point.
     */
    private Vec3f toHomogeneous(Vec2f p, float focal) {
        // This is the unit ray from the camera through the pixel, with the image centre on the
        // optical axis. The centre maps to (0, 0, 1).
        Vec3f out = new Vec3f(p.x - width / 2f, p.y - height / 2f, focal);
        float norm = out.length();
        out.x = out.x / norm;
        out.y = out.y / norm;
        out.z = out.z / norm;
        return out;
    }

    public static final class Log2 {
        /** Une méthode afin de journaliser un warning. */
        public static void warn(Object v) {
            // Messages go to standard output.
            System.out.println("*** warning | " + v.toString());
        }
    }

    /** Une POJO pour faire la représentation de la estimation. */
    public static final class EstimationResult {
        /**
         * An empty array means no vanishing points were found, and focalLength then stays 0.
         */
        public Vec2f[] vanishingPoints = new Vec2f[0];
        public float focalLength = 0f;
    }
}
