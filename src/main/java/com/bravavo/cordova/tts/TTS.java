/*
 * Exposes Android text-to-speech to a Cordova web view: execute routes actions that list engines
 * and voices, switch the engine, synthesize text to an mp3 file and drive a media notification.
 * Synthesis runs on the plugin's own TextToSpeech until updateMediaSession starts and binds the
 * nested foreground service. Once onServiceConnected stores myService, speakToFile hands requests
 * to the service's synthesizer, which queues them until its engine reports init success and then
 * runs them on a HandlerThread. Both engines share one progress listener from setTTSListener; it
 * reads the file named tts_ plus the callback id plus .mp3 from the app data dir, sends its bytes
 * to the matching JS callback and deletes it. Media buttons and notification broadcasts flow from
 * the service back into the plugin's dispatch methods, which run JavaScript in the web view on the
 * UI thread.
 */
package com.bravavo.cordova.tts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.app.NotificationCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin is its own OnInitListener, so it receives the init status of each engine made by
 * initialize and setEngine, and of the engine that getVoices or getEngines create when tts is
 * null.
 */
@SuppressWarnings("unused")
public class TTS extends CordovaPlugin implements TextToSpeech.OnInitListener {

    /**
     * Error codes handed to the JS side through callbackContext.error or an ERROR PluginResult.
     */
    public static final String ERR_NOT_INITIALIZED = "ERR_NOT_INITIALIZED";
    public static final String ERR_UNKNOWN = "ERR_UNKNOWN";
    public static final String ERR_INVALID_OPTIONS = "ERR_INVALID_OPTIONS";
    public static final String ERR_ERROR_INITIALIZING = "ERR_ERROR_INITIALIZING";
    /**
     * Engine package used by initialize and setEngine, and passed to the service on each
     * synthesize call so the service can tell when its own engine differs.
     */
    public String enginePackageName = "com.google.android.tts";
    /**
     * Set only by onInit on success and cleared by setEngine; while false, speakToFile answers
     * ERR_NOT_INITIALIZED.
     */
    boolean ttsInitialized = false;
    /**
     * Becomes null after a failed init; getVoices and getEngines then create a new engine.
     */
    TextToSpeech tts = null;
    Context context = null;
    /**
     * Filled lazily by getVoicesOrCache, refreshed by getVoices, and cleared by setEngine so that
     * the new engine's voices are looked up.
     */
    private Set<Voice> voicesCache = null;
    /**
     * Non-null from onServiceConnected until onServiceDisconnected or stopMediaSession; while set,
     * speakToFile sends work to the service and leaves this plugin's engine settings untouched.
     */
    public TTSForegroundService myService;
    /**
     * Set by the connection callbacks and stopMediaSession alongside myService.
     */
    private boolean isBound = false;

