/*
 * Encodes text with ZXing's QRCodeWriter into a bit matrix, then paints each module black or white
 * into an ARGB bitmap of the matrix's size.
 */
package com.lorrelix.kriyo.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Draws text as a black-on-white QR code. */
public class QrCodeGenerator {

    private static final int SIZE = 500;

    /** The QR code of the text, SIZE pixels square, or null when it cannot be encoded. */
    public static Bitmap encodeAsBitmap(String text) {
        BitMatrix matrix;
        try {
            // Either exception the writer throws ends in a null result, which callers must check.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows are laid out one after another: pixel (x, y) sits at y × width + x, so (3,
                // 2) in a 500-wide matrix is index 1003.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width because the rows in the array are packed end to end.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
