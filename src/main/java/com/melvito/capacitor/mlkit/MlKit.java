package com.melvito.capacitor.mlkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/**
 * The plugin's implementation: image decoding and cropping, and the recognizer for a language.
 */
public class MlKit {

    public String echo(String value) {
        return value;
    }

    /**
     * Throws when the data is no base64 image, so that the call is rejected.
     */
    public Bitmap fromBase64(String data) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("The data is not an image");
        }
        return bitmap;
    }

    /**
     * Throws IllegalArgumentException when the region does not lie inside the bitmap.
     */
    public Bitmap clipBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    /**
     * Chinese script for "zh", Latin script otherwise.
     */
    public TextRecognizer getTextRecognizer(String lang) {
        if ("zh".equals(lang)) {
            return TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        }
        return TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    }
}
