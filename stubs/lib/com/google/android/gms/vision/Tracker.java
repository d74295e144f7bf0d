package com.google.android.gms.vision;

/**
 * Stand-in for com.google.android.gms.vision.Tracker (play-services-vision, not served by the
 * registry here): follows one detected item across frames. A MultiProcessor calls onNewItem when
 * the item first appears.
 */
public class Tracker<T> {
    public void onNewItem(int id, T item) {
    }
}
