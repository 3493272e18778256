/*
 * Floating text that shows a nudge amount near the pressed button; each showAt restarts its
 * rise-and-fade animation.
 */
package com.talrerel.osmose.visualization.gdxengine.toolbar;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public final class ValueLabel extends Label {
  public ValueLabel(final Skin skin) {
    // The string is only the initial text, drawn with the skin's default label style.
    super("default", skin);

    setFillParent(true);
    setVisible(false);
    setColor(Color.BLACK);
  }

  public void showAt(int x, int y) {
    clearActions();
    if (!isVisible()) {
      setVisible(true);
    }

    setPosition((float) x, (float) y);

    // Rises 20 px over 0.5 s while fading in over 0.3 s, then fades out over 0.3 s.
    Vector2 endPos = new Vector2((float) x, (float) (y + 20));
    addAction(
            Actions.sequence(
                    Actions.parallel(Actions.fadeIn(0.3f), Actions.moveTo(endPos.x, endPos.y, 0.5f)),
                    Actions.fadeOut(0.3f)));
  }
}
