package com.bravavo.cordova.tts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TTSTest {

    @Test
    public void speakToFileBeforeInitIsRefused() {
        CordovaHost host = new CordovaHost();
        String id = host.exec("speakToFile", "{\"text\":\"Hello\"}");
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.results(id).get(0).getStatus());
        assertEquals("\"ERR_NOT_INITIALIZED\"", host.results(id).get(0).getMessage());
    }
}
