/*
 * Feeds two detection batches through a Mobile Vision MultiProcessor built on
 * BarcodeTrackerFactory. Id 1 arrives in the first batch, while the factory has no listener. The
 * second batch repeats id 1 and adds id 2 after the listener is set. Only MARKER-42 reaches the
 * listener, so a code already tracked is not handed on again when it shows up in a later frame.
 */
package com.talrerel.osmose.android.util.camera;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTrackerFactoryTest {

    /**
     * Sets only the raw and display values, both to the same string; nothing else on the Barcode
     * is filled in.
     */
    private static Barcode barcode(final String value) {
        final Barcode barcode = new Barcode();
        barcode.rawValue = value;
        barcode.displayValue = value;
        return barcode;
    }

    @Test
    public void eachNewBarcodeReachesTheListener() {
        final BarcodeTrackerFactory factory = new BarcodeTrackerFactory();
        final MultiProcessor<Barcode> processor = new MultiProcessor.Builder<Barcode>(factory).build();
        final List<String> detected = new ArrayList<>();
        final SparseArray<Barcode> first = new SparseArray<>();
        first.put(1, barcode("3760001"));
        // The final true is the detector-operational flag of the batch.
        processor.receiveDetections(new Detector.Detections<>(first, new Frame.Metadata(), true));
        // The listener is assigned between the batches, so id 1 is already tracked when it is
        // first able to report.
        factory.listener = detected::add;
        final SparseArray<Barcode> second = new SparseArray<>();
        second.put(1, barcode("3760001"));
        second.put(2, barcode("MARKER-42"));
        processor.receiveDetections(new Detector.Detections<>(second, new Frame.Metadata(), true));
        // the first code was seen before the listener was set; only the new one is handed on
        assertEquals(List.of("MARKER-42"), detected);
    }
}
