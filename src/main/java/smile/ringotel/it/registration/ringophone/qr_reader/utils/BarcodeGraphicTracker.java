package smile.ringotel.it.registration.ringophone.qr_reader.utils;

import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode in the camera picture and reports it to the listener when it first shows
 * up.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {

    private final BarcodeDetectorListener listener;

    public BarcodeGraphicTracker(BarcodeDetectorListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        if (listener != null) {
            listener.onObjectDetected(item);
        }
    }

    /**
     * Told of each barcode found in the camera picture.
     */
    public interface BarcodeDetectorListener {
        void onObjectDetected(Barcode barcode);
    }
}
