package smile.ringotel.it.registration.ringophone.qr_reader.utils;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Gives each barcode the detector finds its own tracker, all reporting to one listener.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final BarcodeGraphicTracker.BarcodeDetectorListener listener;

    public BarcodeTrackerFactory(BarcodeGraphicTracker.BarcodeDetectorListener listener) {
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeGraphicTracker(listener);
    }
}
