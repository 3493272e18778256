/*
 * Shows a panel of nudge buttons beside the selection toolbar, reports each press to a
 * NudgeListener and flashes the step size in a ValueLabel. Placement comes from
 * SelectionToolbar.position. relayout offsets that position, clamps it to the screen and animates
 * the panel toward it. The layout mode and tool decide the arrangement and icons, and the snap
 * flags decide the vertical offset. showAt and refresh rebuild the table through relayout, as does
 * setTool for most tools, while setSnap only matters at the next rebuild. The button handlers
 * place the label using leftAligned, layoutMode and the geometry left by the last relayout.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Disposable;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputController;

public final class NudgeToolbar extends Table implements Disposable, ToolPanel {
  /**
   * Shared by every instance. The 60 default is replaced in the constructor and by
   * updateButtonSize with SelectionToolbar.computeButtonSize, and it is read at each relayout, so
   * a change shows only after the next rebuild.
   */
  private static int buttonSize = 60;
  private Button increaseButton;
  private Button decreaseButton;
  private Button decreaseStepButton;
  private Button increaseStepButton;
  private int panelWidth;
  private int panelHeight;
  /**
   * TouchInputController.ToolMode value stored by setTool; it picks the increase and decrease
   * icons and how many snap flags relayout counts.
   */
  private int tool;
  /**
   * Stored by setSnap; relayout counts them to push a non-loose panel down by button rows.
   */
  private boolean snapToGrid;
  private boolean snapToAngle;
  /**
   * Last point given to showAt, kept only so refresh can pass it again; placement itself ignores
   * it.
   */
  private int anchorY;
  private int anchorX;
  /**
   * Set by relayout's screen clamp. It is false when the panel was flipped to the selection
   * toolbar's left, which changes both the table alignment and where presses place the value
   * label.
   */
  private boolean leftAligned = true;
  private AssetManager assets;
  private Skin skin;
  private final NudgeListener listener;
  private SelectionToolbar selectionToolbar;
  private ValueLabel valueLabel;
  /**
   * One of the LayoutMode constants; it starts as LOOSE and setTool switches it.
   */
  private int layoutMode;

  public NudgeToolbar(
      final AssetManager assets,
      final Skin skin,
      final NudgeListener listener,
      final SelectionToolbar selectionToolbar,
      final ValueLabel valueLabel) {
    this.assets = assets;
    this.skin = skin;
    this.listener = listener;
    this.selectionToolbar = selectionToolbar;
    layoutMode = LayoutMode.LOOSE;
    this.valueLabel = valueLabel;
    setFillParent(true);

    // Computed before the first relayout because every panel size below derives from it.
    buttonSize = SelectionToolbar.computeButtonSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    // Builds the buttons once so the fields are filled; the panel then stays hidden until showAt.
    relayout(layoutMode);
    setVisible(false);
  }

  /**
   * Fills the table for the two non-loose modes. With true it makes one column of increase, an
   * empty cell and decrease; with false it makes one row of decrease-step, an empty cell and
   * increase-step. The buttons are created anew each call, so their icons follow the current tool.
   */
  private void layoutButtons(final boolean fourButtons) {
    defaults().size(buttonSize, buttonSize);
    row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
    if (fourButtons) {
      increaseButton = createIncreaseButton();
      add(increaseButton);
      row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
      add();
      row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
      decreaseButton = createDecreaseButton();
      add(decreaseButton);
    } else {
      row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
      add();
      row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
      decreaseStepButton = createDecreaseStepButton();
      add(decreaseStepButton);
      add();
      increaseStepButton = createIncreaseStepButton();
      add(increaseStepButton);
    }
  }

  /**
   * Rebuilds the whole panel: it clears the table, derives a target from the selection toolbar,
   * clamps it to the screen, picks the alignment, adds the cells, then fades in and slides to the
   * target.
   */
  private void relayout(final int layout) {
    reset();
    layoutMode = layout;

    if (layoutMode == LayoutMode.LOOSE) {
      // Loose mode is a 3 by 3 grid of three cells plus two 5 px gaps, so with buttonSize 60 it is
      // 190 square. The other modes count as one column of two buttons, 60 by 125.
      panelWidth = panelHeight = buttonSize * 3 + 10;
    } else {
      panelWidth = buttonSize;
      panelHeight = buttonSize * 2 + 5;
    }

    // number of rows the panel is shifted up by
    int items;

    // PAN counts both snap flags and ROTATE only the grid flag; any other tool gets no offset.
    switch (tool) {
      case TouchInputController.ToolMode.PAN:
        items = 0;
        if (snapToGrid) {
          items++;
        }
        if (snapToAngle) {
          items++;
        }
        break;
      case TouchInputController.ToolMode.ROTATE:
        items = 0;
        if (snapToGrid) {
          items++;
        }
        break;
      default:
        items = 0;
    }

    int height = buttonSize;
    float screenWidth = Gdx.graphics.getWidth();
    float screenHeight = Gdx.graphics.getHeight();
    // Read from the field that SelectionToolbar's setX, setY and setPosition overrides keep in
    // step, so the panel follows wherever that toolbar was last put.
    Vector2 selToolPos = selectionToolbar.position;

    Vector2 pos;
    // Loose mode sits one button plus gap to the right; the other modes sit two such steps right
    // and drop one step per counted flag. With buttonSize 60, the selection toolbar at (100, -200)
    // and both snaps on under PAN, the target is (100 + 130, -200 - 130) = (230, -330).
    if (layoutMode == LayoutMode.LOOSE) {
      pos = new Vector2(selToolPos.x + height + 5, selToolPos.y);
    } else {
      pos =
              new Vector2(
                      selToolPos.x + (height + 5) * 2,
                      selToolPos.y - (items) * (height + 5));
    }

    // keep the panel on screen
    if (pos.x < height / 2) {
      // height / 2 is integer division, so with 60 the left margin is 30 px.
      leftAligned = true;
      pos.x = height / 2;
    } else if (pos.x
            > screenWidth - (layoutMode == LayoutMode.LOOSE ? panelWidth : panelWidth + height)) {
      // Past the right limit (the panel width in loose mode, plus one button otherwise) the panel
      // flips to the selection toolbar's left, offset by the actor's current width and a gap.
      leftAligned = false;
      pos.x = selToolPos.x - getWidth() - (layoutMode == LayoutMode.LOOSE ? 5 : (panelWidth + 5));
    } else {
      // Inside both limits the panel stays to the right of the selection toolbar.
      leftAligned = true;
    }
    // pos.y ends between panelHeight - screenHeight - height / 2 and -height / 2. With buttonSize
    // 60, a 190 px loose panel and a 1000 px screen, that range is -840 to -30.
    if (pos.y > -height / 2) {
      pos.y = -height / 2;
    } else if (pos.y < panelHeight - screenHeight - height / 2) {
      pos.y = panelHeight - screenHeight - height / 2;
    }

    // This setX only sets where the slide starts, at the selection toolbar; the moveTo action at
    // the end carries the panel to pos.x.
    if (leftAligned) {
      left().top();
      setX(selectionToolbar.getX());
    } else {
      // The start is chosen so that x plus width equals the selection toolbar's x plus its minimum
      // width, putting the right-aligned content there.
      right().top();
      setX(selectionToolbar.getX() - getWidth() + selectionToolbar.getMinWidth());
    }

    // Setting y to the target up front means the slide moves only horizontally.
    setY(pos.y);

    switch (layoutMode) {
      // A plus-shaped grid with increase above, decrease below, the step buttons left and right,
      // and empty cells padding the left column and centre. Increase and decrease are rebuilt so
      // their icons match the tool, while the step buttons are reused once created.
      case LayoutMode.LOOSE: {
        defaults().size(buttonSize, buttonSize);
        row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
        add();
        increaseButton = createIncreaseButton();
        add(increaseButton);
        row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
        if (decreaseStepButton == null) {
          decreaseStepButton = createDecreaseStepButton();
        }
        add(decreaseStepButton);
        add();
        if (increaseStepButton == null) {
          increaseStepButton = createIncreaseStepButton();
        }
        add(increaseStepButton);
        row().pad(2, 0, 2, 0).space(5).height(buttonSize).width(buttonSize);
        add();
        decreaseButton = createDecreaseButton();
        add(decreaseButton);
        break;
      }
      case LayoutMode.HORIZONTAL:
        layoutButtons(true);
        break;
      case LayoutMode.VERTICAL:
        layoutButtons(false);
        break;
      default:
        break;
    }


    // Fade-in and slide run together over 0.3 s, and each relayout queues another such action.
    addAction(Actions.parallel(Actions.fadeIn(0.3f), Actions.moveTo(pos.x, pos.y, 0.3f)));
  }

  /**
   * Uses the pan icon under PAN and the plain icon otherwise. The first pointer shows the step
   * (one degree while the selection toolbar's rotate mode is on, 5 mm otherwise) and calls
   * onIncrease, ignoring its result.
   */
  private Button createIncreaseButton() {
    Texture increaseTexture =
            assets.get(
                    this.tool == TouchInputController.ToolMode.PAN
                            ? NudgeToolbarIcons.INCREASE_PAN
                            : NudgeToolbarIcons.INCREASE);
    TextureRegion increaseT = new TextureRegion(increaseTexture);
    Image upImage = new Image(increaseT);
    Button b = new Button(upImage, skin.get("toolbarbutton", Button.ButtonStyle.class));
    b.addListener(
            new InputListener() {
              @Override
              public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Returning true for the first pointer keeps its touchUp coming to this listener.
                if (pointer == 0) {
                  valueLabel.setText(
                          selectionToolbar.rotateActive ? " +1°" : "+5 mm");
                  // In loose mode the label x is one button right of the panel x, plus, when
                  // flipped, another button and the actor's width minus both toolbars' minimum
                  // widths. Otherwise it is the panel x, plus the width minus the selection
                  // toolbar's minimum width when flipped. y is 5 px above the actor's vertical
                  // middle.
                  valueLabel.showAt(
                          (int)
                                  (layoutMode == LayoutMode.LOOSE
                                          ? (leftAligned
                                          ? getX()
                                          : getX()
                                          + buttonSize
                                          + getWidth()
                                          - selectionToolbar.getMinWidth()
                                          - getMinWidth()) + buttonSize
                                          : (leftAligned
                                          ? getX()
                                          : getX() + getWidth() - selectionToolbar.getMinWidth())),
                          (int) (getY() + getHeight() / 2 + 5));

                  listener.onIncrease(button);
                  return true;
                }

                // Any other pointer only marks the button checked; returning false means scene2d
                // does not route that pointer's touchUp here.
                increaseButton.setChecked(true);
                return false;
              }

              @Override
              public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Clears the checked look when the first pointer lifts.
                increaseButton.setChecked(false);
              }
            });
    return b;
  }

  /**
   * Works like the increase button but uses the decrease icons, shows minus text and calls
   * onDecrease, with the label placed the same way.
   */
  private Button createDecreaseButton() {
    Texture decreaseTexture =
            assets.get(
                    this.tool == TouchInputController.ToolMode.PAN
                            ? NudgeToolbarIcons.DECREASE_PAN
                            : NudgeToolbarIcons.DECREASE);
    TextureRegion increaseR = new TextureRegion(decreaseTexture);
    Image downImage = new Image(increaseR);
    Button b = new Button(downImage, skin.get("toolbarbutton", Button.ButtonStyle.class));
    b.addListener(
            new InputListener() {
              @Override
              public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer == 0) {
                  valueLabel.setText(selectionToolbar.rotateActive ? " -1°" : "-5 mm");
                  valueLabel.showAt(
                          (int)
                                  (layoutMode == LayoutMode.LOOSE
                                          ? (leftAligned
                                          ? getX()
                                          : getX()
                                          + buttonSize
                                          + getWidth()
                                          - selectionToolbar.getMinWidth()
                                          - getMinWidth()) + buttonSize
                                          : (leftAligned
                                          ? getX()
                                          : getX() + getWidth() - selectionToolbar.getMinWidth())),
                          (int) (getY() + getHeight() / 2 + 5));
                  listener.onDecrease(button);
                  return true;
                }

                decreaseButton.setChecked(true);
                return false;
              }

              @Override
              public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                decreaseButton.setChecked(false);
              }
            });
    return b;
  }

  /**
   * The step buttons use fixed icons and show millimetre text whatever the rotate mode; label
   * placement and pointer handling match the increase button.
   */
  private Button createDecreaseStepButton() {
    Texture minusTexture = assets.get(NudgeToolbarIcons.DECREASE_STEP);
    TextureRegion minusR = new TextureRegion(minusTexture);
    Image minusImage = new Image(minusR);
    Button b = new Button(minusImage, skin.get("toolbarbutton", Button.ButtonStyle.class));
    b.addListener(
            new InputListener() {
              @Override
              public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer == 0) {
                  valueLabel.setText("-5 mm");
                  valueLabel.showAt(
                          (int)
                                  (layoutMode == LayoutMode.LOOSE
                                          ? (leftAligned
                                          ? getX()
                                          : getX()
                                          + buttonSize
                                          + getWidth()
                                          - selectionToolbar.getMinWidth()
                                          - getMinWidth()) + buttonSize
                                          : (leftAligned
                                          ? getX()
                                          : getX() + getWidth() - selectionToolbar.getMinWidth())),
                          (int) (getY() + getHeight() / 2 + 5));

                  listener.onDecreaseStep(button);
                  return true;
                } else {
                  decreaseStepButton.setChecked(true);
                  return false;
                }
              }

              @Override
              public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                decreaseStepButton.setChecked(false);
              }
            });

    return b;
  }

  /**
   * Same as the decrease-step button, with plus text and onIncreaseStep.
   */
  private Button createIncreaseStepButton() {
    Texture plusTexture = assets.get(NudgeToolbarIcons.INCREASE_STEP);
    TextureRegion plusR = new TextureRegion(plusTexture);
    Image plusImage = new Image(plusR);
    Button b = new Button(plusImage, skin.get("toolbarbutton", Button.ButtonStyle.class));
    b.addListener(
            new InputListener() {
              @Override
              public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer == 0) {
                  valueLabel.setText("+5 mm");
                  valueLabel.showAt(
                          (int)
                                  (layoutMode == LayoutMode.LOOSE
                                          ? (leftAligned
                                          ? getX()
                                          : getX()
                                          + buttonSize
                                          + getWidth()
                                          - selectionToolbar.getMinWidth()
                                          - getMinWidth()) + buttonSize
                                          : (leftAligned
                                          ? getX()
                                          : getX() + getWidth() - selectionToolbar.getMinWidth())),
                          (int) (getY() + getHeight() / 2 + 5));

                  listener.onIncreaseStep(button);
                  return true;
                } else {
                  increaseStepButton.setChecked(true);
                  return false;
                }
              }

              @Override
              public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                increaseStepButton.setChecked(false);
              }
            });

    return b;
  }

  /**
   * Makes the panel visible and touchable and rebuilds it in the current layout mode.
   */
  @Override
  public void showAt(int x, int y) {
    anchorX = x;
    anchorY = y;
    setTouchable(Touchable.enabled);
    if (!isVisible()) {
      setVisible(true);
    }

    relayout(layoutMode);
  }

  /**
   * Hides the panel right after queuing the fade-out; the fade-in that the next relayout adds
   * brings the alpha back up.
   */
  @Override
  public void dismiss() {
    setTouchable(Touchable.disabled);
    addAction(Actions.fadeOut(0.3f));
    if (isVisible()) {
      setVisible(false);
    }
  }

  /**
   * Stores the flags and ignores the third one. They change the offset only at the next relayout,
   * so call showAt, refresh or setTool to see them.
   */
  @Override
  public void setSnap(boolean grid, boolean angle, boolean extra) {
    this.snapToGrid = grid;
    this.snapToAngle = angle;
  }

  /**
   * Stores the tool first because relayout and the button factories read it. SELECT picks the
   * loose grid, PAN and ROTATE the increase and decrease column, and ZOOM the step row. FLOOR and
   * unknown tools keep the cleared, empty table, and the other cases start a fade-in even while
   * hidden.
   */
  @Override
  public void setTool(int tool) {
    this.tool = tool;
    reset();

    switch (tool) {
      case TouchInputController.ToolMode.SELECT:
        relayout(LayoutMode.LOOSE);
        break;
      case TouchInputController.ToolMode.FLOOR:
        break;
      case TouchInputController.ToolMode.PAN:
        relayout(LayoutMode.HORIZONTAL);
        break;
      case TouchInputController.ToolMode.ROTATE:
        relayout(LayoutMode.HORIZONTAL);
        break;
      case TouchInputController.ToolMode.ZOOM:
        relayout(LayoutMode.VERTICAL);
        break;
      default:
        break;
    }
  }

  /**
   * Re-runs showAt with the stored point, so it also makes the panel visible.
   */
  @Override
  public void refresh() {
    showAt(anchorX, anchorY);
  }

  /**
   * Updates the size shared by all panels, which they pick up on their next relayout;
   * SelectionToolbar's own size changes separately through setButtonSize.
   */
  public static void updateButtonSize(int screenWidth, int screenHeight) {
    buttonSize = SelectionToolbar.computeButtonSize(screenWidth, screenHeight);
  }

  /**
   * Drops the references to resources, buttons and the label, but keeps the listener. Any later
   * relayout or button press would dereference the cleared fields, so the panel must not be shown
   * or touched afterwards.
   */
  @Override
  public void dispose() {
    selectionToolbar = null;
    skin = null;
    assets = null;

    increaseButton = null;
    decreaseButton = null;
    decreaseStepButton = null;
    increaseStepButton = null;

    valueLabel = null;
  }

  /**
   * Int constants for the three arrangements relayout handles; values returns a copy so callers
   * cannot alter the shared array.
   */
  public static final class LayoutMode {
    public static final int LOOSE = 1;
    public static final int HORIZONTAL = 2;
    public static final int VERTICAL = 3;
    private static final int[] VALUES = {LOOSE, HORIZONTAL, VERTICAL};

    public static int[] values() {
      return VALUES.clone();
    }

    protected LayoutMode() {
    }
  }
}
