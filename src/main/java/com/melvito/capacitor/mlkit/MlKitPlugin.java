/*
 * Exposes ML Kit text recognition to a Capacitor web layer through a plugin named MlKit. mlKitOcr
 * works on an image passed in the call's "data" string, and mlKitOcrScreen on a capture of the
 * app's own window. Both optionally crop to a "bounding" rectangle through the shared MlKit
 * helper, pick a recognizer by "lang", and run it. The recognized text comes back as nested
 * objects of blocks, lines and elements. Failures while preparing the image reject the call, but
 * recognition failures resolve it with status "error".
 */
package com.melvito.capacitor.mlkit;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;

@CapacitorPlugin(name = "MlKit")
public class MlKitPlugin extends Plugin {

    /**
     * One helper instance is created per plugin object, and every plugin method uses it for
     * decoding, cropping and recognizer lookup.
     */
    private MlKit implementation = new MlKit();

    /**
     * Converts a point to an object with "x" and "y" keys, so corner points serialize as plain
     * JSON.
     */
    private JSObject pointToJSObject(Point point) {
        JSObject ret = new JSObject();
        ret.put("x", point.x);
        ret.put("y", point.y);
        return ret;
    }

    /**
     * Keeps the input order, so the corner order from ML Kit reaches the caller unchanged.
     */
    private JSArray pointsToJSArray(Point[] points) {
        JSArray ret = new JSArray();
        for (Point point : points) {
            ret.put(pointToJSObject(point));
        }
        return ret;
    }

