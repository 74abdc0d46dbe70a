/*
 * Drives the TTS plugin through CordovaHost: each test sends actions with exec, plays the engine's
 * part with ShadowTextToSpeech by firing onInit and presetting synthesis results, then checks the
 * results recorded per callback id. Engine and media-session internals are read by field name
 * through reflection. Media tests bind the plugin's foreground service with startMediaSession and
 * then check its notification, playback state, metadata and the JavaScript URLs the controls load
 * into the page. setUp gives each test a fresh host whose engine has not yet had onInit.
 */
package com.bravavo.cordova.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TTSTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CordovaHost host;
    private TTS plugin;

    @Before
    public void setUp() {
        CordovaHost.installEngines();
        host = new CordovaHost();
        plugin = host.plugin();
    }

    /**
     * Fires the listener the engine captured at construction; until this runs, speakToFile answers
     * ERR_NOT_INITIALIZED.
     */
    private static void init(TextToSpeech engine, int status) {
        shadowOf(engine).getOnInitListener().onInit(status);
    }

    private PluginResult result(String callbackId, int index) {
        return host.results(callbackId).get(index);
    }

    private void assertResult(PluginResult.Status status, String message, PluginResult result) {
        // getStatus returns the ordinal, and messages are JSON encoded, so a string message
        // carries its quotes, as in "\"OK\"".
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getMessage());
    }

    /** The file's bytes on the kept callback, then a success; the file is gone. */
    private void assertSpokenFile(String callbackId, String text) {
        assertEquals(2, host.results(callbackId).size());
        // First the file's bytes as an array buffer, kept open so the success can follow on the
        // same callback.
        assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, result(callbackId, 0).getMessageType());
        assertTrue(result(callbackId, 0).getKeepCallback());
        // Robolectric's engine writes the text, and a line end, as the file.
        assertEquals(text + "\n", new String(Base64.decode(result(callbackId, 0).getMessage(), Base64.DEFAULT)));
        assertResult(PluginResult.Status.OK, "\"OK\"", result(callbackId, 1));
        // The temporary file is named tts_ plus the callback id plus .mp3, in the data directory.
        assertFalse(new File(app.getApplicationInfo().dataDir, "tts_" + callbackId + ".mp3").exists());
    }

    private static float param(TextToSpeech engine, String key) {
        // setSpeechRate and setPitch store (int)(value * 100) in this bundle, so dividing by 100
        // gives back the value truncated to two decimals; pitch 0.8 reads back as 0.8.
        Bundle params = ReflectionHelpers.getField(engine, "mParams");
        return params.getInt(key) / 100f;
    }

    @Test
    public void speakToFileSendsTheFileBytesThenSuccess() {
        init(plugin.tts, TextToSpeech.SUCCESS);
        ShadowTextToSpeech engine = shadowOf(plugin.tts);
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        // Identifier "bbb" selects the voice named en-gb-x-bbb-local; the rate is applied times
        // 0.7.
        String id = host.exec("speakToFile", "{\"text\":\"Hello there\",\"identifier\":\"bbb\",\"rate\":1.5,\"pitch\":0.8}");
        assertEquals("en-gb-x-bbb-local", engine.getCurrentVoice().getName());
        // The expected value repeats the plugin's float steps, 1.5 × 0.7 then the framework's
        // truncation, so both sides round alike.
        assertEquals((int) (1.5f * 0.7f * 100) / 100f, param(plugin.tts, TextToSpeech.Engine.KEY_PARAM_RATE), 0);
        assertEquals((int) (0.8f * 100) / 100f, param(plugin.tts, TextToSpeech.Engine.KEY_PARAM_PITCH), 0);
        assertEquals(new File(app.getApplicationInfo().dataDir, "tts_" + id + ".mp3"), engine.getLastSynthesizeToFile());
        assertSpokenFile(id, "Hello there");
    }

    @Test
    public void speakToFileErrors() {
        // Cases run in this order because each one changes the engine's state for the next:
        // uninitialized, then initialized with no text, then a failing synthesis, then a failed
        // onInit.
        String early = host.exec("speakToFile", "{\"text\":\"Hello\"}");
        assertResult(PluginResult.Status.ERROR, "\"ERR_NOT_INITIALIZED\"", result(early, 0));
        init(plugin.tts, TextToSpeech.SUCCESS);
        String noText = host.exec("speakToFile", "{\"rate\":1}");
        assertResult(PluginResult.Status.ERROR, "\"ERR_INVALID_OPTIONS\"", result(noText, 0));
        shadowOf(plugin.tts).simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        String failed = host.exec("speakToFile", "{\"text\":\"Hello\"}");
        assertResult(PluginResult.Status.ERROR, "\"ERR_UNKNOWN\"", result(failed, 0));
        // A failed onInit after a successful one still turns the next call into
        // ERR_ERROR_INITIALIZING.
        init(plugin.tts, TextToSpeech.ERROR);
        String broken = host.exec("speakToFile", "{\"text\":\"Hello\"}");
        assertResult(PluginResult.Status.ERROR, "\"ERR_ERROR_INITIALIZING\"", result(broken, 0));
    }

    @Test
    public void getVoicesAndGetEnginesListTheEngine() throws Exception {
        JSONArray voices = new JSONArray(result(host.exec("getVoices", "{}"), 0).getMessage());
        assertEquals(2, voices.length());
        for (int i = 0; i < 2; i++) {
            // Each voice's identifier equals its name.
            assertEquals(voices.getJSONObject(i).getString("name"), voices.getJSONObject(i).getString("identifier"));
        }
        // Locale.UK is rendered as en_GB, Locale.toString's form.
        assertTrue(voices.toString().contains("\"name\":\"en-gb-x-bbb-local\",\"identifier\":\"en-gb-x-bbb-local\",\"language\":\"en_GB\""));
        JSONArray engines = new JSONArray(result(host.exec("getEngines", "{}"), 0).getMessage());
        assertEquals(2, engines.length());
        // Engines keep the order they were installed in, so the second one comes last.
        assertEquals("org.example.othertts", engines.getJSONObject(1).getString("name"));
        assertTrue(engines.getJSONObject(1).has("label"));
    }

    @Test
    public void withoutAnEngineGetVoicesAndGetEnginesStartOne() {
        for (String action : new String[]{"getVoices", "getEngines"}) {
            // A failed onInit drops the engine, so the action fails with ERR_TTS_NOT_INITIALIZED
            // but makes a new engine whose init listener is the plugin itself; the second pass
            // then fails that new engine.
            init(plugin.tts, TextToSpeech.ERROR);
            assertNull(plugin.tts);
            assertResult(PluginResult.Status.ERROR, "\"ERR_TTS_NOT_INITIALIZED\"", result(host.exec(action, "{}"), 0));
            assertSame(plugin, shadowOf(plugin.tts).getOnInitListener());
        }
    }

    @Test
    public void setEngine() {
        TextToSpeech old = plugin.tts;
        init(old, TextToSpeech.SUCCESS);
        assertResult(PluginResult.Status.OK, "\"TTS engine changed.\"", result(host.exec("setEngine", "{\"packageName\":\"org.example.othertts\"}"), 0));
        // Changing engine shuts the old one down and builds a new one for the requested package,
        // with the progress listener set again.
        assertTrue(shadowOf(old).isShutdown());
        // The new engine takes requests once its onInit has come
        assertResult(PluginResult.Status.ERROR, "\"ERR_NOT_INITIALIZED\"", result(host.exec("speakToFile", "{\"text\":\"Hello\"}"), 0));
        assertNotSame(old, plugin.tts);
        assertEquals("org.example.othertts", ReflectionHelpers.getField(plugin.tts, "mRequestedEngine"));
        assertNotNull(shadowOf(plugin.tts).getUtteranceProgressListener());
        // An unknown package and a missing packageName each give their own error text.
        assertResult(PluginResult.Status.ERROR, "\"TTS engine not found.\"", result(host.exec("setEngine", "{\"packageName\":\"org.example.none\"}"), 0));
        assertResult(PluginResult.Status.ERROR, "\"packageName should not be null.\"", result(host.exec("setEngine", "{}"), 0));
    }

    private TTS.TTSForegroundService startService(String options) {
        TTS.TTSForegroundService service = host.startMediaSession(options);
        assertSame(service, plugin.myService);
        return service;
    }

    private static Object session(TTS.TTSForegroundService service) {
        // MediaSessionCompat keeps the latest playback state, metadata and callback in its
        // implementation object, read here by field name.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        return ReflectionHelpers.getField(session, "mImpl");
    }

    private static PlaybackStateCompat state(TTS.TTSForegroundService service) {
        return ReflectionHelpers.getField(session(service), "mPlaybackState");
    }

    private static MediaMetadataCompat metadata(TTS.TTSForegroundService service) {
        return ReflectionHelpers.getField(session(service), "mMetadata");
    }

    @Test
    public void updateMediaSessionStartsTheServiceThenUpdatesIt() {
        // Mapping shown here: novel becomes the title, title the artist, icon the album-art URI,
        // and progress 40 a position of 4000, that is progress × 100.
        TTS.TTSForegroundService service = startService("{\"title\":\"Chapter 1\",\"progress\":40,\"playState\":true,\"novel\":\"Book\",\"icon\":\"http://127.0.0.1:9/a.png\"}");
        assertResult(PluginResult.Status.OK, "\"OK\"", result("TTS1", 0));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("MediaForegroundServiceChannel", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("MediaForegroundServiceChannel"));
        assertEquals(Notification.MediaStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service).getState());
        assertEquals(4000, state(service).getPosition());
        assertEquals("Book", metadata(service).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Chapter 1", metadata(service).getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("http://127.0.0.1:9/a.png", metadata(service).getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));

        // The service is already bound, so this call updates it directly: 60 gives 6000, and with
        // no novel the title falls back to a fixed default string.
        host.exec("updateMediaSession", "{\"title\":\"Chapter 2\",\"progress\":60,\"playState\":false}");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service).getState());
        assertEquals(6000, state(service).getPosition());
        assertEquals("Chapter 2", metadata(service).getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Không biết", metadata(service).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void updateMediaSessionChecksItsOptions() {
        // Each case drops exactly one of the three required keys.
        String[][] missing = {{"{\"progress\":1,\"playState\":true}", "Media title should not be null."},
                {"{\"title\":\"t\",\"playState\":true}", "Media progress should not be null."},
                {"{\"title\":\"t\",\"progress\":1}", "Media playState should not be null."}};
        for (String[] call : missing) {
            assertResult(PluginResult.Status.ERROR, "\"" + call[1] + "\"", result(host.exec("updateMediaSession", call[0]), 0));
        }
        // An empty title becomes "Media", progress 150 gives position 0, and an icon that is not a
        // URL falls back to a default cover URL.
        TTS.TTSForegroundService service = startService("{\"title\":\"\",\"progress\":150,\"playState\":true,\"icon\":\"not a url\"}");
        assertEquals(0, state(service).getPosition());
        assertEquals("Media", metadata(service).getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("https://static.novelcdn.example/img/bookcover256.jpg", metadata(service).getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
    }

    private static boolean fileIconFailureLogged() {
        // A file: URL's openConnection yields no HttpURLConnection, so the download ends in a
        // ClassCastException, logged under the service's tag.
        return ShadowLog.getLogsForTag("MyTTSForegroundService").stream().anyMatch(log -> log.throwable instanceof ClassCastException);
    }

    /** Waits up to ten seconds for the download thread's work to show. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Returns quietly at the deadline, so the assertion that follows reports the failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @Test
    public void anIconThatAnswersBecomesTheAlbumArt() throws Exception {
        // Relative to the working directory, the module root when run by Maven.
        File cover = new File("src/main/res/drawable/icon.png");
        byte[] png = Files.readAllBytes(cover.toPath());
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String icon = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
            TTS.TTSForegroundService service = startService("{\"title\":\"t\",\"progress\":1,\"playState\":true,\"icon\":\"" + icon + "\"}");
            // The cover is fetched on a background thread, so the bitmap shows up some time after
            // the call returns.
            waitFor(() -> metadata(service).getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) != null);
            assertEquals(48, metadata(service).getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth());

            // A file URL opens no HTTP connection: the download thread logs it rather than dying
            host.exec("updateMediaSession", "{\"title\":\"t\",\"progress\":1,\"playState\":true,\"icon\":\"" + cover.toURI() + "\"}");
            waitFor(TTSTest::fileIconFailureLogged);
            assertTrue(fileIconFailureLogged());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void stopMediaSessionStopsTheService() {
        // Stopping with no service bound still succeeds.
        assertResult(PluginResult.Status.OK, "\"OK\"", result(host.exec("stopMediaSession", "{}"), 0));
        TTS.TTSForegroundService service = startService("{\"title\":\"t\",\"progress\":1,\"playState\":true}");
        Object session = session(service);
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        assertResult(PluginResult.Status.OK, "\"OK\"", result(host.exec("stopMediaSession", "{}"), 0));
        assertNull(plugin.myService);
        // The plugin unbinds and clears myService; onUnbind then makes the service stop itself,
        // and onDestroy releases the session and removes the notification.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        service.onUnbind(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy();
        assertTrue((Boolean) ReflectionHelpers.getField(session, "mDestroyed"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void mediaControlsReachThePage() {
        TTS.TTSForegroundService service = startService("{\"title\":\"t\",\"progress\":1,\"playState\":false}");
        MediaSessionCompat.Callback controls = ReflectionHelpers.getField(session(service), "mCallback");
        WebView page = (WebView) host.webView.getView();
        // Each control loads a javascript: URL into the page; play and pause also set the
        // session's state.
        controls.onPlay();
        assertEquals("javascript:app.tts.start()", shadowOf(page).getLastLoadedUrl());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service).getState());
        controls.onPause();
        assertEquals("javascript:app.tts.player.pause()", shadowOf(page).getLastLoadedUrl());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service).getState());
        controls.onFastForward();
        assertEquals("javascript:app.tts.player.jumpNext()", shadowOf(page).getLastLoadedUrl());
        controls.onRewind();
        assertEquals("javascript:app.tts.player.jumpPrev()", shadowOf(page).getLastLoadedUrl());

        // Pairs of key code and the state expected after it. Order matters: play-pause and headset
        // hook toggle, so starting from paused they give playing, then paused.
        int[][] keys = {{KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, PlaybackStateCompat.STATE_PLAYING}, {KeyEvent.KEYCODE_HEADSETHOOK, PlaybackStateCompat.STATE_PAUSED},
                {KeyEvent.KEYCODE_MEDIA_PLAY, PlaybackStateCompat.STATE_PLAYING}, {KeyEvent.KEYCODE_MEDIA_PAUSE, PlaybackStateCompat.STATE_PAUSED}};
        for (int[] key : keys) {
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key[0]));
            assertTrue(controls.onMediaButtonEvent(button));
            assertEquals(key[1], state(service).getState());
            assertEquals(key[1] == PlaybackStateCompat.STATE_PLAYING ? "javascript:app.tts.start()" : "javascript:app.tts.player.pause()", shadowOf(page).getLastLoadedUrl());
        }

        String[][] broadcasts = {{"MEDIA_PLAY_PAUSE", "javascript:app.tts.start()"}, {"MEDIA_NEXT", "javascript:app.tts.player.jumpNext()"},
                {"MEDIA_PREV", "javascript:app.tts.player.jumpPrev()"}};
        for (String[] broadcast : broadcasts) {
            // Broadcasts are limited to this package and delivered by idling the main looper.
            app.sendBroadcast(new Intent(broadcast[0]).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(broadcast[1], shadowOf(page).getLastLoadedUrl());
        }
    }

    @Test
    public void whileBoundSpeakToFileGoesThroughTheServiceEngine() throws Exception {
        init(plugin.tts, TextToSpeech.SUCCESS);
        TTS.TTSForegroundService service = startService("{\"title\":\"t\",\"progress\":1,\"playState\":true}");
        // While bound, speakToFile goes to the service's own engine, not plugin.tts.
        TextToSpeech engine = ReflectionHelpers.getField(service, "synthesizer");
        String id = host.exec("speakToFile", "{\"text\":\"Queued words\"}");
        // The request waits until that engine's onInit.
        assertNull(shadowOf(engine).getLastSynthesizeToFile());
        shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        HandlerThread thread = ReflectionHelpers.getField(service, "handlerThread");
        // With the handler thread paused, onInit alone does not synthesize, which shows the queued
        // request is posted to that thread.
        shadowOf(thread.getLooper()).pause();
        init(engine, TextToSpeech.SUCCESS);
        assertNull(shadowOf(engine).getLastSynthesizeToFile());
        shadowOf(thread.getLooper()).unPause();
        shadowOf(thread.getLooper()).idle();
        assertEquals("Queued words", shadowOf(engine).getLastSynthesizeToFileText());
        assertSpokenFile(id, "Queued words");

        // After setEngine and one more speakToFile, the service's engine has been replaced by one
        // for the new package, and the old one has been shut down.
        host.exec("setEngine", "{\"packageName\":\"org.example.othertts\"}");
        init(plugin.tts, TextToSpeech.SUCCESS);
        host.exec("speakToFile", "{\"text\":\"Other engine\"}");
        TextToSpeech swapped = ReflectionHelpers.getField(service, "synthesizer");
        assertTrue(shadowOf(engine).isShutdown());
        assertEquals("org.example.othertts", ReflectionHelpers.getField(swapped, "mRequestedEngine"));
        assertNotNull(shadowOf(swapped).getUtteranceProgressListener());
    }
}
