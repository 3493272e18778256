/*
 * Turns scene hits into a furniture selection. onActivate takes the first hit, skipping one whose
 * root is a hidden wall, and processHover decides whether the hit furniture is added or released.
 * Each decision runs updateHighlights and then updateSelection, which adjust luminosity, the
 * SelectionSet, and the touch controller's long-press interface. Every updateSelection pushes the
 * selected id list onto selectionHistory. mode and viewHost must be set before a hit arrives;
 * locked stops all processing, and pendingUpdate makes the next hover reset first.
 */
package com.talrerel.osmose.visualization.gdxengine.layout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.LongArray;
import com.talrerel.common.observable.History;
import com.talrerel.osmose.visualization.gdxengine.camera.EngineContext;
import com.talrerel.osmose.visualization.gdxengine.furniture.Furniture2;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ComponentItems;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ComponentItems.LuminosityLevel;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.ContextStore;
import com.talrerel.osmose.visualization.gdxengine.furniture.scene.SceneNode;
import com.talrerel.osmose.visualization.gdxengine.furniture.LayeredRepresentation;
import com.talrerel.osmose.visualization.gdxengine.input.TouchInputController;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D.Orientation;

public final class SelectionController extends HandlerRegistry.Handler2 implements SelectionListener {

  /**
   * Supplies the interactive flag, the view state (last layout mode, current group, top and bottom
   * visibility), the scene items, and the model toggling used below.
   */
  public SceneEngine mode;

  public final SelectionSet selection;

  /**
   * Starts from the selection's id array, which holds -1 when nothing is selected, so an empty
   * selection still records a state.
   */
  public final History<LongArray> selectionHistory;

  /**
   * While true, processHover does nothing and returns false.
   */
  boolean locked = false;

  /**
   * When set, the next processHover first clears highlights and selection as for a miss, then
   * resets this flag.
   */
  boolean pendingUpdate;

  /**
   * Touch controller whose active, enabled and locked flags, and whose long-press, cancel and
   * refresh calls, track the selection.
   */
  TouchInputController viewHost;

  public EngineContext projection;

  /** Whether the layout shows the selection's labels. */
  public boolean labelsShown;

  /** The tool mode button: active while the tools of the selection show. */
  public static final class ModeButton {
    public boolean active;

    public void setActive(final boolean active) {
      this.active = active;
    }
  }

  public final ModeButton modeButton = new ModeButton();

  SelectionController() {
    selection = new SelectionSet();
    selectionHistory = new History<>(selection.handleIds);
  }

  private void updateSelection(Furniture2 handle, boolean addSelected) {

    // Interactive mode adds or releases one handle at a time; a null handle clears everything
    // unless the last layout mode was SELECTED.
    if (mode.interactive) {
      if (handle == null) {
        if (mode.viewState.lastMode != NodeLayoutController.LayoutMode.SELECTED) {
          selection.clear();
        }
      } else {
        if (addSelected) {

          selection.add(handle);

          // Adding opens the long-press interface at the current pointer position if it is not
          // active yet, and then refreshes it.
          if (!viewHost.active) {
            viewHost.triggerLongPress(Gdx.input.getX(),
                Gdx.input.getY());
          }
          viewHost.refresh();
        } else {

          if (selection.contains(handle)) {

            // A furniture with its front or back layer showing stays selected. Otherwise it is
            // removed, and an active interface is cancelled once the selection is empty, or
            // refreshed for the handles that remain.
            if (!handle.backLayerVisible && !handle.frontLayerVisible) {
              selection.remove(handle);
              if (viewHost.active) {

                if (!selection.isNotEmpty()) {
                  viewHost.cancel();
                } else {
                  viewHost.refresh();
                }
              }
            }
          }
        }
      }
    } else {
      // Non-interactive mode keeps one choice. A hit on a furniture without visible layers, or a
      // miss outside SELECTED mode, clears the selection before the optional add.
      if (
          (handle != null && !handle.backLayerVisible && !handle.frontLayerVisible)
              || (handle == null && mode.viewState.lastMode != NodeLayoutController.LayoutMode.SELECTED)
      ) {
        selection.clear();
      }

      if (addSelected) {
        selection.add(handle);
      }

      if (viewHost.enabled) {
        if (selection.isNotEmpty()) {
          // The long-press interface opens only when the first selected furniture shows no layer.
          // With an empty selection it is cancelled unless the top or bottom view is visible.
          if (!(selection.handles.first().frontLayerVisible || selection.handles.first().backLayerVisible)) {
            viewHost.triggerLongPress(Gdx.input.getX(),
                Gdx.input.getY());
            viewHost.refresh();
          }
        } else if (!(mode.viewState.isTopVisible() || mode.viewState.isBottomVisible())) {
          viewHost.cancel();
        }
      }
    }

    // Pushed on every call, even when the selection did not change.
    selectionHistory.push(selection.handleIds);
  }

