/*
 * Turns first sightings of detected barcodes into callbacks. The vision multi-processor asks
 * create for one tracker per tracked item. Each tracker's onNewItem casts the item to a Barcode
 * and hands its display value to the listener field, when one is set. Later updates of the same
 * item produce no callback.
 */
package com.talrerel.osmose.android.util.camera;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public final class BarcodeTrackerFactory implements MultiProcessor.Factory {

    /**
     * Read each time a new item arrives, so a listener set or cleared later applies to barcodes
     * detected from then on.
     */
    public BarcodeListener listener;

    @Override
    public final Tracker create(final Object o) {
        return new BarcodeTracker();
    }

    private final class BarcodeTracker extends Tracker {

        @Override
        public final void onNewItem(final int id, final Object o) {
            final Barcode barcode = (Barcode) o;
            super.onNewItem(id, barcode);
            if (listener != null) {
                listener.onBarcodeDetected(barcode.displayValue);
            }
        }
    }

    public interface BarcodeListener {

        void onBarcodeDetected(String barcode);
    }
}
