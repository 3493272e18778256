package com.talrerel.osmose.core.app.events;

import com.talrerel.osmose.core.model.objects.runtime.PartChooserItem;

/**
 * Events of the part chooser's lists.
 */
public final class PartChooserEvents {

    private PartChooserEvents() {
    }

    /** An entry joined the list shown. */
    public static final class ItemAddedEvent {
        public final PartChooserItem item;

        public ItemAddedEvent(final PartChooserItem item) {
            this.item = item;
        }
    }
}
