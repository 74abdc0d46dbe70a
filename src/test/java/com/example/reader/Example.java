/*
 * Calls each job once through the same hosts the tests use and prints what comes back instead of
 * asserting: the TTS actions through CordovaHost, including a bound media session and its
 * controls; the OCR calls through CapacitorHost; and AndroidProtocolHandler with its updater aimed
 * at a loopback server. Native graphics mode makes bitmaps hold real pixels.
 */
package com.example.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.webkit.WebView;

import com.bravavo.cordova.tts.CordovaHost;
import com.bravavo.cordova.tts.TTS;
import com.getcapacitor.AndroidProtocolHandler;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.melvito.capacitor.mlkit.CapacitorHost;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The hosts' part, and no more: Cordova's plugin manager runs TTS, the Capacitor stand-in's
 * bridge runs MlKitPlugin, and AndroidProtocolHandler is created on the app's context as
 * Capacitor's local server does. Each job is called once and what comes back is printed.
 * Run it with: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void print(String job, Object answer) {
        System.out.println("[example] " + job + " -> " + answer);
    }

    /**
     * Joins every result on the id as status name and message, for example: OK bytes "Hello
     * reader"; OK "OK";
     */
    private static String answers(CordovaHost host, String callbackId) {
        StringBuilder text = new StringBuilder();
        for (PluginResult result : host.results(callbackId)) {
            String message = result.getMessage();
            // Array-buffer messages are base64; they are decoded and trimmed, which drops the
            // engine's trailing line end.
            if (result.getMessageType() == PluginResult.MESSAGE_TYPE_ARRAYBUFFER) {
                message = "bytes \"" + new String(android.util.Base64.decode(message, 0)).trim() + "\"";
            }
            // StatusMessages is indexed by the status ordinal that getStatus returns.
            text.append(PluginResult.StatusMessages[result.getStatus()]).append(' ').append(message).append("; ");
        }
        return text.toString();
    }

    @Test
    public void tts() {
        CordovaHost.installEngines();

        CordovaHost host = new CordovaHost();
        TTS plugin = host.plugin();
        TextToSpeech engine = ReflectionHelpers.getField(plugin, "tts");
        // The engine must report success before any action, or speakToFile answers
        // ERR_NOT_INITIALIZED.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        print("getVoices", answers(host, host.exec("getVoices", "{}")));
        print("getEngines", answers(host, host.exec("getEngines", "{}")));
        // The synthesis result is preset before the call that uses it.
        shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        print("speakToFile", answers(host, host.exec("speakToFile", "{\"text\":\"Hello reader\",\"identifier\":\"bbb\"}")));

        TTS.TTSForegroundService service = host.startMediaSession("{\"title\":\"Chapter 1\",\"progress\":40,\"playState\":true,\"novel\":\"Book\"}");
        // updateMediaSession was the host's fourth call, so its callback id is TTS4.
        print("updateMediaSession", answers(host, "TTS4") + "foreground notification on "
                + shadowOf(service).getLastForegroundNotification().getChannelId());
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        Object sessionImpl = ReflectionHelpers.getField(session, "mImpl");
        print("media session", ReflectionHelpers.getField(sessionImpl, "mPlaybackState") + " "
                + ((MediaMetadataCompat) ReflectionHelpers.getField(sessionImpl, "mMetadata")).getDescription());
        // The session's callback stands for the notification's controls; onPause makes the page
        // load its pause script.
        MediaSessionCompat.Callback controls = ReflectionHelpers.getField(sessionImpl, "mCallback");
        controls.onPause();
        print("media control pause", shadowOf((WebView) host.webView.getView()).getLastLoadedUrl());

        TextToSpeech serviceEngine = ReflectionHelpers.getField(service, "synthesizer");
        // Preset, then queued by exec, then released by the engine's onInit, then run by idling
        // the service's handler thread; the result appears only after that idle.
        shadowOf(serviceEngine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        String callbackId = host.exec("speakToFile", "{\"text\":\"Through the service\"}");
        shadowOf(serviceEngine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        HandlerThread serviceThread = ReflectionHelpers.getField(service, "handlerThread");
        shadowOf(serviceThread.getLooper()).idle();
        print("speakToFile while bound", answers(host, callbackId));
        print("setEngine", answers(host, host.exec("setEngine", "{\"packageName\":\"org.example.othertts\"}")));
        print("stopMediaSession", answers(host, host.exec("stopMediaSession", "{}")));
    }

    @Test
    public void mlKit() throws Exception {
        CapacitorHost host = new CapacitorHost();
        print("echo", host.call("echo", new JSObject().put("value", "ping")).getResult());
        PluginCall ocr = host.call("mlKitOcr", new JSObject().put("data", CapacitorHost.page()).put("lang", "en"));
        // The first block's text, with line breaks shown as " | " so the output stays on one line.
        print("mlKitOcr", ocr.getResult().getJSONObject("result").getJSONObject("0").getString("text").replace("\n", " | "));
        host.showText("Text on the screen");
        PluginCall screen = host.call("mlKitOcrScreen", new JSObject().put("lang", "en"));
        print("mlKitOcrScreen", screen.getResult().getJSONObject("result").getJSONObject("0").getString("text"));
    }

    @Test
    public void protocolHandler() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String domain = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // update.json names this server as the domain and lists index.html; the root answers
            // "alive", and every other path gets the updated page.
            byte[] body = (path.equals("/update.json") ? "{\"domain\":\"" + domain + "\",\"files\":[\"index.html\"]}"
                    : path.equals("/") ? "alive" : "<html>updated</html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The updater's job waits until its URL points at this machine's server.
        List<Runnable> jobs = new ArrayList<>();
        // The handler's constructor starts its update job through AsyncTask; collecting jobs in a
        // list holds it back until the updater's URL has been pointed at this server.
        ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor", ClassParameter.from(Executor.class, (Executor) jobs::add));
        try {
            AndroidProtocolHandler handler = new AndroidProtocolHandler(app);
            try (InputStream asset = handler.openAsset("public/index.html")) {
                print("openAsset", new String(asset.readAllBytes(), StandardCharsets.UTF_8).replace("\n", " "));
            }
            print("openResource", handler.openResource(Uri.parse("http://localhost/drawable/icon.png")));
            handler.appUpdater.githubResourceUrl = domain + "/update.json";
            // The held job reads githubResourceUrl when it runs, so the assignment above must come
            // first.
            jobs.get(0).run();
            print("updater's active domain", handler.getActiveDomain());
            try (InputStream updated = handler.openUpdateFile("/")) {
                print("openUpdateFile /", new String(updated.readAllBytes(), StandardCharsets.UTF_8));
            }
            print("rewriteUrlToActiveDomain", handler.rewriteUrlToActiveDomain("https://elsewhere.example/book/1?page=2"));
        } finally {
            // Restores the default executor so later tests run AsyncTasks as usual.
            ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor", ClassParameter.from(Executor.class, AsyncTask.SERIAL_EXECUTOR));
            server.stop(0);
        }
    }
}