    @PluginMethod
    public void echo(PluginCall call) {
        // The value is passed to the helper as read, including null when the key is absent, and
        // the helper's return value is resolved under "value".
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    @PluginMethod
    public void mlKitOcr(PluginCall call) {
        String lang = call.getString("lang");
        String data = call.getString("data");
        Bitmap imageBitmap;
        try {
            // Any exception from this helper call, such as one caused by undecodable input, is
            // caught by the outer catch and rejects the call. A crop failure is caught by the
            // inner catch instead.
            imageBitmap = implementation.fromBase64(data);
            // Optional "x,y,width,height" crop; a malformed value leaves the image uncropped
            try {
                String bounding = call.getString("bounding");
                if (bounding != null) {
                    String[] boundings = bounding.split(",");
                    // Example: "10,20,100,50" gives x=10, y=20, width=100, height=50. With fewer
                    // than four parts, boundings[3] throws before clipBitmap runs.
                    int x = Integer.parseInt(boundings[0]);
                    int y = Integer.parseInt(boundings[1]);
                    int width = Integer.parseInt(boundings[2]);
                    int height = Integer.parseInt(boundings[3]);

                    imageBitmap = implementation.clipBitmap(imageBitmap, x, y, width, height);
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            call.reject(e.getMessage());
            return;
        }
        // The recognizer is chosen only after the bitmap is ready, so a rejected call never
        // creates one.
        TextRecognizer recognizer = implementation.getTextRecognizer(lang);
        // A rotation of 0 tells ML Kit that the bitmap is already upright.
        InputImage image = InputImage.fromBitmap(imageBitmap, 0);
        recognizer.process(image)
            .addOnSuccessListener(text -> {
                JSObject ret = new JSObject();
                ret.put("status", "success");
                JSObject result = new JSObject();
                // Blocks, lines and elements are stored in objects keyed by their index as
                // strings, not in arrays. Two blocks produce the keys "0" and "1", so the caller
                // must iterate keys in numeric order.
                for (int i = 0; i < text.getTextBlocks().size(); i++) {
                    Text.TextBlock block = text.getTextBlocks().get(i);
                    JSObject blockObj = new JSObject();
                    blockObj.put("text", block.getText());
                    blockObj.put("language", block.getRecognizedLanguage());
                    blockObj.put("cornerPoints", pointsToJSArray(block.getCornerPoints()));
                    JSObject linesObj = new JSObject();
                    for (int j = 0; j < block.getLines().size(); j++) {
                        Text.Line line = block.getLines().get(j);
                        JSObject lineObj = new JSObject();
                        lineObj.put("text", line.getText());
                        // Confidence and angle are the floats reported by ML Kit for the line.
                        // Elements carry confidence but no angle.
                        lineObj.put("confidence", line.getConfidence());
                        lineObj.put("angle", line.getAngle());
                        lineObj.put("language", line.getRecognizedLanguage());
                        lineObj.put("cornerPoints", pointsToJSArray(line.getCornerPoints()));
                        JSObject elementsObj = new JSObject();
                        for (int k = 0; k < line.getElements().size(); k++) {
                            Text.Element element = line.getElements().get(k);
                            JSObject elementObj = new JSObject();
                            elementObj.put("text", element.getText());
                            elementObj.put("confidence", element.getConfidence());
                            elementObj.put("language", element.getRecognizedLanguage());
                            elementObj.put("cornerPoints", pointsToJSArray(element.getCornerPoints()));
                            elementsObj.put(k + "", elementObj);
                        }
                        lineObj.put("elements", elementsObj);
                        linesObj.put(j + "", lineObj);
                    }
                    blockObj.put("lines", linesObj);
                    result.put(i + "", blockObj);
                }
                ret.put("result", result);
                call.resolve(ret);
            }).addOnFailureListener(e -> {
                // Recognition errors resolve rather than reject. Callers must check "status" to
                // tell an error from a result, and in this case "result" is absent.
                JSObject ret = new JSObject();
                ret.put("status", "error");
                ret.put("message", e.getMessage());
                call.resolve(ret);
            });
    }

    @PluginMethod
    public void mlKitOcrScreen(PluginCall call) {
        String lang = call.getString("lang");
        try {
            // Reading the decor view's drawing cache touches views, so the capture runs on the UI
            // thread. The plugin method returns before the runnable executes.
            getBridge().getActivity().runOnUiThread(() -> {
                // Capture the current screen content via the drawing cache
                View rootView = getBridge().getActivity().getWindow().getDecorView().getRootView();
                // The root view includes the system decor, so bounding coordinates are relative to
                // the whole window and not to the web view.
                rootView.setDrawingCacheEnabled(true);
                // Copied while the drawing cache is enabled, because the cache is turned off
                // after. A window with no drawing cache, e.g. one not laid out yet, rejects the
                // call, as this runnable is outside the outer try.
                Bitmap imageBitmap;
                try {
                    imageBitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                } catch (Exception e) {
                    call.reject(e.getMessage());
                    return;
                } finally {
                    // Disabling the cache in finally restores the view's state whether or not the
                    // copy succeeded.
                    rootView.setDrawingCacheEnabled(false);
                }
                try {
                    // Same crop rule as in mlKitOcr. A malformed value such as "10,20,100" throws
                    // on boundings[3] and is swallowed, which leaves the full capture in use.
                    String bounding = call.getString("bounding");
                    if (bounding != null) {
                        String[] boundings = bounding.split(",");
                        int x = Integer.parseInt(boundings[0]);
                        int y = Integer.parseInt(boundings[1]);
                        int width = Integer.parseInt(boundings[2]);
                        int height = Integer.parseInt(boundings[3]);

                        imageBitmap = implementation.clipBitmap(imageBitmap, x, y, width, height);
                    }
                } catch (Exception e) {
                }
                TextRecognizer recognizer = implementation.getTextRecognizer(lang);
                InputImage image = InputImage.fromBitmap(imageBitmap, 0);
                // Only the call to process is moved off the UI thread. The capture and crop above
                // have already finished on it.
                new Thread(
                    () -> recognizer.process(image)
                        .addOnSuccessListener(text -> {
                            // This builds the same nested block, line and element structure as the
                            // success listener in mlKitOcr. Any change to the shape must be made
                            // in both places.
                            JSObject ret = new JSObject();
                            ret.put("status", "success");
                            JSObject result = new JSObject();
                            for (int i = 0; i < text.getTextBlocks().size(); i++) {
                                Text.TextBlock block = text.getTextBlocks().get(i);
                                JSObject blockObj = new JSObject();
                                blockObj.put("text", block.getText());
                                blockObj.put("language", block.getRecognizedLanguage());
                                blockObj.put("cornerPoints", pointsToJSArray(block.getCornerPoints()));
                                JSObject linesObj = new JSObject();
                                for (int j = 0; j < block.getLines().size(); j++) {
                                    Text.Line line = block.getLines().get(j);
                                    JSObject lineObj = new JSObject();
                                    lineObj.put("text", line.getText());
                                    lineObj.put("confidence", line.getConfidence());
                                    lineObj.put("angle", line.getAngle());
                                    lineObj.put("language", line.getRecognizedLanguage());
                                    lineObj.put("cornerPoints", pointsToJSArray(line.getCornerPoints()));
                                    JSObject elementsObj = new JSObject();
                                    for (int k = 0; k < line.getElements().size(); k++) {
                                        Text.Element element = line.getElements().get(k);
                                        JSObject elementObj = new JSObject();
                                        elementObj.put("text", element.getText());
                                        elementObj.put("confidence", element.getConfidence());
                                        elementObj.put("language", element.getRecognizedLanguage());
                                        elementObj.put("cornerPoints", pointsToJSArray(element.getCornerPoints()));
                                        elementsObj.put(k + "", elementObj);
                                    }
                                    lineObj.put("elements", elementsObj);
                                    linesObj.put(j + "", lineObj);
                                }
                                blockObj.put("lines", linesObj);
                                result.put(i + "", blockObj);
                            }
                            ret.put("result", result);
                            call.resolve(ret);
                        }).addOnFailureListener(e -> {
                            // As in mlKitOcr, a recognition failure resolves with status "error"
                            // instead of rejecting.
                            JSObject ret = new JSObject();
                            ret.put("status", "error");
                            ret.put("message", e.getMessage());
                            call.resolve(ret);
                        })
                ).start();
            });
        } catch (Exception e) {
            // This catch sees only exceptions raised while getting the activity or posting the
            // runnable. Errors inside the runnable are handled there.
            call.reject(e.getMessage());
        }
    }
}
