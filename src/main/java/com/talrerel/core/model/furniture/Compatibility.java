package com.talrerel.core.model.furniture;

import com.badlogic.gdx.utils.Array;

/**
 * The anchor types a furniture or a slot accepts.
 */
public class Compatibility {
  public Array<String> types = new Array<>();
}
