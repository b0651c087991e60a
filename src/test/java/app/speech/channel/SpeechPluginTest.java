/*
 * Robolectric tests that drive the plugin through the DartApp harness. Platform and engine queries
 * are answered by method name, setters are answered with null, and an unknown engine method is
 * answered with "(not implemented)". A frame of PCM is also encoded through the native Opus
 * binding.
 */
package app.speech.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.selrarel.libopus.Opus;
import testing.DartApp;

@RunWith(RobolectricTestRunner.class)
public class SpeechPluginTest {

    @Test
    public void answersPlatformQueriesThroughTheEngine() {
        DartApp dart = new DartApp();
        assertEquals("Android", dart.call("getPlatformOS"));
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call("getPlatformVersion"));
        assertEquals("1.5.4.2", dart.call("engineGetSdkVersion"));
        assertEquals(DartApp.DEVICE_ID, dart.call("engineGetDeviceId"));
        assertEquals("(not implemented)", dart.call("engineNoSuchMethod"));
        assertNull(dart.call("engineSetModePath", "/models"));
        assertNull(dart.call("engineSetUserId"));
        assertTrue(dart.names.isEmpty());
    }

    @Test
    public void opusEncodesAToneFrameThroughTheNativeLibrary() {
        new DartApp();
        // 960 mono 16-bit samples at 16 kHz make 60 ms and need 1920 bytes.
        byte[] frame = new byte[1920];
        for (int i = 0; i < 960; i++) {
            // This is a 440 Hz sine at amplitude 8000, inside the short range, and each sample is
            // stored low byte first.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            frame[2 * i] = (byte) s;
            frame[2 * i + 1] = (byte) (s >> 8);
        }
        Opus.init();
        byte[] packet = Opus.encode(frame);
        Opus.release();
        assertTrue(packet.length > 0);
    }
}
