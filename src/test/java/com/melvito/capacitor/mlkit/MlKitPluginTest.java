/*
 * Runs the MlKit plugin through a CapacitorHost bridge under Robolectric with native graphics,
 * calling each plugin method by name and checking what the plugin leaves in the PluginCall. Images
 * come from CapacitorHost.page, a 640 by 200 PNG with two lines of text, or from text shown as the
 * activity's window. A resolved answer has a status and a "result" object whose blocks, and their
 * lines and elements, are keyed by the index strings "0", "1" and so on. One test points the
 * tesseract.datapath property at an empty folder, and tearDown clears it again.
 */
package com.melvito.capacitor.mlkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.view.View;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MlKitPluginTest {

    /**
     * setUp makes a fresh host before each test, and one test replaces it with a host whose
     * activity is created but not laid out.
     */
    private CapacitorHost host;

    @Before
    public void setUp() throws Exception {
        host = new CapacitorHost();
    }

    @After
    public void tearDown() {
        // Without this, the empty folder set in mlKitOcrRejectsOrAnswersErrors would stay in
        // place, and later tests would fail to load language data.
        System.clearProperty("tesseract.datapath");
    }

    private PluginCall call(String method, JSObject options) throws Exception {
        // host.call stops waiting after 60 seconds even if the call has no answer, so this
        // assertion turns a timeout into a clear failure.
        PluginCall call = host.call(method, options);
        assertTrue(call.isDone());
        return call;
    }

    private static JSObject ocr(String data, String bounding) {
        JSObject options = new JSObject().put("data", data).put("lang", "en");
        // With a null bounding the key is left out, so the plugin reads the whole image.
        return bounding == null ? options : options.put("bounding", bounding);
    }

    private static String text(PluginCall call) throws Exception {
        assertEquals("success", call.getResult().getString("status"));
        StringBuilder text = new StringBuilder();
        JSONObject blocks = call.getResult().getJSONObject("result");
        // The blocks come as a JSON object keyed "0", "1", ..., not as an array, so length counts
        // the keys and i + "" builds each key. The texts are joined with newlines, and trim drops
        // the last newline.
        for (int i = 0; i < blocks.length(); i++) {
            text.append(blocks.getJSONObject(i + "").getString("text")).append("\n");
        }
        return text.toString().trim();
    }

    @Test
    public void echoGivesTheValueBack() throws Exception {
        assertEquals("ping", call("echo", new JSObject().put("value", "ping")).getResult().getString("value"));
    }

    @Test
    public void mlKitOcrReadsBlocksLinesAndWords() throws Exception {
        PluginCall call = call("mlKitOcr", ocr(CapacitorHost.page(), null));
        assertEquals("Hello world\nSecond line here", text(call));
        JSONObject block = call.getResult().getJSONObject("result").getJSONObject("0");
        assertEquals("en", block.getString("language"));
        assertEquals(4, block.getJSONArray("cornerPoints").length());
        JSONObject line = block.getJSONObject("lines").getJSONObject("1");
        assertEquals("Second line here", line.getString("text"));
        assertTrue(line.getDouble("confidence") > 0.5 && line.getDouble("confidence") <= 1);
        // The expected angle is exactly 0, with a delta of 0, because the page's text is drawn
        // level.
        assertEquals(0, line.getDouble("angle"), 0);
        // Element "2" is the third word of "Second line here".
        JSONObject word = line.getJSONObject("elements").getJSONObject("2");
        assertEquals("here", word.getString("text"));
        JSONObject topLeft = word.getJSONArray("cornerPoints").getJSONObject(0);
        JSONObject bottomRight = word.getJSONArray("cornerPoints").getJSONObject(2);
        // "Second line here" was drawn from x = 20 with its baseline at y = 160 and a 48 size
        // font, so "here" starts well past x = 200 and its top lies below y = 100.
        assertTrue(topLeft.getInt("x") > 200 && topLeft.getInt("y") > 100);
        assertTrue(bottomRight.getInt("x") > topLeft.getInt("x") && bottomRight.getInt("y") > topLeft.getInt("y"));
    }

    @Test
    public void mlKitOcrCropsToTheBounding() throws Exception {
        String page = CapacitorHost.page();
        // The bounding is read as x, y, width, height, as lowerHalf in the screen test also shows.
        // 0,0,640,100 keeps the top half, where only "Hello world" is. A bounding of three
        // numbers, or one 9000 wide on a 640 wide page, gives the whole page's text instead of an
        // error or a clipped crop.
        assertEquals("Hello world", text(call("mlKitOcr", ocr(page, "0,0,640,100"))));
        assertEquals("Hello world\nSecond line here", text(call("mlKitOcr", ocr(page, "0,0,640"))));
        assertEquals("Hello world\nSecond line here", text(call("mlKitOcr", ocr(page, "0,0,9000,100"))));
    }

    @Test
    public void mlKitOcrRejectsOrAnswersErrors() throws Exception {
        // "no image" is valid base64 but does not decode to a picture, so the call is rejected
        // with a message and no result.
        PluginCall noImage = call("mlKitOcr", ocr(Base64.encodeToString("no image".getBytes(), Base64.NO_WRAP), null));
        assertNull(noImage.getResult());
        assertEquals("The data is not an image", noImage.getErrorMessage());
        // With an empty language data folder the recognizer cannot start. The plugin still
        // resolves the call, with status "error" and a message naming the language data, rather
        // than rejecting it.
        System.setProperty("tesseract.datapath", Files.createTempDirectory("tessdata").toString());
        PluginCall failed = call("mlKitOcr", ocr(CapacitorHost.page(), null));
        assertEquals("error", failed.getResult().getString("status"));
        assertTrue(failed.getResult().getString("message").contains("language data"));
    }

    @Test
    public void chineseRecognizerForZh() throws Exception {
        // "zh" picks the Chinese-script recognizer. It also reads Latin words, so "Hello" is
        // found, and each block carries the tag "zh".
        PluginCall call = call("mlKitOcr", new JSObject().put("data", CapacitorHost.page()).put("lang", "zh"));
        JSONObject block = call.getResult().getJSONObject("result").getJSONObject("0");
        assertEquals("zh", block.getString("language"));
        assertTrue(block.getString("text").contains("Hello"));
    }

    @Test
    public void mlKitOcrScreenReadsTheWindow() throws Exception {
        // showText idles the main looper, so the TextView is laid out before the plugin reads the
        // window.
        host.showText("Reading the screen");
        PluginCall call = call("mlKitOcrScreen", new JSObject().put("lang", "en"));
        assertEquals("Reading the screen", text(call));
        View screen = host.activity.getWindow().getDecorView();
        // This bounding starts halfway down and covers the window's full width and the lower half
        // of its height. The TextView's text sits at the top, so "Reading" must not appear.
        String lowerHalf = "0," + screen.getHeight() / 2 + "," + screen.getWidth() + "," + screen.getHeight() / 2;
        assertFalse(text(call("mlKitOcrScreen", new JSObject().put("lang", "en").put("bounding", lowerHalf))).contains("Reading"));
    }

    @Test
    public void mlKitOcrScreenRejectsAWindowNotLaidOutYet() throws Exception {
        // The activity is only created, not made visible, so its decor view has not been laid out
        // when the plugin tries to read it.
        host = new CapacitorHost(Robolectric.buildActivity(Activity.class).create().get());
        PluginCall call = call("mlKitOcrScreen", new JSObject().put("lang", "en"));
        assertNull(call.getResult());
        // Even when it rejects the call, the plugin must leave the decor view's drawing cache
        // disabled.
        assertFalse(host.activity.getWindow().getDecorView().isDrawingCacheEnabled());
    }
}
