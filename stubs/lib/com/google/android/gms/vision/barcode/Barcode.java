package com.google.android.gms.vision.barcode;

/**
 * Stand-in for com.google.android.gms.vision.barcode.Barcode (play-services-vision, not served
 * by the registry here): one decoded barcode. rawValue is the encoded text; displayValue is the
 * text in a form to show (the same for plain text).
 */
public class Barcode {
    public String rawValue;
    public String displayValue;
}
