package com.google.android.gms.vision.barcode;

import android.graphics.Point;

/**
 * Stand-in for com.google.android.gms.vision.barcode.Barcode (play-services-vision, not served
 * by the registry here): one decoded barcode. rawValue is the encoded text; displayValue is the
 * text in a form to show (the same for plain text); cornerPoints are the finder points the
 * decoder located, in frame coordinates.
 */
public class Barcode {
    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints;
}
