/*
 * Rotates the selected scene items by mouse drag or by one-degree steps, and draws ring overlays
 * around the selection that show how much rotation is left in the range. touchDown stores the
 * press point and which side of the selection's on-screen center it lies on. touchDragged turns
 * each pixel delta into degrees, signed by that side and by camera facing, hands the degrees to
 * the subclass's rotateItems, and subtracts the applied angle from currentAngle. touchUp records
 * positions and rebuilds the rings. startAngle, maxAngle and currentAngle are shared by the drag
 * handlers, refreshArcs and resetRotation, and maxAngle is only re-derived while angleArc is null.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.overlay.Ring;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;

public abstract class AngleDragController
    extends SceneInputHandler
{

    /**
     * Degrees per pixel of drag: 450 degrees across the density-scaled screen width, e.g. width
     * 1000 at density 1 gives 0.45, so a 100-pixel drag is 45 degrees. It is computed once when
     * the class loads, so Gdx.graphics must exist by then and later resizes do not change it.
     */
    private static final double dragScale = 450.0 / ( Gdx.graphics
        .getWidth() * Gdx.graphics.getDensity() );
    private final Vector2 touchOrigin = new Vector2();
    /**
     * Accumulated selection bounds: extend only grows it, reset in onHide and resetRotation
     * empties it, and refreshArcs draws nothing while it is invalid.
     */
    protected BoundingBox2 bounds3;

    private Ring angleArc;
    private float startAngle;
    /**
     * Far end of the filled section, set to 360 - startAngle; currentAngle starts equal to it and
     * drops by each applied rotation.
     */
    private float maxAngle;
    private float currentAngle;
    /**
     * Per-axis ±1 factors chosen by quadrantOf for the pointer's side of the selection center;
     * zeroed on touchUp.
     */
    private Vector2 cornerSign = new Vector2();


    public AngleDragController( ModelScene scene, Camera camera )
    {
        super( scene, camera );
        // The handler is a scene node but is neither selectable nor collidable, and stays hidden
        // until onShow.
        selectable = false;
        setCollidable( false );
        bounds3 = new BoundingBox2();
        hide();
    }


    public abstract void refresh();


    @Override
    public void dispose()
    {
    }


    @Override
    public final void updateBounds( BoundingBox2 boundingBox )
    {
        // Boxes are merged into bounds3, not substituted, so repeated calls enlarge the ring
        // radius until bounds3 is reset.
        bounds3.extend( boundingBox );
        refreshArcs();
    }


    /**
     * Removes every child, then, if bounds3 is valid, adds a line ring at 0.7 and a filled section
     * at 0.9 of the radius, centered on the selection's average position, and finally orients all
     * children to the selection's surface.
     */
    public final void refreshArcs()
    {
        // Reset arc children
        while ( children.size > 0 ) {
            // Index 0 is taken each time because remove shrinks the list; a null entry ends the
            // loop rather than being passed to remove.
            SceneNode child = children.get( 0 );
            if ( child != null ) {
                remove( child );
            }
            else {
                break;
            }
        }

        // Update scene arcs
        if ( !bounds3.isValid() ) {
            // After a reset with no extend the group is left empty and no rings are shown.
            return; }

        Vector3 center = new Vector3();
        scene.averagePosition( center );
        switch ( scene.selection.orientation ) {
            case wall:
                // Offsets the ring center 5 units along the axis normal to the surface: z for
                // walls, y for floors.
                center.z = 5;
                break;
            case floor:
                center.y = 5;
                break;
        }
        Vector3 bounds3Size = new Vector3();
        bounds3.getDimensions( bounds3Size );
        // Only the x and z extents count; e.g. a 200 by 80 footprint gives radius 200, a 140 line
        // ring and a 180 section.
        final float arcRadius = Math.max( bounds3Size.x, bounds3Size.z );

        // LINE ARCS for 360 checking
        Ring arcLines = new Ring( arcRadius * .7f );
        arcLines.move( center, true );
        arcLines.pickable = false;
        add( arcLines );

        // FILLED SECTION (shows angle)
        if ( angleArc == null ) {
            // First build derives the range from the current orientation: startAngle 90 gives
            // maxAngle and currentAngle 270, so the section starts and ends at the same angle.
            startAngle = computeAngle();
            maxAngle = 360 - startAngle;
            currentAngle = maxAngle;
            angleArc = new Ring(
                arcRadius * .90f, 0, 1, maxAngle, currentAngle, true );
            angleArc.move( center, true );
            angleArc.pickable = false;
        }
        else {
            // Reuse the existing section with the new size and angles
            angleArc.radius = arcRadius * .90f;
            // The kept section gets every parameter rewritten and its lines rebuilt, so it matches
            // a fresh build at the new size and angles.
            angleArc.segments = 0;
            angleArc.spokes = 1;
            angleArc.startAngle = maxAngle;
            angleArc.endAngle = currentAngle;
            angleArc.filled = true;
            angleArc.buildLines();
            angleArc.move( center, false );
        }
        // Re-added each time because the removal loop at the top detached it.
        add( angleArc );

        // Rotate up arrow to up direction
        Quaternion rotation;
        for ( SceneNode child : children ) {
            switch ( scene.selection.orientation ) {
                case wall:
                    // Wall selections tip every ring 90 degrees about X; other orientations get an
                    // identity rotation, which clears a tilt left from an earlier wall selection.
                    child.setAxisRotation( Vector3.X.cpy(), 90, false );
                    break;
                default:
                    rotation = new Quaternion();
                    child.setRotation( rotation, false );
                    break;
            }
        }
    }


    @Override
    public final void onShow()
    {
        show();
        // refresh runs after show, so the subclass works on a visible handler.
        refresh();
    }


    @Override
    public final void onHide()
    {
        // Emptying the bounds here makes the next show start from fresh bounds instead of growing
        // the old ones.
        bounds3.reset();
        hide();
    }


    /**
     * Drops the section and zeroes all angles so the next build re-derives them from computeAngle;
     * the first refreshArcs, with bounds3 empty, only clears the rings. bounds3 is then refilled
     * from the scene's combined bounds, computed first if absent, and the rings are redrawn only
     * when refresh is true.
     */
    public final void resetRotation( boolean refresh )
    {
        angleArc = null;

        currentAngle = maxAngle = startAngle = 0;

        BoundingBox2 boundingBox;
        bounds3.reset();
        refreshArcs();
        if ( scene.selection.handles.size > 0 ) {
            if ( scene.combinedBounds == null ) {
                scene.updateCombinedBounds(); }
            boundingBox = scene.combinedBounds;
            if ( boundingBox != null ) {
                bounds3.extend( boundingBox); }
        }
        if ( refresh ) {
            refreshArcs(); }
    }


    /**
     * One item uses its own axis-angle; several use the angle of bounds3's rotation, where axis
     * stays zero so the angle is always mirrored. Mirroring maps 30 to 330. An empty selection
     * returns 0.
     */
    private float computeAngle()
    {
        float angle = 0;
        Vector3 axis = new Vector3();

        if ( scene.selection.handles.size > 0 ) {
            if ( scene.selection.handles.size == 1 ) {
                Furniture2 item = scene.selection.handles.first();
                angle = item.rotation.getAxisAngle( axis );
            }

            // for every scene object
            else {
                angle = bounds3.getRotation().getAngle();
            }

            // get if the angle is upside down
            if ( axis.y < .5f ) {
                angle = 360 - angle; }
        }

        return angle;
    }


    @Override
    public final boolean touchDown( int x, int y, int button )
    {
        boolean intercept;
        // Returns false only for an empty selection; a non-left button is consumed without
        // starting a drag.
        if ( scene.selection.handles.size == 0 ) {
            intercept = false; }
        else {
            intercept = true;
            if ( button != Buttons.LEFT ) {
                return true; }

            // reset starting angle
            startAngle = computeAngle();

            // get distortion
            touchOrigin.set( x, y );
            // Side of the selection's screen center where the press landed.
            cornerSign = quadrantOf( touchOrigin );

            // no full range was set
            if ( angleArc == null ) {
                // Only while no section exists; once built, the range persists across drags until
                // resetRotation.
                maxAngle = 360 - startAngle;
                currentAngle = maxAngle;
            }
        }

        return intercept;
    }


    @Override
    public final boolean touchUp()
    {
        // Returns true even for an empty selection; with items it records their positions,
        // rebuilds the rings and clears the drag state.
        boolean intercept = true;

        Array<Furniture2> objects = scene.selection.handles;
        if ( objects.size > 0 ) {
            computeAngle();
            for ( final Furniture2 object : objects ) {
            }

            scene.recordPositions( objects );
            refreshArcs();
            cornerSign.setZero();
            touchOrigin.setZero();
        }

        return intercept;
    }


    @Override
    public final boolean touchDragged( int x, int y, int pointer )
    {
        boolean intercept = true;
        Array<Furniture2> objects = scene.selection.handles;
        // Buttons.LEFT is 0 in libGDX, so only the first pointer drags.
        if ( objects.size > 0 && pointer == Buttons.LEFT ) {

            // touchOrigin is reset at the end of each event, so this is the delta since the
            // previous event, not since the press.
            Vector2 oldTouch = touchOrigin.cpy();
            Vector2 dragAmount = new Vector2( x, y );
            dragAmount = dragAmount.cpy().sub( oldTouch );

            // get camera orientation
            int orientation = 1;
            switch ( scene.selection.orientation ) {
                case wall:
                    Vector3 direction = camera.direction;
                    Vector3 dirNormalized = direction.cpy().nor();
                    float dot = dirNormalized.dot( Vector3.Z.cpy() );
                    // A wall-mode camera looking along +Z reverses the rotation direction.
                    if ( dot >= 0 ) {
                        orientation = -1; }
                    break;
            }

            // Calculate distortion of rotations
            dragAmount.x *= cornerSign.x;
            dragAmount.y *= cornerSign.y;
            // Example: pointer left of and above the center gives signs (-1, 1); moving 10 px
            // right yields -10, and at 0.45 degrees per pixel that is -4.5 degrees.
            float totalMovement = ( dragAmount.x ) + ( dragAmount.y );
            float angle = ( float ) ( totalMovement * dragScale * orientation );
            // Checks currentAngle before this event's rotation is subtracted.
            clampAngle();

            // Start over
            touchOrigin.set( x, y );
            // Recomputed every event, so crossing the selection center mid-drag flips the signs.
            cornerSign = quadrantOf( touchOrigin );

            // rotate each object
            Vector3 center = new Vector3();
            scene.averagePosition( center );
            angle = rotateItems(
                objects,
                angle,
                scene.selection.orientation,
                SceneEngine.getRenderFlags(),
                true,
                center );
            // rotateItems returns the angle it actually applied, and that is what reduces
            // currentAngle.
            currentAngle -= angle;
        }

        return intercept;
    }


    /**
     * Flips the projected y so both points are measured from the top, then returns: left-above
     * (-1, 1), left-below (1, 1), right-above (-1, -1), right-below (1, -1).
     */
    private Vector2 quadrantOf( Vector2 origin )
    {
        // Project the selection center to screen coordinates
        Vector3 averagePosition = new Vector3();
        scene.averagePosition( averagePosition );
        Vector3 centroid = camera.project( averagePosition.cpy() );
        centroid.y = Gdx.graphics.getHeight() - centroid.y;
        Vector2 sign;
        // Establish sides of drag origin distortion
        int cX = ( int ) ( centroid.x );
        int cY = ( int ) ( centroid.y );

        if ( origin.x < cX ) {
            sign = origin.y < cY ? new Vector2( -1, 1 ) :
                new Vector2( 1, 1 );
        }
        else {
            sign = origin.y < cY ? new Vector2( -1, -1 ) :
                new Vector2( 1, -1 );
        }
        return sign;
    }


    /**
     * Rotates by +1 degree with default physics, records positions, rebuilds the rings and then
     * clamps currentAngle. It needs a non-empty selection, since first() throws on an empty libGDX
     * Array.
     */
    public final void rotateNext()
    {
        Vector3 center = new Vector3();
        scene.averagePosition( center );
        float delta = 1; // Degrees
        int renderFlags = PhysicsMode.DEFAULT;
        currentAngle -= rotateItems(
            scene.selection.handles,
            delta,
            scene.selection.orientation,
            renderFlags,
            false,
            center );

        Furniture2 first = scene.selection.handles.first();
        scene.recordPositions( scene.selection.handles );
        refreshArcs();
        clampAngle();
    }


    private void clampAngle()
    {
        // Example: maxAngle 270 and currentAngle -90 differ by 360, so currentAngle snaps back to
        // 270.
        if ( Math.abs( currentAngle - maxAngle ) >= 360 ) {
            currentAngle = maxAngle;
        }
    }


    /**
     * Mirror of rotateNext with -1 degree and the same non-empty precondition.
     */
    public final void rotatePrevious()
    {
        Vector3 center = new Vector3();
        scene.averagePosition( center );
        float delta = -1; // Degrees
        int renderFlags = PhysicsMode.DEFAULT;
        currentAngle -= rotateItems(
            scene.selection.handles,
            delta,
            scene.selection.orientation,
            renderFlags,
            false,
            center );

        Furniture2 first = scene.selection.handles.first();
        scene.recordPositions( scene.selection.handles );
        refreshArcs();
        clampAngle();
    }


    /**
     * Subclasses rotate the objects by delta about center and return the angle applied. Drags pass
     * true for updateFirstItem, one-degree steps pass false.
     */
    public abstract float rotateItems(
        Array<Furniture2> objects,
        float delta,
        Model3D.Orientation orientation,
        int flags,
        boolean updateFirstItem,
        Vector3 center );
}
