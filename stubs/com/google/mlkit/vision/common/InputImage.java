// Stand-in for ML Kit's InputImage (ML Kit runs only as Android native code): an upright bitmap.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class InputImage {

    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees == 0) return new InputImage(bitmap);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
