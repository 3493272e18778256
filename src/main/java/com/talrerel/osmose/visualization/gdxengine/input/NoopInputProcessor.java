/*
 * Acts as an input processor, disposable and nudge listener that reacts to nothing. Every key,
 * touch, mouse, scroll and nudge callback either returns false or has an empty body. The
 * constructor only stores the camera controller, and no method here touches the public fields, so
 * callers may set them freely without changing behaviour.
 */
package com.talrerel.osmose.visualization.gdxengine.input;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.furniture.BasepointRepresentation;
import com.talrerel.osmose.visualization.gdxengine.toolbar.NudgeListener;
import com.talrerel.osmose.visualization.gdxengine.toolbar.NudgeToolbar;
import com.talrerel.osmose.visualization.gdxengine.toolbar.SelectionToolbar;
import com.talrerel.osmose.visualization.gdxengine.layout.CameraController;

/**
 * Input processor that consumes no event.
 *
 */
public final class NoopInputProcessor implements InputProcessor, Disposable, NudgeListener {

    /** Whether this processor is enabled. */
    public boolean enabled;
    /** Related basepoint representation. */
    public BasepointRepresentation listener;
    /** Related selection toolbar. */
    public SelectionToolbar overlay;
    /** Related nudge toolbar. */
    public NudgeToolbar selector;
    /** Related camera controller. */
    private final CameraController screen;

    /**
     * Creates a processor with no events.
     *
     * @param scene related camera controller
     */
    public NoopInputProcessor(final CameraController scene) {
        super();
        screen = scene;
    }

    @Override
    public final boolean onDecrease(final int step) {
        return false;
    }

    @Override
    public final boolean onIncrease(final int step) {
        return false;
    }

    @Override
    public final boolean onDecreaseStep(final int press) {
        return false;
    }

    @Override
    public final boolean onIncreaseStep(final int press) {
        return false;
    }

    /**
     * Nothing is created or held here, so disposing has nothing to release and may be called any
     * number of times.
     */
    @Override
    public final void dispose() {}

    /**
     * Under the libGDX convention, returning false marks a key event as unhandled, so an input
     * multiplexer passes it on to the next processor.
     */
    @Override
    public final boolean keyDown(final int code) {
        return false;
    }

    @Override
    public final boolean keyUp(final int code) {
        return false;
    }

    @Override
    public final boolean keyTyped(final char code) {
        return false;
    }

    /**
     * Returning false leaves the press, and the release and drags that follow, to whichever
     * processor comes later in the chain.
     */
    @Override
    public final boolean touchDown(
            final int x, final int y, final int touch, final int click) {
        return false;
    }

    @Override
    public final boolean touchUp(
            final int x, final int y, final int touch, final int click) {
        return false;
    }

    @Override
    public final boolean touchDragged(
            final int x, final int y, final int touch) {
        return false;
    }

    @Override
    public final boolean mouseMoved(final int x, final int y) {
        return false;
    }

    /**
     * Both scroll axes are ignored, and false lets another processor take the wheel.
     */
    @Override
    public final boolean scrolled(final float amountX, final float amountY) {
        return false;
    }

    /**
     * Choosing a tool on the toolbar changes no state here, so later events are still passed on
     * unhandled.
     */
    @Override
    public final void selectMove() {}

    @Override
    public final void selectUp() {}

    @Override
    public final void selectRotate() {}
}
