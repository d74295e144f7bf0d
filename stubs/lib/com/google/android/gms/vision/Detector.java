package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for com.google.android.gms.vision.Detector (play-services-vision, not served by the
 * registry here). A detector finds items in a Frame (detect); receiveFrame runs it on a frame and
 * hands the detections to the Processor set on it, as a camera source does for each preview
 * frame.
 */
public abstract class Detector<T> {
    private final Object processorLock = new Object();
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void receiveFrame(Frame frame) {
        synchronized (processorLock) {
            if (processor == null)
                throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
            SparseArray<T> items = detect(frame);
            processor.receiveDetections(new Detections<>(items));
        }
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (processorLock) {
            if (this.processor != null)
                this.processor.release();
            this.processor = processor;
        }
    }

    public void release() {
        synchronized (processorLock) {
            if (processor != null) {
                processor.release();
                processor = null;
            }
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        public Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }
}
