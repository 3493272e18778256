package com.talrerel.osmose.visualization.gdxengine.command;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.talrerel.osmose.visualization.gdxengine.command2.Command;
import com.talrerel.osmose.visualization.gdxengine.layout.SceneEngine;
import com.talrerel.osmose.visualization.gdxengine.shaders.FilterShader;

/**
 * Load the texture for post filtering
 */
public final class PostFilterCommand extends Command {
  /**
   * Determines which type of tone mapping to apply
   *
   * @see FilterShader.ToneMode
   * NEUTRAL by default
   */
  public int filterMode = FilterShader.ToneMode.NEUTRAL;
  public boolean textureFlag;
  public boolean colorFlag;
  public boolean lightFlag;
  public boolean loadTexture;
  /**
   * Whether the overlay effect must be cleared (instead)
   */
  public boolean clearFilter;

  public PostFilterCommand(final SceneEngine context) {
    super(context);
    label = "CmdPostFilter";
  }

  @Override
  public void execute() {
    // clearFilter wins, and every other flag is ignored.
    if (clearFilter) {
      context.releaseOverlay();
    } else {
      // needsRefresh marks the filter as set up, so the shader is built only once. Any previous
      // renderer is disposed before it is replaced.
      if (!context.needsRefresh) {
        // if not already in filter mode, setup
        context.needsRefresh = true;

        if (context.overlayRenderer != null) {
          // dispose
          context.overlayRenderer.dispose();
        }

        context.overlayRenderer = new FilterShader();
        context.overlayRenderer.init();
      }

      // get reference
      final FilterShader shader = context.overlayRenderer;

      if (loadTexture) {
        // Each call with loadTexture creates a new Texture with linear filtering.
        shader.maskTexture = new Texture(Gdx.files.internal("3d/filters/filter01.jpg"));
        shader.maskTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
      }

      // update
      shader.antialiasing = textureFlag;
      // Flag mapping as it stands: textureFlag sets antialiasing, lightFlag sets burn, colorFlag
      // sets cartoon. The mode is applied after the flags.
      shader.burn = lightFlag;
      shader.cartoon = colorFlag;
      shader.applyMode(filterMode);
    }
  }

  @Override
  public void undo() {
    //nothing to undo
  }
}
