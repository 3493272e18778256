/*
 * Declares the contract for a catalogue furniture part: its ids, names, references, price, type,
 * categories and visibility, plus linking to a Configuration. It also carries typed data, a single
 * photo and an ordering among parts.
 */
package com.talrerel.osmose.core.model.interfaces.parts;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.server.BaseTarget;

import java.math.BigDecimal;
import java.util.List;

public interface FurniturePart extends TypedDataable, PhotoableSingle, Comparable<FurniturePart> {
  long id();

  long catalogId();

  String description();

  String name();

  String rawReference();

  /**
   * @param targetConfiguration New destination configuration.
   */
  void linkTo(Configuration targetConfiguration);

  Configuration configuration();

  /**
   * ThemeItem.of switches on this type, and it casts a part of type accessory to Accessory, so
   * such a part must be an Accessory instance.
   */
  ModelType partType();

  BigDecimal price();

  boolean hasPrice();

  Optional<BigDecimal> rawPrice(boolean thirdProPlusArgument);

  String reference();

  PartInstance relationship();

  <T extends BaseTarget> Optional<T> parentTarget();

  List<String> categories();

  boolean isUserVisible();
}
