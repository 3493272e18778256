package com.talrerel.core.model.furniture;

import com.badlogic.gdx.utils.Array;

/**
 * Furniture metadata (JSON beside the model): accessory slots and compatibility.
 */
public class FurnitureConfig {
  public Array<Slot> slots;
  public Compatibility compatibility;
}
