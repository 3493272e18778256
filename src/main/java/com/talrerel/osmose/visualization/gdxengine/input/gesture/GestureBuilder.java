package com.talrerel.osmose.visualization.gdxengine.input.gesture;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.talrerel.common.observable.Observable;
import com.talrerel.osmose.ar.session.ArData;
import com.talrerel.osmose.visualization.gdxengine.editor.state.EditorState;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderModeListener;
import com.talrerel.osmose.visualization.gdxengine.layout.RenderState;
import com.talrerel.osmose.visualization.gdxengine.layout.ViewListener;
import com.talrerel.osmose.visualization.gdxengine.page.polygon.PolygonEncoder;

import java.util.Arrays;

/**
 * Photo mask editor: in editor mode, finger strokes paint the mask over the photo. Strokes and
 * clears can be undone and redone; a requested mask (white strokes on black, photo sized) is
 * published on {@link #mask} at the next update. After each change the steps the editor can take
 * (undo, redo) are published on {@link #steps}.
 */
public final class GestureBuilder extends InputAdapter implements ViewListener, RenderModeListener {
  /** Brush radius in the photo's pixels. */
  public static final int BRUSH_RADIUS = 20;

  public final Editor editor = new Editor();
  public final Observable<Pixmap> mask = new Observable<>();
  public final Observable<EditorState.Step[]> steps = new Observable<>();
  public boolean maskRequested;
  public Pixmap photo;
  /** A mask loaded from a file, under the strokes. */
  public Pixmap baseMask;
  private boolean active;
  private Array<Vector2> stroke;
  private final InputMultiplexer inputs;

  public GestureBuilder(final InputMultiplexer inputs, final RenderState state) {
    active = state.mode == RenderState.RenderMode.RENDER_MODE_EDITOR;
    this.inputs = inputs;
    inputs.addProcessor(this);
    editor.canvas.onChange = this::publishSteps;
  }

  /** The editor state: its canvas. */
  public static final class Editor {
    public final Canvas canvas = new Canvas();
  }

  /** The strokes painted so far, with the states before and after each change. */
  public static final class Canvas {
    public Array<Array<Vector2>> strokes = new Array<>();
    private final Array<Array<Array<Vector2>>> past = new Array<>();
    private final Array<Array<Array<Vector2>>> future = new Array<>();
    /** Told after each stroke or clear. */
    Runnable onChange;

    void add(final Array<Vector2> stroke) {
      remember();
      strokes.add(stroke);
    }

    /** Removes every stroke; undo brings them back. */
    public void clear() {
      remember();
      strokes.clear();
    }

    private void remember() {
      past.add(new Array<>(strokes));
      future.clear();
      if (onChange != null) {
        onChange.run();
      }
    }
  }

  public void undo() {
    final Canvas canvas = editor.canvas;
    if (canvas.past.notEmpty()) {
      canvas.future.add(canvas.strokes);
      canvas.strokes = canvas.past.pop();
    }
    publishSteps();
  }

  public void redo() {
    final Canvas canvas = editor.canvas;
    if (canvas.future.notEmpty()) {
      canvas.past.add(canvas.strokes);
      canvas.strokes = canvas.future.pop();
    }
    publishSteps();
  }

  private void publishSteps() {
    final Array<EditorState.Step> available = new Array<>(EditorState.Step.class);
    if (editor.canvas.past.notEmpty()) {
      available.add(EditorState.Step.UNDO);
    }
    if (editor.canvas.future.notEmpty()) {
      available.add(EditorState.Step.REDO);
    }
    steps.set(available.toArray());
  }

  public void loadPixmap(final Pixmap pixmap) {
    photo = pixmap;
  }