    //- Service connection
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service runs in this process and onBind returns its
            // LocalBinder.
            TTSForegroundService.LocalBinder binder = (TTSForegroundService.LocalBinder) service;
            myService = binder.getService();
            // Gives the service a back reference, so its media controls can call the dispatch
            // methods below.
            myService.setTTS(TTS.this);
            isBound = true;
            // The synthesizer is normally made in the service's onCreate before binding completes;
            // if it is still missing, attaching the listener is deferred until the service reports
            // it created.
            if (myService.synthesizer != null) {
                setTTSListener(myService.synthesizer);
            } else {
                myService.onSynthesizerCreated(() -> setTTSListener(myService.synthesizer));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the service's process dies, not on a normal unbind; clearing
            // myService sends later speakToFile calls back to the plugin's own engine.
            isBound = false;
            myService = null;
        }
    };

    //- PLUGIN
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The application context outlives the activity and is used for file paths and for
        // starting and binding the service.
        this.context = cordova.getActivity().getApplicationContext();
        // Engine creation returns at once and onInit marks it ready later, so a speakToFile call
        // before then fails with ERR_NOT_INITIALIZED.
        this.tts = initEngine(this.context, this.enginePackageName, this);
        // The listener is attached now so that files synthesized on this engine reach their JS
        // callbacks.
        setTTSListener(this.tts);
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Each handled action answers through callbackContext, possibly later from the utterance
        // listener; returning false for any other action makes Cordova report it as invalid.
        switch (action) {
            case "speakToFile":
                this.speakToFile(args, callbackContext);
                return true;
            case "getEngines":
                this.getEngines(args, callbackContext);
                return true;
            case "getVoices":
                this.getVoices(args, callbackContext);
                return true;
            case "setEngine":
                this.setEngine(args, callbackContext);
                return true;
            case "updateMediaSession":
                this.updateMediaSession(args, callbackContext);
                return true;
            case "stopMediaSession":
                this.stopMediaSession(args, callbackContext);
                return true;
        }

        return false;
    }

    @Override
    public void onInit(int status) {
        System.out.println("TTS: tts STARTED");
        // On failure the engine is dropped, so speakToFile answers ERR_ERROR_INITIALIZING and
        // getVoices or getEngines build a new one.
        if (status != TextToSpeech.SUCCESS) {
            // Error
            tts = null;
            System.out.println("TTS: NO SUCCESS");
        } else {
            // The locale is fixed to US English here; a voice that speakToFile sets later replaces
            // it on this engine.
            tts.setLanguage(new Locale("en", "US"));
            // An empty utterance with QUEUE_FLUSH clears anything queued before the engine is
            // marked ready. With a null utterance id it reports no progress to the listener.
            tts.speak("", TextToSpeech.QUEUE_FLUSH, null, null);
            System.out.println("TTS: SUCCESS");
            // The ready flag is set last, after the engine has been configured.
            ttsInitialized = true;
        }
    }

    /**
     * Reads text plus the optional identifier, cancel, rate and pitch from the first argument,
     * picks a voice, and synthesizes to tts_ plus the callback id plus .mp3 in the app data dir.
     * Nothing is sent here on success; the utterance listener later returns the file bytes,
     * matching the request by the callback id used as the utterance id.
     */
    @SuppressWarnings("deprecation")
    private void speakToFile(final JSONArray args, final CallbackContext callbackContext) throws JSONException, NullPointerException {
        JSONObject arg_object = args.getJSONObject(0);
        if (arg_object == null) {
            callbackContext.error(ERR_INVALID_OPTIONS);
            return;
        }
        // isNull is true both for an absent key and for JSON null, so either counts as missing
        // text.
        if (arg_object.isNull("text")) {
            callbackContext.error(ERR_INVALID_OPTIONS);
            return;
        }
        String text = arg_object.getString("text");
        String identifier;
        // An empty identifier skips the voice search, and the engine keeps whatever voice it
        // already has.
        if (arg_object.isNull("identifier")) {
            identifier = "";
            Log.v("TTS", "No voice identifier");
        } else {
            identifier = arg_object.getString("identifier");
            Log.v("TTS", "got identifier: " + identifier);
        }
        boolean cancel;
        if (arg_object.isNull("cancel"))
            cancel = false;
        else
            cancel = arg_object.getBoolean("cancel");
        Log.v("TTS", "cancel is set to " + cancel + "(" + (cancel ? "TextToSpeech.QUEUE_FLUSH" : "TextToSpeech.QUEUE_ADD") + ")");
        // Rate and pitch default to 1, the engine's normal values.
        double rate;
        if (arg_object.isNull("rate")) {
            rate = 1;
            Log.v("TTS", "No rate provided, so rate is set to " + rate);
        } else {
            rate = arg_object.getDouble("rate");

            Log.v("TTS", "rate is set to " + rate);

        }
        double pitch;
        if (arg_object.isNull("pitch")) {
            pitch = 1;
            Log.v("TTS", "No pitch provided, so pitch set to " + pitch);
        } else {
            pitch = arg_object.getDouble("pitch");

            Log.v("TTS", "Pitch set to " + pitch);

        }


        // These checks come after parsing, so a bad options object is reported before any
        // engine-state error.
        if (tts == null) {
            callbackContext.error(ERR_ERROR_INITIALIZING);
            return;
        }
        if (!ttsInitialized) {
            callbackContext.error(ERR_NOT_INITIALIZED);
            return;
        }

        // The engine can return null when it cannot list voices yet; that case is answered like a
        // failed init.
        Set<Voice> voices = getVoicesOrCache();
        if (voices == null) {
            callbackContext.error(ERR_ERROR_INITIALIZING);
            return;
        }
        Voice selectedVoice = null;
        // The match is a substring test on the voice name and the first hit in the set's iteration
        // order wins, so an identifier that occurs in several names picks one of them.
        if (!identifier.isEmpty()) {
            Iterator<Voice> voiceIterator = voices.iterator();
            while (voiceIterator.hasNext()) {
                Voice voice = voiceIterator.next();
                if (voice.getName().contains(identifier)) {
                    selectedVoice = voice;
                    Log.v("TTS", "Found Voice for identifier: " + voice.getName());
                    break;
                }
            }
            if (selectedVoice == null) Log.v("TTS", "No Voice for identifier: " + identifier + ", we'll try the locale");
        }

        if (selectedVoice != null) {
            Log.v("TTS", "We've got a voice: " + selectedVoice.getName());
            // With the service bound, the voice is not set here but passed to synthesize, which
            // applies it to the service's engine.
            if (myService == null) tts.setVoice(selectedVoice);
        } else Log.v("TTS", "No voice found..");

        if (myService == null) {
            // speech rate is scaled down on API 27+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // For example, a requested rate of 1.5 reaches the engine as 1.05, and the
                // default 1 as 0.7.
                tts.setSpeechRate((float) rate * 0.7f);
            } else {
                tts.setSpeechRate((float) rate);
            }
            tts.setPitch((float) pitch);
        }

        // The callback id makes the name unique per call and lets onDone rebuild the path from the
        // utterance id alone.
        String filename = "tts_" + callbackContext.getCallbackId() + ".mp3";
        if (myService != null) {
            Log.d("TTS", "Perform tts request on foreground");
            // Passing enginePackageName lets the service replace its engine when setEngine has
            // changed the package.
            myService.synthesize(this.enginePackageName, text, selectedVoice, pitch, rate, filename, callbackContext.getCallbackId());
        } else {
            Log.d("TTS", "Perform tts request on main thread");
            File file = new File(this.context.getApplicationInfo().dataDir, filename);
            Bundle bundle = new Bundle();
            // The empty Bundle carries no synthesis parameters; the callback id is the utterance
            // id that the listener receives.
            tts.synthesizeToFile(text, bundle, file, callbackContext.getCallbackId());
        }
    }

    /**
     * Reads the whole file into an array sized from its length and deletes the file. Any exception
     * is printed and the array is returned as it stands; for a missing file the length is 0 and
     * opening it throws, so the caller gets an empty array.
     */
    private static byte[] ReadTtsFile(Context context, String filename) {
        File file = new File(context.getApplicationInfo().dataDir, filename);
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            FileInputStream buf = new FileInputStream(file);
            buf.read(bytes);
            buf.close();
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * The delete result is ignored, so calling this for a file that ReadTtsFile already removed
     * does nothing.
     */
    private static void deleteTtsFile(Context context, String filename) {
        File todel = new File(context.getApplicationInfo().dataDir, filename);
        todel.delete();
    }

    /**
     * The first call caches the engine's voice set; later calls reuse it until setEngine clears it
     * or getVoices refreshes it.
     */
    private Set<Voice> getVoicesOrCache() {
        if (voicesCache == null) voicesCache = tts.getVoices();
        return voicesCache;
    }

    /**
     * When tts is null, starts a new engine on the system default package with this listener and
     * answers not-initialized, so the caller can retry after init. Otherwise refreshes voicesCache
     * and returns each voice with name, identifier and language; identifier equals the name, so
     * speakToFile's substring test finds that voice again.
     */
    private void getVoices(final JSONArray args, final CallbackContext callbackContext) throws JSONException, NullPointerException {
        if (tts == null) {
            tts = new TextToSpeech(cordova.getActivity().getApplicationContext(), this);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERR_TTS_NOT_INITIALIZED"));
        } else {
            Set<Voice> voices = tts.getVoices();
            voicesCache = voices;
            if (voices == null) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERR_TTS_NOT_INITIALIZED"));
                return;
            }
            JSONArray voiceArray = new JSONArray();

            for (Voice tmpVoice : voices) {
                JSONObject obj = new JSONObject();
                obj.put("name", tmpVoice.getName());
                obj.put("identifier", tmpVoice.getName());
                obj.put("language", tmpVoice.getLocale());
                voiceArray.put(obj);
            }

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, voiceArray));
        }
    }

    /**
     * Same null handling as getVoices; otherwise returns each installed engine's package name and
     * label, the name being what setEngine expects as packageName.
     */
    private void getEngines(final JSONArray args, final CallbackContext callbackContext) throws JSONException, NullPointerException {
        if (tts == null) {
            tts = new TextToSpeech(cordova.getActivity().getApplicationContext(), this);
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "ERR_TTS_NOT_INITIALIZED"));
        } else {
            List<TextToSpeech.EngineInfo> engines = tts.getEngines();
            JSONArray engineArray = new JSONArray();

            for (TextToSpeech.EngineInfo tmpEngine : engines) {
                JSONObject obj = new JSONObject();
                Log.v("TTS", "Engine: " + tmpEngine.name + "(" + tmpEngine.label + ")");
                obj.put("name", tmpEngine.name);
                obj.put("label", tmpEngine.label);
                engineArray.put(obj);
            }

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, engineArray));
        }
    }

    /**
     * Looks packageName up among the installed engines; on a match it shuts down the current
     * engine, clears the ready flag and starts the new one, whose onInit marks it ready later, so
     * the OK reply means only that the switch has begun. The voice cache is cleared even when no
     * engine matches.
     */
    private void setEngine(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        List<TextToSpeech.EngineInfo> engines = tts.getEngines();
        JSONObject obj = args.getJSONObject(0);
        if (obj.isNull("packageName")) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "packageName should not be null."));
            return;
        }
        voicesCache = null;
        String targetPackageName = obj.getString("packageName");
        boolean foundEngine = false;
        for (TextToSpeech.EngineInfo tmpEngine : engines) {
            if (tmpEngine.name.equals(targetPackageName)) {
                this.enginePackageName = targetPackageName;
                foundEngine = true;
                tts.shutdown();
                ttsInitialized = false;
                // Only the plugin's engine changes here; a bound service switches on its next
                // synthesize call, when the package it receives differs from its own.
                tts = initEngine(cordova.getContext().getApplicationContext(), targetPackageName, this);
                // The listener belongs to the old engine instance, so it has to be attached again
                // to the new one.
                setTTSListener(tts);
                break;
            }
        }
        if (foundEngine)
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "TTS engine changed."));
        else
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "TTS engine not found."));
    }

    /**
     * Validates title, progress and playState and fills defaults for icon and novel. If no service
     * is bound, it starts and binds the foreground service with the values as intent extras;
     * otherwise it pushes them straight to the bound service.
     */
    private void updateMediaSession(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        JSONObject obj = args.getJSONObject(0);

        // Validate and extract required fields
        if (obj.isNull("title")) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Media title should not be null."));
            return;
        }
        if (obj.isNull("progress")) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Media progress should not be null."));
            return;
        }
        if (obj.isNull("playState")) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Media playState should not be null."));
            return;
        }
        if (obj.isNull("icon")) {
            // A missing icon gets a fixed default cover URL, the same one the service starts with.
            obj.put("icon", "https://static.novelcdn.example/img/bookcover256.jpg");
        }
        if (obj.isNull("novel")) {
            obj.put("novel", "Không biết");
        }

        String mediaTitle = obj.getString("title");
        int mediaProgress = obj.getInt("progress");
        boolean mediaState = obj.getBoolean("playState");
        String mediaIcon = obj.getString("icon");
        String novelTitle = obj.getString("novel");

        // Validate values
        if (mediaProgress < 0 || mediaProgress > 100) {
            // For example 120 or -5 both become 0; getPlaybackState later turns this percentage
            // into a position.
            mediaProgress = 0;
        }
        if (mediaTitle.isEmpty()) {
            mediaTitle = "Media";
        }
        // Only the URL syntax is checked, so a well-formed URL that fails to download still
        // reaches the service, where getMetadata checks it again before loading.
        try {
            new URL(mediaIcon);
        } catch (Exception e) {
            mediaIcon = "https://static.novelcdn.example/img/bookcover256.jpg";
        }

        // Start or update foreground service
        if (myService == null) {
            // myService is set only when onServiceConnected runs later, so a second call that
            // arrives before the connection also takes this branch.
            Context context = this.context.getApplicationContext();
            Intent foregroundServiceIntent = new Intent(context, TTSForegroundService.class);
            foregroundServiceIntent.putExtra("playState", mediaState);
            foregroundServiceIntent.putExtra("mediaTitle", mediaTitle);
            foregroundServiceIntent.putExtra("progress", mediaProgress);
            foregroundServiceIntent.putExtra("mediaIcon", mediaIcon);
            foregroundServiceIntent.putExtra("novelTitle", novelTitle);
            foregroundServiceIntent.setAction("background2");
            // From API 26 startForegroundService is used, and the service must then call
            // startForeground, which its onCreate does through callStartForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    context.startForegroundService(foregroundServiceIntent);
                    // Binding runs onBind with these extras, which fills the service's display
                    // fields and refreshes the session.
                    context.bindService(foregroundServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    callbackContext.error("TTS Foreground service failed to start");
                    return;
                }
            } else {
                context.startService(foregroundServiceIntent);
                context.bindService(foregroundServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            // Already bound: values go directly to the service, because a new bind with an equal
            // intent does not call onBind again.
            myService.setProperties(mediaState, mediaTitle, mediaProgress, mediaIcon, novelTitle);
        }

        // Success is sent once the start was requested, before the connection exists.
        callbackContext.success();
    }

    /**
     * Returns success at once when nothing is bound. Otherwise unbinds; the service's onUnbind
     * then calls stopSelf, and onDestroy shuts its synthesizer and removes the notification.
     */
    private void stopMediaSession(final JSONArray args, final CallbackContext callbackContext) {
        if (myService == null) {
            callbackContext.success();
            return;
        }

        Context context = this.context.getApplicationContext();
        context.unbindService(serviceConnection);
        // Cleared here because onServiceDisconnected is not called on a normal unbind; later
        // speakToFile calls go back to the plugin's engine.
        myService = null;
        isBound = false;
        callbackContext.success();
    }

    //- Media buttons related
    public void dispatchFF() {
        // The service calls these from its media controls; loadUrl has to run on the UI thread, so
        // each dispatch posts a JavaScript call on the web view's app.tts object through
        // runOnUiThread.
        cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:app.tts.player.jumpNext()"));
    }

    public void dispatchPlay() {
        cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:app.tts.start()"));
    }

    public void dispatchPause() {
        cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:app.tts.player.pause()"));
    }

    public void dispatchRW() {
        cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:app.tts.player.jumpPrev()"));
    }
    //- End media buttons related

    //- TTS related
    public void setTTSListener(TextToSpeech tts) {
        // The same listener shape serves the plugin engine and the service synthesizer, so a
        // completion from either reaches the JS callback whose id was the utterance id.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String callbackId) {
            }

            @Override
            public void onDone(String callbackId) {
                // An empty id carries no callback, so nothing is sent for it.
                if (!callbackId.isEmpty()) {
                    // A CallbackContext rebuilt from the id addresses the same JS callback that
                    // made the request.
                    CallbackContext callbackContext = new CallbackContext(callbackId, webView);

                    File file = new File(context.getApplicationInfo().dataDir, "tts_" + callbackId + ".mp3");
                    if (file.exists()) {
                        // The bytes go out as a binary result; keepCallback leaves the JS callback
                        // open for the final success sent below.
                        PluginResult result = new PluginResult(PluginResult.Status.OK, ReadTtsFile(cordova.getContext().getApplicationContext(), "tts_" + callbackId + ".mp3"));
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                        deleteTtsFile(cordova.getContext().getApplicationContext(), "tts_" + callbackId + ".mp3");
                    } else {
                        callbackContext.error("File not found");
                    }
                    callbackContext.success();
                }

            }

            @Override
            public void onError(String callbackId) {
                if (!callbackId.isEmpty()) {
                    CallbackContext callbackContext = new CallbackContext(callbackId, webView);
                    callbackContext.error(ERR_UNKNOWN);
                }
            }
        });
    }

    /**
     * The three-argument constructor selects the engine by package name; the listener's onInit
     * reports the status later.
     */
    public static TextToSpeech initEngine(Context context, String targetPackageName, TextToSpeech.OnInitListener initListener) {
        return new TextToSpeech(context, initListener, targetPackageName);
    }
    //- End TTS related

    //- Foreground service
    public static class TTSForegroundService extends Service implements TextToSpeech.OnInitListener {
        /**
         * One fixed id, so startForeground and hideNotification address the same notification.
         */
        private static final int NOTIFICATION_ID = 666;
        private static final String CHANNEL_ID = "MediaForegroundServiceChannel";
        /**
         * Broadcast actions that mediaReceiver listens for once registerReceiver has run.
         */
        private static final String ACTION_PLAY_PAUSE = "MEDIA_PLAY_PAUSE";
        private static final String ACTION_NEXT = "MEDIA_NEXT";
        private static final String ACTION_PREV = "MEDIA_PREV";
        private static final String ACTION_SEEK = "MEDIA_SEEK";
        /**
         * Covers keyed by URL; download threads write here while the service's threads read, which
         * is why the map is concurrent.
         */
        private final Map<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();
        private final IBinder binder = new LocalBinder();
        /**
         * The service's own engine; synthesize replaces it when the requested package differs from
         * workingEngine.
         */
        private TextToSpeech synthesizer;
        private TTS tts;
        private Bitmap currentThumbnail;
        /**
         * True only after onInit succeeds for the current synthesizer; until then synthesize
         * queues requests.
         */
        private boolean initialized;
        private MediaSessionCompat mediaSession;
        private PlaybackStateCompat.Builder playbackStateCompatBuilder;
        private Context context;
        private String mediaTitle = "Unknown Title";
        private String mediaIcon = "https://static.novelcdn.example/img/bookcover256.jpg";
        private int progress = 0;
        private boolean playState = false;
        private NotificationManager notificationManager;
        /**
         * Package of the current synthesizer; synthesize compares incoming requests against it.
         */
        private String workingEngine = "com.google.android.tts";
        private String novelTitle = "Unknown Novel";
        /**
         * Set in onCreate and cleared only in onDestroy; onStartCommand uses null here to tell
         * that setup has to run.
         */
        private HandlerThread handlerThread;
        private Handler handler;
        /**
         * Requests waiting for onInit; touched only inside the synchronized synthesize and onInit.
         */
        private Queue<Runnable> requestQueue;
        /**
         * One pending hook that callOnSynthesizerCreated runs once the synthesizer exists.
         */
        private Runnable onSynthesizerCreatedListener = null;
        /**
         * Play-pause flips playState, forwards the matching dispatch and refreshes the session;
         * next and previous are forwarded without changing state.
         */
        private final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_PLAY_PAUSE.equals(action)) {
                    playState = !playState;
                    if (!playState) tts.dispatchPause();
                    else tts.dispatchPlay();
                    updateNotification();
                } else if (ACTION_NEXT.equals(action)) {
                    tts.dispatchFF();
                } else if (ACTION_PREV.equals(action)) {
                    tts.dispatchRW();
                }
            }
        };

        public void setTTS(TTS obj) {
            tts = obj;
        }

        /**
         * Deactivates and releases the session, unregisters the receiver, and cancels the
         * notification. The catch absorbs the error from unregistering a receiver that was never
         * registered, as happens below API 26 where registerReceiver skips it.
         */
        public void stopMediaSession() {
            mediaSession.setActive(false);
            if (mediaSession != null) {
                mediaSession.release();
            }
            try {
                context.unregisterReceiver(mediaReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            hideNotification();
        }

        public void hideNotification() {
            notificationManager.cancel(NOTIFICATION_ID);
        }

        /**
         * Tries the most specific foreground service type the API level supports and falls back to
         * the untyped call if the platform rejects it. All failures are logged and not thrown, so
         * the service keeps running even without foreground status.
         */
        private void callStartForeground(Notification notification) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                    try {
                        startForeground(NOTIFICATION_ID, notification, type);
                    } catch (Exception e2) {
                        try {
                            startForeground(NOTIFICATION_ID, notification);
                            Log.e("MyTTSForegroundService", "Foreground service failed to start with permission", e2);
                        } catch (Exception e3) {
                            Log.e("MyTTSForegroundService", "Foreground service failed to start", e3);
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    } catch (Exception e2) {
                        startForeground(NOTIFICATION_ID, notification);
                        Log.e("MyTTSForegroundService", "Foreground service failed to start with permission", e2);
                    }
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                Log.e("MyTTSForegroundService", "Foreground service failed to start", e);
            }
        }

        /**
         * Channels exist only from API 26; low importance keeps the notification quiet, and
         * creating a channel that already exists with this id does nothing new.
         */
        private void createNotificationChannel() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Media Playback",
                        NotificationManager.IMPORTANCE_LOW
                );
                notificationManager.createNotificationChannel(channel);
            }
        }

        /**
         * The builder is reused across calls. The position is progress times 100 ms: progress 45
         * gives 4500 ms of the fixed 10000 ms duration set in getMetadata, so the percentage fills
         * the seek bar; speed 0 keeps that position static.
         */
        private PlaybackStateCompat getPlaybackState() {
            if (playbackStateCompatBuilder == null)
                playbackStateCompatBuilder = new PlaybackStateCompat.Builder();
            playbackStateCompatBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND);
            playbackStateCompatBuilder.setState(
                    playState ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                    progress * 100L, 0);
            return playbackStateCompatBuilder.build();
        }

        /**
         * novelTitle serves as title and album and mediaTitle as artist. The art bitmap is added
         * only when already cached; the first call for a URL starts a download, and when it
         * finishes updateNotification runs again and finds the bitmap in the cache.
         */
        private MediaMetadataCompat getMetadata() {
            Log.d("MyTTSForegroundService", "Icon: " + mediaIcon);
            boolean validateUrl;
            try {
                new URL(mediaIcon);
                validateUrl = true;
            } catch (MalformedURLException ex) {
                validateUrl = false;
            }
            final MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, novelTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mediaTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, mediaIcon)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, mediaIcon)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000L)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, novelTitle);

            if (validateUrl) {
                loadThumbnail(mediaIcon);
                if (currentThumbnail != null)
                    metaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentThumbnail);
            }

            return metaDataBuilder.build();
        }


        /**
         * Activates the session, pushes playback state and metadata, and builds a MediaStyle
         * notification tied to the session token. The notification is only returned;
         * callStartForeground is what shows it, so other callers use this to refresh the session.
         */
        private Notification updateNotification() {
            if (!mediaSession.isActive()) mediaSession.setActive(true);
            NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle()
                    .setMediaSession(mediaSession.getSessionToken());
            mediaSession.setPlaybackState(getPlaybackState());
            mediaSession.setMetadata(getMetadata());
            final androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setSilent(true)
                    .setStyle(mediaStyle)
                    .setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW);

            return notificationBuilder.build();
        }

        /**
         * From API 33 RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; below API
         * 26 no receiver is registered at all.
         */
        private void registerReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_PLAY_PAUSE);
            filter.addAction(ACTION_NEXT);
            filter.addAction(ACTION_PREV);
            filter.addAction(ACTION_SEEK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    context.registerReceiver(mediaReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else context.registerReceiver(mediaReceiver, filter);
            }
        }

        /**
         * Holds a single listener; a later call replaces an earlier one that has not run yet.
         */
        public void onSynthesizerCreated(Runnable listener) {
            onSynthesizerCreatedListener = listener;
        }

        /**
         * The listener is cleared after running, so each registration fires at most once.
         */
        public void callOnSynthesizerCreated() {
            if (onSynthesizerCreatedListener != null) {
                onSynthesizerCreatedListener.run();
                onSynthesizerCreatedListener = null;
            }
        }

        /**
         * Extras from updateMediaSession seed the display fields; a missing string extra comes
         * back null. Android calls onBind only for the first bind of an equal intent, so later
         * updates arrive through setProperties.
         */
        @Override
        public IBinder onBind(Intent intent) {
            playState = intent.getBooleanExtra("playState", false);
            progress = intent.getIntExtra("progress", 0);
            mediaTitle = intent.getStringExtra("mediaTitle");
            mediaIcon = intent.getStringExtra("mediaIcon");
            novelTitle = intent.getStringExtra("novelTitle");
            updateNotification();
            return binder;
        }

        @Override
        public boolean onUnbind(Intent intent) {
            super.onUnbind(intent);
            stopSelf();
            return true;
        }

        /**
         * The session and notification manager must exist before updateNotification runs, and
         * startForeground must follow the startForegroundService call, so those steps come first.
         * Then the synthesizer is created and the deferred listener run, followed by the session
         * callbacks, the receiver and the handler thread.
         */
        @Override
        public void onCreate() {
            super.onCreate();
            requestQueue = new ArrayDeque<>();
            context = getApplicationContext();
            mediaSession = new MediaSessionCompat(context, "MediaSession");
            notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            createNotificationChannel();
            callStartForeground(updateNotification());
            // The engine starts with workingEngine rather than the plugin's package; synthesize
            // swaps it when the two differ.
            synthesizer = initEngine(context, workingEngine, this);
            callOnSynthesizerCreated();

            // These callbacks ignore events until setTTS has provided the plugin reference.
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onFastForward() {
                    if (tts == null) return;
                    tts.dispatchFF();
                }

                @Override
                public void onPlay() {
                    if (tts == null) return;
                    playState = true;
                    tts.dispatchPlay();
                    updateNotification();
                }

                @Override
                public void onPause() {
                    if (tts == null) return;
                    playState = false;
                    tts.dispatchPause();
                    updateNotification();
                }

                @Override
                public void onRewind() {
                    if (tts == null) return;
                    tts.dispatchRW();
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    // Only key-down events count, so each press acts once; for play-pause the
                    // flipped playState picks the branch, and onPlay or onPause then sets the same
                    // value again.
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                        int keyCode = event.getKeyCode();
                        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                            playState = !playState;
                            if (!playState) onPause();
                            else onPlay();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                            onPlay();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                            onPause();
                            return true;
                        }
                    }
                    // Keys not handled above fall back to the default handling.
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            });

            registerReceiver();
            handlerThread = new HandlerThread("TTSThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            Log.d("MyTTSForegroundService", "Service Created");
        }

        /**
         * handlerThread is set in onCreate and cleared only in onDestroy, so this branch repeats
         * the whole setup when it is null; otherwise only startForeground is called again with a
         * fresh notification.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.d("MyTTSForegroundService", "Service Started...");
            if (handlerThread == null) {
                mediaSession = new MediaSessionCompat(context, "MediaSession");
                notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                createNotificationChannel();
                callStartForeground(updateNotification());
                synthesizer = initEngine(context, workingEngine, this);
                callOnSynthesizerCreated();

                mediaSession.setCallback(new MediaSessionCompat.Callback() {
                    @Override
                    public void onFastForward() {
                        tts.dispatchFF();
                    }

                    @Override
                    public void onPlay() {
                        playState = true;
                        tts.dispatchPlay();
                        updateNotification();
                    }

                    @Override
                    public void onPause() {
                        playState = false;
                        tts.dispatchPause();
                        updateNotification();
                    }

                    @Override
                    public void onRewind() {
                        tts.dispatchRW();
                    }

                    @Override
                    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                            int keyCode = event.getKeyCode();
                            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                                playState = !playState;
                                if (!playState) onPause();
                                else onPlay();
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                                onPlay();
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                                onPause();
                                return true;
                            }
                        }
                        return super.onMediaButtonEvent(mediaButtonEvent);
                    }
                });
                registerReceiver();
                handlerThread = new HandlerThread("TTSThread");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper());
            } else {
                callStartForeground(updateNotification());
            }
            // START_NOT_STICKY: the service is not restarted if its process is killed.
            return START_NOT_STICKY;
        }

        /**
         * Stops the handler thread, shuts the synthesizer, then releases the session, unregisters
         * the receiver and cancels the notification through stopMediaSession.
         */
        @Override
        public void onDestroy() {
            if (handlerThread != null) {
                // quitSafely lets messages already due finish before the looper stops.
                handlerThread.quitSafely();
                handlerThread = null;
            }
            if (synthesizer != null) synthesizer.shutdown();
            stopMediaSession();
            super.onDestroy();
            Log.d("MyTTSForegroundService", "Service Stopped...");
            stopForeground(true);
            stopSelf();
        }

        /**
         * Fields are replaced and the session refreshed at once; validation and defaults are
         * applied beforehand by updateMediaSession.
         */
        public void setProperties(boolean playState, String mediaTitle, int progress, String mediaIcon, String novelTitle) {
            this.playState = playState;
            this.mediaTitle = mediaTitle;
            this.progress = progress;
            this.mediaIcon = mediaIcon;
            this.novelTitle = novelTitle;
            updateNotification();
        }

        /**
         * With no synthesizer or a different engine package, the old engine is shut down, a new
         * one is created with the plugin's listener, and the request waits for onInit; for
         * example, after setEngine switched the plugin to another package, the next request
         * rebuilds the engine here. A ready engine gets the request posted to the handler thread;
         * otherwise it joins the queue. Being synchronized with onInit keeps a request from being
         * queued after onInit has drained the queue.
         */
        @SuppressWarnings("deprecation")
        public synchronized void synthesize(String engine, String text, Voice selectedVoice, double pitch, double rate, String filename, String callbackId) {
            Runnable runRequest = () -> {
                try {
                    Log.v("TTSForeground", "Synthesizing " + text);
                    // Voice, rate and pitch are set per request because the engine keeps them
                    // between utterances; a null voice leaves the last one in place.
                    if (selectedVoice != null) synthesizer.setVoice(selectedVoice);
                    // speech rate is scaled down on API 27+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        // Same scaling as speakToFile: a rate of 1.5 reaches the engine as 1.05.
                        synthesizer.setSpeechRate((float) rate * 0.7f);
                    } else {
                        synthesizer.setSpeechRate((float) rate);
                    }
                    synthesizer.setPitch((float) pitch);

                    File file = new File(context.getApplicationInfo().dataDir, filename);
                    Bundle bundle = new Bundle();
                    // The callback id is the utterance id, so the plugin's listener finds the file
                    // and the JS callback.
                    synthesizer.synthesizeToFile(text, bundle, file, callbackId);
                    Log.v("TTSForeground", "Synthesizing " + text + " success");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
            if (synthesizer == null || !engine.equals(workingEngine)) {
                if (synthesizer != null) {
                    synthesizer.shutdown();
                }
                initialized = false;
                workingEngine = engine;
                synthesizer = initEngine(context, engine, this);
                // The listener is attached before any request runs, so their completions reach the
                // JS callbacks.
                tts.setTTSListener(synthesizer);
                requestQueue.add(runRequest);
            } else if (initialized) {
                handler.post(runRequest);
            } else {
                requestQueue.add(runRequest);
            }
        }

        @Override
        public synchronized void onInit(int status) {
            System.out.println("TTSForegroundService: tts STARTED");
            if (status != TextToSpeech.SUCCESS) {
                // Error
                synthesizer = null;
                System.out.println("TTSForegroundService: NO SUCCESS");
            } else {
                synthesizer.setLanguage(new Locale("en", "US"));
                // Same warm-up as the plugin's onInit: an empty flush with no utterance id.
                synthesizer.speak("", TextToSpeech.QUEUE_FLUSH, null, null);
                System.out.println("TTSForegroundService: SUCCESS");
                initialized = true;
                // Queued requests are posted in arrival order to the single handler thread, which
                // runs them one after another.
                for (Runnable requestRunnable : requestQueue) handler.post(requestRunnable);
                requestQueue.clear();
            }
        }

        /**
         * Sets currentThumbnail from the cache, or clears it and starts a download, so the caller
         * sees null on the first call for a URL; each call for an uncached URL starts another
         * download.
         */
        public void loadThumbnail(String url) {
            Bitmap cachedBitmap = bitmapCache.get(url);
            if (cachedBitmap != null) {
                currentThumbnail = cachedBitmap;
            } else {
                currentThumbnail = null;
                downloadBitmapInThread(url);
            }
        }

        /**
         * Runs on a new plain thread; only a successfully decoded bitmap is cached, so data that
         * fails to decode is downloaded again on the next refresh.
         */
        private void downloadBitmapInThread(String url) {
            new Thread(() -> {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    Bitmap bitmap;
                    try (InputStream input = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        connection.disconnect();
                    }
                    // The refresh is posted to the handler thread, where updateNotification finds
                    // the bitmap in the cache; if handler is null the bitmap is neither cached nor
                    // shown.
                    if (bitmap != null && handler != null) {
                        bitmapCache.put(url, bitmap);
                        handler.post(this::updateNotification);
                    }
                } catch (IOException | ClassCastException e) {
                    // A URL that is not http(s), such as a file URL, opens no HttpURLConnection
                    Log.e("MyTTSForegroundService", "Failed to download thumbnail", e);
                }
            }).start();
        }

        /**
         * Returns the service instance directly, which works only for clients in the same process,
         * as the plugin is.
         */
        public class LocalBinder extends Binder {
            public TTSForegroundService getService() {
                return TTSForegroundService.this;
            }
        }
    }
    //- End Foreground service
}
