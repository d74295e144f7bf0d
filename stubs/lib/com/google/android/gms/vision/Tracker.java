package com.google.android.gms.vision;

/**
 * Stand-in for com.google.android.gms.vision.Tracker (play-services-vision, not served by the
 * registry here): follows one detected item across frames. A MultiProcessor calls onNewItem when
 * the item first appears, onUpdate on each frame that holds it, onMissing on frames that lack it
 * and onDone once it is gone.
 */
public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
