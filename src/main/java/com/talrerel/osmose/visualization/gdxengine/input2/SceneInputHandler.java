/*
 * Base of the scene input handlers: a scene group holding the scene and camera that declares
 * touch, show/hide and bounds callbacks, plus a helper that shifts earlier selection items when
 * one item stops short of its target.
 */
package com.talrerel.osmose.visualization.gdxengine.input2;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneGroup;
import com.talrerel.osmose.visualization.gdxengine.layout.ModelScene;
import com.talrerel.osmose.visualization.gdxengine.snap.BoundingBox2;
import com.talrerel.osmose.visualization.gdxengine.util.ArrayUtils;

public abstract class SceneInputHandler
    extends SceneGroup
    implements
    Disposable
{

    protected final ModelScene scene;
    protected final Camera camera;


    public SceneInputHandler( ModelScene scene, Camera camera )
    {
        this.scene = scene;
        this.camera = camera;
    }


    public abstract boolean touchDown( int x, int y, int button );


    public abstract boolean touchDragged( int x, int y, int pointer );


    public abstract boolean touchUp();


    public abstract void onShow();


    public abstract void onHide();


    /**
     * Mutates both vectors. intersectionToSnap becomes the target minus the item's position. If
     * that is nonzero it is negated, snapToCursor becomes the item's displacement from
     * originalPosition, and every handle before currentIndex moves back by the shortfall. Example:
     * target x 10, item ends at 7, and earlier items move by -3 in x.
     */
    protected final void pushOverlapping(
        final int currentIndex,
        final Vector3 intersectionToSnap,
        final Furniture2 item,
        final Vector3 snapToCursor,
        final Vector3 originalPosition )
    {
        if ( !ArrayUtils.isZero(
            intersectionToSnap.sub( item.position ) ) ) {

            // Push to original positions
            intersectionToSnap.scl( -1 );

            // Get needed inversed delta to apply to all needed items
            snapToCursor.set( item.position );
            snapToCursor.sub( originalPosition );

            // Move all of them
            for ( int selectionIndex = currentIndex - 1; selectionIndex >= 0;
                selectionIndex-- ) {
                scene.selection.handles.get( selectionIndex )
                    .move( intersectionToSnap, true );
            }
        }
    }


    public abstract void updateBounds( BoundingBox2 box );
}
