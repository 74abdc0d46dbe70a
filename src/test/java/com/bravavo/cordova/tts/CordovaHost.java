package com.bravavo.cordova.tts;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Does Cordova's part as an app's host: the plugin manager built from res/xml/config.xml, and the
 * plugin results as the page would receive them, recorded by callback id.
 */
public class CordovaHost {

    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    public final CordovaWebViewImpl webView;
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
    private int calls;

    public CordovaHost() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results(callbackId).add(result);
                super.sendPluginResult(result, callbackId);
            }
        };
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
    }

    /** Calls the action as the page's cordova.exec does and returns the callback id. */
    public String exec(String action, String options) {
        String callbackId = "TTS" + (++calls);
        webView.getPluginManager().exec("TTS", action, callbackId, "[" + options + "]");
        return callbackId;
    }

    public TTS plugin() {
        return (TTS) webView.getPluginManager().getPlugin("TTS");
    }

    public List<PluginResult> results(String callbackId) {
        return results.computeIfAbsent(callbackId, id -> new ArrayList<>());
    }
}
