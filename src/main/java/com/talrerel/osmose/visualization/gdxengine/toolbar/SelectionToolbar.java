/*
 * A column of three mutually exclusive mode buttons (move, up and rotate) that tells a
 * NudgeListener which mode was picked. The *Active flags mirror which button is checked. touchDown
 * switches the flags, each ChangeListener vetoes unchecking the sole active button, and the
 * updating flag lets code change checked states without that veto. showAt places the table within
 * bounds, and the overridden setters copy every move into position, which NudgeToolbar reads along
 * with rotateActive. setSnap rebuilds the table with only the buttons its flags select, and
 * setTool syncs the checked button to a tool without calling the listener.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputController;

public final class SelectionToolbar extends Table implements Disposable, ToolPanel {
  /**
   * Shared by all instances; set from the screen in the constructor and by setButtonSize, and used
   * when cells are added.
   */
  private static int buttonSize = 60;
  /**
   * Package-visible so NudgeToolbar can show degree text instead of millimetres.
   */
  boolean rotateActive;
  private boolean upActive;
  private int anchorX;
  private int anchorY;
  private Skin skin;
  private final NudgeListener listener;
  /**
   * Rectangle that showAt clamps against; its x and y also shift the limits.
   */
  private Rectangle bounds;
  private Button moveButton;
  private Button upButton;
  private Button rotateButton;
  /**
   * Current position of the toolbar, read by {@link NudgeToolbar}.
   */
  final Vector2 position;
  /**
   * True while code itself sets checked states, which makes the ChangeListeners skip their veto.
   */
  private boolean updating;
  private boolean moveActive;

  public SelectionToolbar(final Skin skin, final NudgeListener listener, final Rectangle bounds) {
    this.skin = skin;
    this.listener = listener;
    this.bounds = bounds;
    moveButton = new Button(this.skin, "buttonMoveSel");
    moveButton.setName("move");
    // Cancelling the change makes scene2d's Button revert the toggle, so tapping the already
    // active move button cannot uncheck it.
    moveButton.addListener(
            new ChangeListener() {
              @Override
              public void changed(ChangeEvent event, Actor actor) {
                if (!updating
                        && moveActive
                        && !upActive
                        && !rotateActive) {
                  event.cancel();
                }
              }
            });
    moveButton.addListener(
            new InputListener() {
              @Override
              public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Only the first pointer switches modes. The listener hears selectMove first, then
                // the other two buttons are unchecked under updating and the flags leave move
                // alone active. A repeat press on the active button does nothing but still claims
                // the touch.
                if (pointer == 0) {
                  if (!moveActive) {
                    listener.selectMove();
                    updating = true;
                    upButton.setChecked(false);
                    rotateButton.setChecked(false);
                    updating = false;

                    upActive = false;
                    rotateActive = false;
                    moveActive = true;
                  }
                  return true;
                }
                // Other pointers mark the button checked and return false, so their touchUp is not
                // routed here.
                moveButton.setChecked(true);
                return false;
              }

              @Override
              public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Re-checks the button under updating after the click. The ChangeListener may have
                // vetoed the toggle that the click fires for the newly active button, and this
                // leaves the button checked either way.
                if (pointer == 0) {
                  updating = true;
                  moveButton.setChecked(true);
                  updating = false;
                } else {
                  event.cancel();
                }
              }
            });
    // Same pattern as the move button, for the up mode and selectUp.
    upButton = new Button(this.skin, "buttonUpSel");
    upButton.setName("up");
    upButton.addListener(
            new ChangeListener() {
              @Override
              public void changed(ChangeEvent event, Actor actor) {
                if (!updating
                        && upActive
                        && !moveActive
                        && !rotateActive) {
                  event.cancel();
                }
              }
            });
    upButton.addListener(
            new InputListener() {
              @Override
              public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer == 0) {
                  if (!upActive) {
                    listener.selectUp();
                    updating = true;
                    moveButton.setChecked(false);
                    rotateButton.setChecked(false);
                    updating = false;

                    moveActive = false;
                    rotateActive = false;
                    upActive = true;
                  }
                  return true;
                }
                upButton.setChecked(true);
                return false;
              }

              @Override
              public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer == 0) {
                  updating = true;
                  upButton.setChecked(true);
                  updating = false;
                } else {
                  event.cancel();
                }
              }
            });
    // Same pattern again, for rotate and selectRotate; rotateActive is the flag NudgeToolbar
    // reads.
    rotateButton = new Button(this.skin, "buttonRotateSel");
    rotateButton.setName("rotate");
    rotateButton.addListener(
            new ChangeListener() {
              @Override
              public void changed(ChangeEvent event, Actor actor) {
                if (!updating
                        && rotateActive
                        && !upActive
                        && !moveActive) {
                  event.cancel();
                }
              }
            });
    rotateButton.addListener(
            new InputListener() {
              @Override
              public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer == 0) {
                  if (!rotateActive) {
                    listener.selectRotate();
                    updating = true;
                    upButton.setChecked(false);
                    moveButton.setChecked(false);
                    updating = false;

                    upActive = false;
                    moveActive = false;
                    rotateActive = true;
                  }
                  return true;
                }
                rotateButton.setChecked(true);
                return false;
              }

              @Override
              public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer == 0) {
                  updating = true;
                  rotateButton.setChecked(true);
                  updating = false;

                } else {
                  event.cancel();
                }
              }
            });

    // Computed before layoutButtons adds the cells that use it.
    buttonSize = computeButtonSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

    // Must exist before layoutButtons, whose setX and setY calls go through the overrides that
    // write into it.
    position = new Vector2(0, 0);

    layoutButtons(true, true, true);

    // Move is the starting mode, so its checked look and its flag agree from the start.
    updating = true;
    moveButton.setChecked(true);
    moveActive = true;
    updating = false;

    setVisible(false);
  }

  /**
   * A thirtieth of the longer screen side, using integer division, so 1920 by 1080 gives 64 and
   * 800 by 480 gives 26. NudgeToolbar sizes its buttons with the same call.
   */
  public static int computeButtonSize(int screenWidth, int screenHeight) {
    return Math.max(screenWidth, screenHeight) / 30;
  }

  /**
   * Adds an empty first cell, then each enabled button on its own row. Resetting x and y to 0 also
   * zeroes position through the overrides.
   */
  private void layoutButtons(boolean move, boolean up, boolean rotate) {
    setFillParent(true);
    left().top();
    defaults().size(buttonSize, buttonSize);
    add(); // empty 1st
    row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
    if (move) {
      add(moveButton);
      row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
    }
    if (up) {
      add(upButton);
      row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
    }
    if (rotate) {
      add(rotateButton);
    }
    setOriginX(0);
    setOriginY(0);
    setX(0);
    setY(0);
  }

  /**
   * Treats y as measured from the top, hence viewportH - y - contentHeight. Each content size is
   * the minimum table size plus one button. With bounds at (0, 0) and buttonSize 64, x = 10 is
   * below 32 and moves to 32, and y is capped at -128.
   */
  @Override
  public void showAt(int x, int y) {
    anchorX = x;
    anchorY = y;
    setTouchable(Touchable.enabled);
    if (!isVisible()) {
      setVisible(true);
    }

    int height = buttonSize;
    float viewportW = bounds.getWidth();
    float viewportH = bounds.getHeight();
    float contentWidth = this.getMinWidth() + height;
    float contentHeight = this.getMinHeight() + height;
    // This local shadows the field; setX and setY below copy the final values into the field.
    Vector2 position = new Vector2((float) x, viewportH - y - contentHeight);

    if (x < height / 2 + bounds.getX()) {
      position.x = (float) (height / 2) + bounds.getX();
    } else if (x > viewportW - contentWidth / 2) {
      // Past the right limit the table is pinned so that x plus the content width equals
      // viewportW.
      position.x = viewportW - contentWidth;
    }

    // y ends between contentHeight - viewportH - height / 2 and -bounds.y - 2 * height.
    if (position.y > -bounds.getY() - height * 2) {
      position.y = -height * 2 - bounds.getY();
    } else if (position.y < contentHeight - viewportH - height / 2) {
      position.y = contentHeight - viewportH - height / 2;
    }
    setX(position.x);
    setY(position.y);
    addAction(Actions.fadeIn(0.3f));
  }

  /**
   * SELECT and ZOOM check move, PAN checks rotate, ROTATE checks up, FLOOR clears all three, and
   * unknown tools change nothing. updating keeps the ChangeListeners from vetoing these changes.
   */
  @Override
  public void setTool(int tool) {
    updating = true;

    switch (tool) {
      case TouchInputController.ToolMode.SELECT:
      case TouchInputController.ToolMode.ZOOM:
        moveButton.setChecked(true);
        moveActive = true;
        upButton.setChecked(false);
        upActive = false;
        rotateButton.setChecked(false);
        rotateActive = false;
        break;
      case TouchInputController.ToolMode.FLOOR:
        upButton.setChecked(false);
        upActive = false;
        moveButton.setChecked(false);
        moveActive = false;
        rotateButton.setChecked(false);
        rotateActive = false;
        break;
      case TouchInputController.ToolMode.PAN:
        rotateButton.setChecked(true);
        rotateActive = true;
        moveButton.setChecked(false);
        moveActive = false;
        upButton.setChecked(false);
        upActive = false;
        break;
      case TouchInputController.ToolMode.ROTATE:
        upButton.setChecked(true);
        upActive = true;
        moveButton.setChecked(false);
        moveActive = false;
        rotateButton.setChecked(false);
        rotateActive = false;
        break;
      default:
        break;
    }

    updating = false;
  }

  /**
   * Places the table again at the last showAt point, using its current minimum size.
   */
  @Override
  public void refresh() {
    showAt(anchorX, anchorY);
  }

  /**
   * Only changes the shared size; cells already added keep their old size until setSnap rebuilds
   * the table.
   */
  public static void setButtonSize(int w, int h) {
    buttonSize = computeButtonSize(w, h);
  }

  /**
   * Disables touch and fades out but leaves the actor visible, unlike NudgeToolbar.dismiss.
   */
  @Override
  public void dismiss() {
    setTouchable(Touchable.disabled);
    addAction(Actions.fadeOut(0.3f));
  }

  /**
   * Shows only the selected buttons: grid shows move, angle shows up and extra shows rotate. The
   * checked states and flags are left as they were, so a button that is not shown can stay active.
   */
  @Override
  public void setSnap(boolean grid, boolean angle, boolean extra) {
    reset();
    layoutButtons(grid, angle, extra);
  }

  /**
   * These three setters copy each new coordinate into position, so NudgeToolbar.relayout sees
   * where this table was put.
   */
  @Override
  public void setPosition(float x, float y) {
    super.setPosition(x, y);
    position.set(x, y);
  }

  @Override
  public void setX(float x) {
    super.setX(x);
    position.x = x;
  }

  @Override
  public void setY(float y) {
    super.setY(y);
    position.y = y;
  }

  /**
   * Clears the skin and button references, but keeps the listener, bounds and position. The touch
   * handlers use the buttons, so none may fire afterwards.
   */
  @Override
  public void dispose() {
    skin = null;
    rotateButton = null;
    upButton = null;
    moveButton = null;
  }
}
