/*
 * receiveDetections makes a tracker for each id the first time it appears and drops it once it has
 * been missing for more than maxGapFrames frames; release forgets every tracker.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for com.google.android.gms.vision.MultiProcessor (play-services-vision, not served by
 * the registry here): a Detector.Processor that gives each detected item (by its id in the
 * detections) its own Tracker, made by the Factory. An item missing for more than maxGapFrames
 * frames (3) is done.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {
    private final Factory<T> factory;
    private final int maxGapFrames;
    private final Map<Integer, TrackerState> trackers = new HashMap<>();

    private class TrackerState {
        final Tracker<T> tracker;
        int missingFrames;

        TrackerState(Tracker<T> tracker) {
            this.tracker = tracker;
        }
    }

    private MultiProcessor(Factory<T> factory, int maxGapFrames) {
        this.factory = factory;
        this.maxGapFrames = maxGapFrames;
    }

    @Override
    public synchronized void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            TrackerState state = trackers.get(id);
            if (state == null) {
                Tracker<T> tracker = factory.create(item);
                if (tracker == null)
                    continue;
                state = new TrackerState(tracker);
                trackers.put(id, state);
                tracker.onNewItem(id, item);
            }
            state.missingFrames = 0;
        }
        for (Iterator<Map.Entry<Integer, TrackerState>> it = trackers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, TrackerState> entry = it.next();
            if (items.indexOfKey(entry.getKey()) >= 0)
                continue;
            TrackerState state = entry.getValue();
            state.missingFrames++;
            if (state.missingFrames > maxGapFrames) {
                // Unlike the library, which calls onUpdate, onMissing and then onDone, this stub
                // just drops the tracker here and in release, with no call.
                it.remove();
            }
        }
    }

    @Override
    public synchronized void release() {
        trackers.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> factory;

        public Builder(Factory<T> factory) {
            if (factory == null)
                throw new IllegalArgumentException("No factory supplied.");
            this.factory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(factory, 3);
        }
    }
}
