/*
 * Runs the TTS plugin inside a Cordova web view hosted by a Robolectric activity, and keeps every
 * result sent to a callback id in a per-id list before passing it on. exec hands out callback ids
 * from a counter, startMediaSession plays Android's side of starting and binding the plugin's
 * service, and installEngines puts two engines and two voices into Robolectric's shared state;
 * callers run installEngines before building a host.
 */
package com.bravavo.cordova.tts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Does Cordova's part as an app's host: the plugin manager built from res/xml/config.xml, and the
 * plugin results as the page would receive them, recorded by callback id.
 */
public class CordovaHost {

    /**
     * Only instantiated: get() runs no lifecycle step such as onCreate.
     */
    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    public final CordovaWebViewImpl webView;
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
    /**
     * Starts at zero, so the first callback id is TTS1.
     */
    private int calls;

    public CordovaHost() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        // Records each result before the real send, so a caller sees results in sending order,
        // keepCallback ones included.
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results(callbackId).add(result);
                super.sendPluginResult(result, callbackId);
            }
        };
        // Loads config.xml's plugin entries into the plugin manager, which exec and plugin() rely
        // on.
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
    }

    /** The device: two installed engines, and two voices. */
    public static void installEngines() {
        Application app = RuntimeEnvironment.getApplication();
        // Each engine is a service answering INTENT_ACTION_TTS_SERVICE in the default category,
        // which is how TextToSpeech lists installed engines; addServiceIfNotPresent keeps a second
        // call from adding it twice.
        for (String engine : new String[]{"com.google.android.tts", "org.example.othertts"}) {
            ComponentName component = new ComponentName(engine, engine + ".TtsService");
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
            IntentFilter filter = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForService(component, filter);
        }
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-aaa-local", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
        ShadowTextToSpeech.addVoice(new Voice("en-gb-x-bbb-local", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
    }

    /** Calls the action as the page's cordova.exec does and returns the callback id. */
    public String exec(String action, String options) {
        // Pre-increment gives TTS1, TTS2 and so on, one per exec. The options object is wrapped in
        // brackets because exec takes a JSON array of arguments.
        String callbackId = "TTS" + (++calls);
        webView.getPluginManager().exec("TTS", action, callbackId, "[" + options + "]");
        return callbackId;
    }

    /**
     * Calls updateMediaSession with no service bound, then does Android's part: creates the
     * started service, binds it and connects the plugin.
     */
    public TTS.TTSForegroundService startMediaSession(String options) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<TTS.TTSForegroundService> controller = Robolectric.buildService(TTS.TTSForegroundService.class);
        TTS.TTSForegroundService service = controller.get();
        // Registered before exec so the plugin's bindService call receives this service's
        // LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTS.TTSForegroundService.class), service.new LocalBinder());
        exec("updateMediaSession", options);
        // Replayed into onStartCommand and onBind after create, the order Android uses.
        Intent started = shadowOf(app).getNextStartedService();
        controller.create();
        service.onStartCommand(started, 0, 1);
        service.onBind(started);
        // Delivers work posted to the main looper, such as the connection callback that sets
        // plugin.myService.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    public TTS plugin() {
        return (TTS) webView.getPluginManager().getPlugin("TTS");
    }

    public List<PluginResult> results(String callbackId) {
        // An unknown id gets an empty list; the list returned is the live one later results join.
        return results.computeIfAbsent(callbackId, id -> new ArrayList<>());
    }
}