  private void updateHighlights(Furniture2 furniture, boolean addSelection) {
    if (furniture == null) {
      // A miss outside SELECTED mode dims every scene item.
      if (mode.viewState.lastMode != NodeLayoutController.LayoutMode.SELECTED) {
        for (Furniture2 furn : mode.scene.items) {
          furn.setLuminosity(LuminosityLevel.DIM);
        }
      }
    } else {
      if (!mode.interactive) {
        // More than one handle means the furniture menu is open, and all of them are dimmed first.
        final boolean furnitureMenuIsOpened = selection.handles.size > 1;

        if (furnitureMenuIsOpened) {
          for (Furniture2 candidate : selection.handles) {
            candidate.setLuminosity(LuminosityLevel.DIM);
          }
        }

        if (addSelection) {
          // With one furniture already selected, its open layer view is switched to the new
          // furniture's id (toggleModel for the back layer, selectModel for the front). The old
          // furniture is then dimmed and dropped from the set.
          if (selection.hasSingle()) {
            if (selection.handles.first().backLayerVisible) {
              mode.toggleModel(furniture.getFurnitureId(), true);
            } else if (selection.handles.first().frontLayerVisible) {
              mode.selectModel(-1, false);
              mode.selectModel(furniture.getFurnitureId(), true);
            }
            selection.handles.first().setLuminosity(LuminosityLevel.DIM);
            selection.remove(selection.handles.first());
          }

          furniture.setLuminosity(LuminosityLevel.BRIGHT);

          // The current group gets the same switch, with -1 first clearing the previous model.
          final Furniture2 furnitureScene = mode.viewState.currentGroup;
          if (furnitureScene != null) {
            if (furnitureScene.backLayerVisible) {
              mode.toggleModel(-1, false);
              mode.toggleModel(furniture.getFurnitureId(), true);
            } else if (furnitureScene.frontLayerVisible) {
              mode.selectModel(-1, false);
              mode.selectModel(furniture.getFurnitureId(), true);
            }
          }
        } else {
          if (!furniture.backLayerVisible && !furniture.frontLayerVisible) {
            furniture.setLuminosity(LuminosityLevel.DIM);
          }
        }
      }
      // This step runs in both modes, so in non-interactive mode the brightening or dimming above
      // is applied a second time.
      if (addSelection) {
        furniture.setLuminosity(LuminosityLevel.BRIGHT);
      } else {
        if (!furniture.backLayerVisible && !furniture.frontLayerVisible) {
          furniture.setLuminosity(LuminosityLevel.DIM);
        }
      }
    }
  }

  /**
   * Returns true only when a node was hit and its root is not a hidden wall.
   */
  public boolean processHover(SceneNode node) {

    if (!locked) {
      if (pendingUpdate) {
        updateHighlights(null, false);
        updateSelection(null, false);
        pendingUpdate = false;
      }

      Furniture2 handle = resolveHandle(node);
      boolean hasHiddenWall = false;

      if (handle != null) {
        hasHiddenWall = handle.hiddenWall;

        // Hidden furniture is treated as if nothing was hit
        if (hasHiddenWall) {
          handle = null;
        }
      }

      // A furniture is added when it is not yet selected and either the mode is non-interactive or
      // its orientation fits the selection. It fits when either side is floor_and_wall, both
      // orientations match, or the selection is empty. A wall item hit while the selection is on
      // the floor fails this test and goes to the release branch, which only dims it.
      if (handle != null && (
          (!mode.interactive && !selection.contains(handle)) ||
              (!selection.contains(handle) && (
                  handle.orientation == Orientation.floor_and_wall || handle.orientation == selection.orientation ||
                      selection.orientation == Orientation.floor_and_wall || selection.handles.size == 0)))) {

        updateHighlights(handle, true);
        updateSelection(handle, true);
      } else if (handle == null) {
        updateHighlights(null, false);
        updateSelection(null, false);
        // A miss also cancels the touch interface unless the last layout mode was SELECTED.
        if (mode.viewState.lastMode != NodeLayoutController.LayoutMode.SELECTED) {
          viewHost.cancel();
        }
      } else {
        updateHighlights(handle, false);
        updateSelection(handle, false);

        // If the release emptied the selection, an active interface is cancelled.
        if (!selection.isNotEmpty() && viewHost.active) {
          viewHost.cancel();
        }
      }

      return node != null && !hasHiddenWall;
    }

    return false;
  }

  /**
   * Returns null for a null node, or when the root is not a Furniture2, since the failed cast is
   * caught.
   */
  private static Furniture2 resolveHandle(SceneNode sceneNode) {
    Furniture2 result;

    try {
      result = sceneNode != null ? (Furniture2) ComponentItems.getRoot(sceneNode) : null;
    } catch (ClassCastException e) {
      result = null;
    }

    return result;
  }

  @Override
  public void onActivate(SceneNode sceneNode) {
  }

  @Override
  public boolean onActivate(ContextStore.Context context) {
    SceneNode node = context.firstHit();

    boolean hoverAllowed;

    // If the first hit's root is a hidden wall, that entry is removed from the context's hits and
    // the next hit is used. Only one entry is skipped, and the shared context is changed for later
    // readers.
    if (node == null || !ComponentItems.getRoot(node).hiddenWall) {
      hoverAllowed = processHover(node);
    } else {
      // Skip the hidden hit and use the next one
      context.hits.remove(context.hits.firstKey());
      hoverAllowed = processHover(context.firstHit());
    }

    return hoverAllowed;
  }

  @Override
  public void onRelease(SceneNode sceneNode) {
    // Releasing a node whose furniture is selected runs the same release path as a hover on an
    // already-selected item.
    if (sceneNode != null && selection.contains(resolveHandle(sceneNode))) {

      updateHighlights(resolveHandle(sceneNode), false);
      updateSelection(resolveHandle(sceneNode), false);
    }
  }

  @Override
  public void onActivate(LayeredRepresentation sceneNode) {
  }

  @Override
  public void onMessage(SceneNode sceneNode, String message, long flags) {
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (selection.hasSingle() && (
        selection.handles.first().frontLayerVisible || selection.handles.first().backLayerVisible
    )) {
      viewHost.locked = true;
    } else if (!enabled) {
      viewHost.locked = true;
    } else {
      viewHost.locked = false;
    }
  }

  @Override
  public void dispose() {
    // With a null handle this clears the selection outside SELECTED mode; SelectionSet ignores the
    // add of null. It also pushes a final state, and then the history is emptied.
    updateSelection(null, true);
    if (selectionHistory != null) {
      selectionHistory.clear();
    }
  }
}
