package com.talrerel.modelkit.loading.events;

import com.badlogic.gdx.graphics.g3d.model.data.ModelData;

/**
 * An accessory model read from a .g3dj file, with the path and the event data it is applied with.
 */
public class Event {
  public final ModelData model;
  public String path;
  public Object data;

  public Event(final ModelData model) {
    this.model = model;
  }
}
