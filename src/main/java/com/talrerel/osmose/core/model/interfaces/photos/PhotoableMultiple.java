package com.talrerel.osmose.core.model.interfaces.photos;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.objects.server.Photo;

import java.util.List;

/**
 * An object shown with a list of photos, the first one being its main photo.
 */
public interface PhotoableMultiple extends Modelable {

    List<Photo> photos();

    Optional<String> mainPhoto();
}
