package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (play-services-vision, not
 * served by the registry here). Decoding is handed on to ZXing (com.google.zxing:core): the
 * frame's luminance (Frame.getGrayscaleImageData) goes through a
 * HybridBinarizer to ZXing's MultiFormatReader, which finds every barcode in the frame (QR codes
 * and the other formats ZXing reads). Each barcode is keyed by its value's hash, so a code seen on
 * successive frames keeps its id and its Tracker.
 */
public class BarcodeDetector extends Detector<Barcode> {
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector() {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        if (frame == null)
            throw new IllegalArgumentException("No frame supplied.");
        SparseArray<Barcode> barcodes = new SparseArray<>();
        LuminanceSource source = luminance(frame);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(reader).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return barcodes;
        }
        for (Result result : results) {
            Barcode barcode = new Barcode();
            barcode.rawValue = result.getText();
            barcode.displayValue = ResultParser.parseResult(result).getDisplayResult();
            barcodes.put(barcode.rawValue.hashCode(), barcode);
        }
        return barcodes;
    }

    private static LuminanceSource luminance(Frame frame) {
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        ByteBuffer data = frame.getGrayscaleImageData();
        byte[] yuv;
        if (data.hasArray() && data.arrayOffset() == 0) {
            yuv = data.array();
        } else {
            yuv = new byte[width * height];
            ByteBuffer copy = data.duplicate();
            copy.rewind();
            copy.get(yuv);
        }
        return new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
