// Stand-in for ML Kit's TextRecognition (ML Kit runs only as Android native code): its clients
// recognize with Tesseract through tess4j, on a background thread, and answer with a Task whose
// listeners run on the main thread. The system property tesseract.datapath names the folder of
// the language data; unset, Tesseract's own default is used.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.google.android.gms.tasks.Tasks;

import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.Executor;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

public class TextRecognition {

    private static final Executor BACKGROUND = command -> {
        Thread thread = new Thread(command, "TextRecognition");
        thread.setDaemon(true);
        thread.start();
    };

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return image -> Tasks.call(BACKGROUND, () -> recognize(image.getBitmapInternal(), options));
    }

    private static Text recognize(Bitmap bitmap, TextRecognizerOptionsInterface options) {
        TessAPI api = TessAPI.INSTANCE;
        ITessAPI.TessBaseAPI handle = api.TessBaseAPICreate();
        try {
            if (api.TessBaseAPIInit3(handle, System.getProperty("tesseract.datapath"), options.getTesseractLanguage()) != 0) {
                throw new IllegalStateException("Tesseract could not load the language data " + options.getTesseractLanguage());
            }
            api.TessBaseAPISetImage(handle, grayPixels(bitmap), bitmap.getWidth(), bitmap.getHeight(), 1, bitmap.getWidth());
            if (api.TessBaseAPIRecognize(handle, null) != 0) {
                throw new IllegalStateException("Tesseract could not recognize the image");
            }
            Text text = new Text();
            ITessAPI.TessResultIterator results = api.TessBaseAPIGetIterator(handle);
            if (results == null) return text;
            ITessAPI.TessPageIterator page = api.TessResultIteratorGetPageIterator(results);
            api.TessPageIteratorBegin(page);
            // Each block, line and word is given this fixed tag from the options, whereas ML Kit
            // reports the language it detects for each piece of text.
            String language = options.getLanguageTag();
            Text.TextBlock block = null;
            Text.Line line = null;
            boolean blockStart = false;
            boolean lineStart = false;
            do {
                blockStart |= api.TessPageIteratorIsAtBeginningOf(page, ITessAPI.TessPageIteratorLevel.RIL_BLOCK) == ITessAPI.TRUE;
                lineStart |= blockStart || api.TessPageIteratorIsAtBeginningOf(page, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE) == ITessAPI.TRUE;
                String word = text(api, results, ITessAPI.TessPageIteratorLevel.RIL_WORD);
                if (word.isEmpty()) continue;
                if (blockStart) {
                    block = new Text.TextBlock(text(api, results, ITessAPI.TessPageIteratorLevel.RIL_BLOCK), language,
                            corners(api, page, ITessAPI.TessPageIteratorLevel.RIL_BLOCK));
                    text.getTextBlocks().add(block);
                }
                if (lineStart) {
                    line = new Text.Line(text(api, results, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE),
                            confidence(api, results, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE), language,
                            corners(api, page, ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE));
                    block.getLines().add(line);
                }
                blockStart = false;
                lineStart = false;
                line.getElements().add(new Text.Element(word, confidence(api, results, ITessAPI.TessPageIteratorLevel.RIL_WORD),
                        language, corners(api, page, ITessAPI.TessPageIteratorLevel.RIL_WORD)));
            } while (api.TessPageIteratorNext(page, ITessAPI.TessPageIteratorLevel.RIL_WORD) == ITessAPI.TRUE);
            api.TessResultIteratorDelete(results);
            return text;
        } finally {
            // A new Tesseract engine is made and freed on every process call, whereas an ML Kit
            // recognizer keeps its resources until close() is called.
            api.TessBaseAPIEnd(handle);
            api.TessBaseAPIDelete(handle);
        }
    }

    /** One byte a pixel, the bitmap's colours laid over white. */
    private static ByteBuffer grayPixels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer gray = ByteBuffer.allocateDirect(pixels.length);
        for (int pixel : pixels) {
            int alpha = Color.alpha(pixel);
            int luma = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
            gray.put((byte) ((luma * alpha + 255 * (255 - alpha)) / 255));
        }
        gray.flip();
        return gray;
    }

    private static String text(TessAPI api, ITessAPI.TessResultIterator results, int level) {
        Pointer pointer = api.TessResultIteratorGetUTF8Text(results, level);
        if (pointer == null) return "";
        String value = pointer.getString(0, "UTF-8").trim();
        api.TessDeleteText(pointer);
        return value;
    }

    private static float confidence(TessAPI api, ITessAPI.TessResultIterator results, int level) {
        return api.TessResultIteratorConfidence(results, level) / 100f;
    }

    /** Tesseract's boxes are upright: top left, top right, bottom right, bottom left. */
    private static Point[] corners(TessAPI api, ITessAPI.TessPageIterator page, int level) {
        IntBuffer left = IntBuffer.allocate(1);
        IntBuffer top = IntBuffer.allocate(1);
        IntBuffer right = IntBuffer.allocate(1);
        IntBuffer bottom = IntBuffer.allocate(1);
        api.TessPageIteratorBoundingBox(page, level, left, top, right, bottom);
        return new Point[]{new Point(left.get(0), top.get(0)), new Point(right.get(0), top.get(0)),
                new Point(right.get(0), bottom.get(0)), new Point(left.get(0), bottom.get(0))};
    }
}