  /** Loads a saved mask from an absolute path; a missing file leaves no base mask. */
  public void loadFile(final String fileName) {
    if (baseMask != null) {
      baseMask.dispose();
    }
    baseMask = null;
    if (fileName != null && !fileName.isEmpty()) {
      final FileHandle file = Gdx.files.absolute(fileName);
      if (file.exists()) {
        baseMask = new Pixmap(file);
      }
    }
  }

  @Override
  public void onUpdate() {
    if (maskRequested) {
      maskRequested = false;
      mask.set(buildMask());
    }
  }

  /** The strokes as text: each stroke as PolygonEncoder writes its points, strokes joined by "|". */
  public String outline() {
    final StringBuilder text = new StringBuilder();
    for (final Array<Vector2> points : editor.canvas.strokes) {
      if (text.length() > 0) {
        text.append('|');
      }
      text.append(PolygonEncoder.encode(Arrays.asList(points.toArray(Vector2.class))));
    }
    return text.toString();
  }

  /** The mask: the loaded base mask, then each stroke in white, on black. */
  public Pixmap buildMask() {
    final int width = photo != null ? photo.getWidth() : Math.max(1, Gdx.graphics.getWidth());
    final int height = photo != null ? photo.getHeight() : Math.max(1, Gdx.graphics.getHeight());
    final Pixmap result = new Pixmap(width, height, Pixmap.Format.RGBA8888);
    result.setColor(Color.BLACK);
    result.fill();
    if (baseMask != null) {
      result.drawPixmap(baseMask, 0, 0, baseMask.getWidth(), baseMask.getHeight(), 0, 0, width,
          height);
    }
    result.setColor(Color.WHITE);
    for (final Array<Vector2> points : editor.canvas.strokes) {
      for (int i = 0; i < points.size; i++) {
        final Vector2 to = points.get(i);
        final Vector2 from = points.get(Math.max(0, i - 1));
        final int steps = Math.max(1, (int) (from.dst(to) / BRUSH_RADIUS) + 1);
        for (int step = 0; step <= steps; step++) {
          final float t = step / (float) steps;
          result.fillCircle((int) (from.x + (to.x - from.x) * t),
              (int) (from.y + (to.y - from.y) * t), BRUSH_RADIUS);
        }
      }
    }
    return result;
  }

  @Override
  public boolean touchDown(final int screenX, final int screenY, final int pointer,
      final int button) {
    if (!active || pointer != 0) {
      return false;
    }
    stroke = new Array<>();
    stroke.add(toPhoto(screenX, screenY));
    editor.canvas.add(stroke);
    return true;
  }

  @Override
  public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
    if (!active || stroke == null || pointer != 0) {
      return false;
    }
    stroke.add(toPhoto(screenX, screenY));
    return true;
  }

  /** A point of the view on the photo, which the view shows over its whole size: in photo pixels. */
  private Vector2 toPhoto(final int x, final int y) {
    return photo == null ? new Vector2(x, y) : new Vector2(x * photo.getWidth() / (float) Gdx.graphics.getWidth(),
        y * photo.getHeight() / (float) Gdx.graphics.getHeight());
  }

  @Override
  public boolean touchUp(final int screenX, final int screenY, final int pointer,
      final int button) {
    final boolean drawing = active && stroke != null && pointer == 0;
    stroke = null;
    return drawing;
  }

  @Override
  public void onModeChanged(final RenderState.RenderMode oldMode,
      final RenderState.RenderMode newMode) {
    active = newMode == RenderState.RenderMode.RENDER_MODE_EDITOR;
  }

  @Override
  public void onModeChangedWithOptions(final RenderState.RenderMode oldMode,
      final RenderState.RenderMode newMode, final ArData arData) {
  }

  @Override
  public void reset() {
  }

  public void release() {
    inputs.removeProcessor(this);
    editor.canvas.strokes.clear();
    editor.canvas.past.clear();
    editor.canvas.future.clear();
    if (baseMask != null) {
      baseMask.dispose();
    }
    baseMask = null;
    photo = null;
    publishSteps();
  }
}
