package com.melvito.capacitor.mlkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

/**
 * Does Capacitor's part as an app's host: an activity, the bridge with the MlKit plugin, and the
 * page's calls, made off the main thread as Capacitor makes them and answered once the main
 * thread has run the plugin's tasks.
 */
public class CapacitorHost {

    public final Activity activity;
    public final Bridge bridge;

    public CapacitorHost() throws ReflectiveOperationException {
        this(Robolectric.buildActivity(Activity.class).setup().get());
    }

    public CapacitorHost(Activity activity) throws ReflectiveOperationException {
        this.activity = activity;
        bridge = new Bridge(activity);
        bridge.registerPlugin(MlKitPlugin.class);
    }

    public PluginCall call(String method, JSObject options) throws Exception {
        PluginCall call = new PluginCall(options);
        Exception[] failure = new Exception[1];
        Thread caller = new Thread(() -> {
            try {
                bridge.callPluginMethod("MlKit", method, call);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        caller.start();
        caller.join();
        if (failure[0] != null) throw failure[0];
        long deadline = System.currentTimeMillis() + 60000;
        while (!call.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return call;
    }

    /** Shows the text, black on white, as the activity's window. */
    public void showText(String text) {
        TextView words = new TextView(activity);
        words.setText(text);
        words.setTextSize(32);
        words.setTextColor(Color.BLACK);
        words.setBackgroundColor(Color.WHITE);
        activity.setContentView(words);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two lines of words, black on white, as a base64 PNG. */
    public static String page() {
        Bitmap bitmap = Bitmap.createBitmap(640, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        canvas.drawText("Hello world", 20, 70, paint);
        canvas.drawText("Second line here", 20, 160, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }
}
