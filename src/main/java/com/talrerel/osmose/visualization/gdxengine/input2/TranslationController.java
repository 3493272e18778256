/*
 * Moves the selected items along one axis, by drag or by fixed 5-unit nudges, and keeps a
 * FloorGrid marker sized to a bounding box. Floor selections move along Y from vertical drag; wall
 * selections move along Z from horizontal drag, with the sign set by whether the camera faces
 * along X. touchDown saves the drag start and the initial positions. touchDragged turns each pixel
 * delta into world movement scaled by camera distance, passes it to the subclass's moveItem for
 * each item, lets pushOverlapping correct earlier items, and updates the marker. touchUp and the
 * nudges record positions in the scene.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.overlay.FloorGrid;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.util.ArrayUtils;
import com.talrerel.osmose.visualization.gdxengine.util.PhysicsMode;

public abstract class TranslationController
    extends SceneInputHandler
{

    /**
     * Fixed box of ±10000 in x and z and -10 to 0 in y. It is returned as a copy by getBounds and
     * sizes the marker in toggleIndicator: max(20000, 10, 20000) * 0.8 = 16000.
     */
    protected final BoundingBox2 worldBounds = new BoundingBox2(
        new Vector3( -10000, -10, -10000 ), //min
        new Vector3( 10000, 0, 10000 ) ); //max
    private final Vector2 dragStart = new Vector2();
    private FloorGrid dimensionMarker;
    /**
     * True only while a nudge loop is moving items.
     */
    protected boolean translating = false;
    /**
     * Indexed in step with the selection order by touchUp and the nudges. It is filled by
     * touchDown or by a nudge with first set, so it must hold at least one entry per selected
     * item.
     */
    private final Array<Vector3> initialPositions = new Array<>();


    public TranslationController( final ModelScene scene, final Camera camera )
    {
        super( scene, camera );
        selectable = false;
        setCollidable( false );
        hide();
    }


    public abstract void refresh();


    public abstract void updateVisuals();


    @Override
    public void dispose()
    {
    }


    @Override
    public final void updateBounds( final BoundingBox2 boundingBox )
    {
        updateIndicator( boundingBox, false );
    }


    /**
     * A null box or null handle array clears every child and releases the marker. Otherwise the
     * marker is centered on the selection average, lowered to the lowest item along the surface
     * axis, and sized at 0.8 of the box's largest dimension; e.g. 50 by 20 by 100 gives 80.
     */
    public final void updateIndicator(
        final BoundingBox2 boundingBox,
        final boolean forceRefresh )
    {
        if ( boundingBox == null || scene.selection.handles == null ) {
            if ( dimensionMarker != null ) {
                // Reset marker children
                while ( children.size > 0 ) {
                    SceneNode child = children.get( 0 );
                    if ( child != null ) {
                        remove( child );
                    }
                    else {
                        break;
                    }
                }
                dimensionMarker.release();
                dimensionMarker = null;
            }
            return;
        }

        ModelScene scene = this.scene;
        Vector3 center = new Vector3();
        scene.averagePosition( center );

        // Keeps the minimum coordinate along z for walls and y for floors, so the marker sits at
        // the lowest item.
        for ( Furniture2 item : scene.selection.handles ) {
            switch ( scene.selection.orientation ) {
                case wall:
                    if ( item.position.z < center.z ) {
                        center.z = item.position.z;
                    }
                    break;
                case floor:
                    if ( item.position.y < center.y ) {
                        center.y = item.position.y;
                    }
                    break;
            }
        }

        // FLUSH EXCESS GEOMETRY
        if ( forceRefresh && dimensionMarker != null ) {
            // The marker is detached and released here, and is rebuilt below.
            remove( dimensionMarker );
            dimensionMarker.release();
            // Nulling it makes the code below create a fresh marker.
            dimensionMarker = null;
        }

        // UPDATE INDICATOR BOX
        Vector3 bounds3Size = new Vector3();
        boundingBox.getDimensions( bounds3Size );
        if ( dimensionMarker == null ) {
            dimensionMarker = new FloorGrid(
                ArrayUtils.max( bounds3Size.x, bounds3Size.y, bounds3Size.z )
                    * .8f,
                scene.selection.orientation,
                center );
            add( dimensionMarker );
        }
        else {
            dimensionMarker.update(
                ArrayUtils.max(
                    bounds3Size.x,
                    bounds3Size.y,
                    bounds3Size.z ) * .8f,
                center,
                scene.selection.orientation );
        }
        // Set on every call, so a rebuilt or updated marker never takes picks.
        dimensionMarker.pickable = false;
    }


    public final void toggleIndicator( final boolean enabled )
    {
        // Enabling forces a rebuild sized to worldBounds; disabling passes null and clears the
        // marker.
        updateIndicator( enabled ? worldBounds : null, true );
    }


    @Override
    public final void onShow()
    {
        show();

        refresh();
    }


    @Override
    public final void onHide()
    {
        hide();

        // Hides first, then lets the subclass update its visuals.
        updateVisuals();
    }


    @Override
    public final boolean touchDown(
        final int x,
        final int y,
        final int button )
    {
        boolean handled;
        // Returns false only when the handle array is null; an empty array still returns true and
        // captures nothing.
        if ( scene.selection.handles == null ) {
            handled = false; }
        else {
            handled = true;
            initialPositions.clear();
            for ( final Furniture2 item : scene.selection.handles ) {
                initialPositions.add( item.position );
            }
            dragStart.set( x, y );
        }

        return handled;
    }


    @Override
    public final boolean touchUp()
    {
        boolean intercept = false;

        Array<Furniture2> selection = scene.selection.handles;
        // Returns true only when something was selected and its positions were recorded.
        if ( selection.size > 0 ) {
            for ( int i = 0; i < selection.size; i++ ) {
                Furniture2 currentObject = selection.get( i );
                Vector3 originalPosition = initialPositions.get( i );
                Vector3 currentPosition = currentObject.position.cpy();
            }

            scene.recordPositions( selection );
            intercept = true;
        }

        return intercept;
    }


    @Override
    public final boolean touchDragged( int x, int y, int pointer )
    {
        boolean intercept = false;
        Vector3 objectMovement;
        Array<Furniture2> selectionArray = scene.selection.handles;
        if ( selectionArray.size > 0 ) {

            // get world point of original click
            Vector3 averagePosition = new Vector3();
            // dragStart is reset at the end of each event, so this is the delta since the previous
            // event.
            Vector2 dragPosition = new Vector2( x, y ).sub( dragStart );
            scene.averagePosition( averagePosition );
            // Farther selections move more per pixel: 3000 units from the camera gives 2 world
            // units per pixel.
            float distanceScale = averagePosition.dst( camera.position ) / 1500f;
            switch ( scene.selection.orientation ) {
                case floor:
                    // Screen y grows downward, so dragging up 10 px moves the item +10 * scale
                    // along Y.
                    objectMovement = Vector3.Y.cpy().scl( -dragPosition.y );
                    break;
                case wall:
                    Vector3 direction = camera.direction;
                    Vector3 dirNormalized;
                    // A camera looking toward -X flips the horizontal drag direction on walls.
                    if ( ( dirNormalized = direction.cpy().nor() )
                            .dot(
                                ( Vector3.X.cpy() ) ) < 0 ) {
                        objectMovement = Vector3.Z.cpy().scl( -dragPosition.x ); }
                    else {
                        objectMovement = Vector3.Z.cpy().scl( dragPosition.x ); }
                    break;
                default:
                    // Any other orientation produces no movement.
                    objectMovement = Vector3.Zero.cpy();
                    break;
            }
            objectMovement.scl( distanceScale );
            Vector3 originalPosition = new Vector3();
            Vector3 targetPosition = new Vector3();
            Vector3 snapToCursor;
            for ( int currentItemIndex = 0; currentItemIndex < selectionArray.size;
                currentItemIndex++ ) {
                Furniture2 currentItem = selectionArray.get( currentItemIndex );

                // Set variables
                originalPosition.set( currentItem.position );
                // Where the item would be with the full movement; pushOverlapping compares it to
                // where moveItem actually put the item.
                targetPosition.set( originalPosition ).add( objectMovement );
                moveItem(
                    currentItem,
                    objectMovement,
                    currentItem.orientation,
                    SceneEngine.getRenderFlags() );
                // snapToCursor aliases objectMovement, so when pushOverlapping's branch runs,
                // objectMovement becomes this item's actual displacement and later items in the
                // loop move by that.
                snapToCursor = objectMovement;
                intercept = true;
                pushOverlapping(
                    currentItemIndex,
                    targetPosition,
                    currentItem,
                    snapToCursor,
                    originalPosition );
            }
            // A null combinedBounds here removes the marker instead of resizing it.
            updateIndicator( scene.combinedBounds, false );
            dragStart.set( x, y );
        }
        // else no item was selected, so don't start anything

        return intercept;
    }


    @Override
    public final BoundingBox2 getBounds()
    {
        // A copy, so callers cannot change worldBounds.
        return worldBounds.copy();
    }


    /**
     * Moves the selection by a fixed step, so it doesn't need the start drag
     * position.
     */
    public final void nudgePositive( boolean first )
    {
        // Find starting positions
        if ( first ) {
            initialPositions.clear();

            for ( Furniture2 item : scene.selection.handles ) {
                initialPositions.add( item.position );
            }
        }

        translating = true;

        // 5 units along Y for floors or Z for walls; any other orientation keeps the zero vector
        // and nothing moves.
        final float movementAmount = 5;
        Vector3 movementIncrement = new Vector3();
        switch ( scene.selection.orientation ) {
            case floor:
                movementIncrement = new Vector3( 0, movementAmount, 0 );
                break;
            case wall:
                movementIncrement = new Vector3( 0, 0, movementAmount );
                break;
        }

        Furniture2 currentItem;
        Vector3 originalPosition;
        for ( int selectionIndex = 0;
            selectionIndex < scene.selection.handles.size;
            selectionIndex++ ) {
            currentItem = scene.selection.handles.get( selectionIndex );
            moveItem(
                currentItem,
                movementIncrement,
                scene.selection.orientation,
                PhysicsMode.DEFAULT );
            originalPosition = initialPositions.get( selectionIndex );
            Vector3 currentPosition = currentItem.position.cpy();
        }

        translating = false;

        // The marker and the recorded positions are updated once, after all items have moved.
        updateIndicator( scene.combinedBounds, false );

        scene.recordPositions( scene.selection.handles );
    }


    /**
     * Same as nudgePositive with a step of -5, including the need for initialPositions to be
     * filled by an earlier call with first set.
     */
    public final void nudgeNegative( boolean first )
    {
        // Find starting positions
        if ( first ) {
            initialPositions.clear();

            for ( Furniture2 item : scene.selection.handles ) {
                initialPositions.add( item.position );
            }
        }

        translating = true;

        final float movementAmount = -5;
        Vector3 movementIncrement = new Vector3();
        switch ( scene.selection.orientation ) {
            case floor:
                movementIncrement = new Vector3( 0, movementAmount, 0 );
                break;
            case wall:
                movementIncrement = new Vector3( 0, 0, movementAmount );
                break;
        }

        Furniture2 currentItem;
        Vector3 originalPosition;
        for ( int selectionIndex = 0;
            selectionIndex < scene.selection.handles.size;
            selectionIndex++ ) {
            currentItem = scene.selection.handles.get( selectionIndex );
            moveItem(
                currentItem,
                movementIncrement,
                scene.selection.orientation,
                PhysicsMode.DEFAULT );
            originalPosition = initialPositions.get( selectionIndex );
            Vector3 currentPosition = currentItem.position.cpy();
        }

        translating = false;

        updateIndicator( scene.combinedBounds, false );

        scene.recordPositions( scene.selection.handles );
    }


    /**
     * Subclasses apply nudgeDelta to the item. Drags pass each item's own orientation and the
     * engine's render flags; nudges pass the selection's orientation and default physics.
     */
    public abstract void moveItem(
        SceneNode item,
        Vector3 nudgeDelta,
        Model3D.Orientation orientation,
        int renderFlags );
}
