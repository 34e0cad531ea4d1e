/*
 * Round-trips a generated one-second tone through the Speex wrapper and compares energy, with true
 * at 8000 Hz and false at 16000 Hz, then runs the preprocessor on a buffer that is not whole
 * frames. Each check gives one 64-byte array to every call as state, closes it, and expects a
 * later call to return 0.
 */
package com.sohu.inputmethod.voice.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Run in Robolectric's sandbox, the one class loader that may load the native library. */
@RunWith(RobolectricTestRunner.class)
public class SpeexIMEInterfaceTest {

    /** One second of a 440 Hz tone with a little noise. */
    private static short[] tone(int rate) {
        short[] s = new short[rate];
        // The fixed seed 7 makes the noise, and so every checked value, the same on each run.
        // Peaks near 6000, plus noise with a deviation of 200, stay far below the short limit of
        // 32767.
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < rate; i++) {
            s[i] = (short) (6000 * Math.sin(2 * Math.PI * 440 * i / rate) + random.nextGaussian() * 200);
        }
        return s;
    }

    private static double rms(short[] s, int from) {
        double sum = 0;
        for (int i = from; i < s.length; i++) {
            sum += (double) s[i] * s[i];
        }
        // For s = {3, 4} and from 0 this gives sqrt((9 + 16) / 2), about 3.54.
        return Math.sqrt(sum / (s.length - from));
    }

    private static void roundTrip(int rate, boolean isMand) {
        SpeexIMEInterface speex = new SpeexIMEInterface();
        byte[] state = new byte[64];
        speex.open(SpeexIMEInterface.DEFAULT_SPEECH_REC_QUALITY, SpeexIMEInterface.DEFAULT_SPEECH_REC_MODE,
                SpeexIMEInterface.DEFAULT_MULTIMEDIA_QUALITY, SpeexIMEInterface.DEFAULT_MULTIMEDIA_MODE, state);
        short[] audio = tone(rate);
        int size = speex.getDestSize(isMand, audio.length, state);
        // The bound is one eighth of the raw size. At 8000 samples, 16000 bytes of PCM allow fewer
        // than 2000 encoded bytes.
        assertTrue(size > 0 && size < audio.length * 2 / 8);
        byte[] encoded = new byte[size];
        assertEquals(size, speex.encodeToRaw(audio, encoded, isMand, state));

        short[] decoded = new short[audio.length];
        assertEquals(audio.length, speex.decodeToRaw(encoded, decoded, isMand, state));
        // Skipping the first tenth of a second (800 samples at 8000 Hz) leaves out the decoder's
        // first output. Energy is compared because a lossy coder does not give back the same
        // samples.
        double ratio = rms(decoded, rate / 10) / rms(audio, rate / 10);
        assertTrue("energy ratio " + ratio, ratio > 0.5 && ratio < 1.5);
        speex.close(state);
        // close zeroes the whole state array, and encoding with it afterwards yields 0 bytes.
        assertArrayEquals(new byte[64], state);
        assertEquals(0, speex.encodeToRaw(audio, encoded, isMand, state));
    }

    @Test
    public void narrowbandSpeechCoderRoundTrip() {
        roundTrip(8000, true);
    }

    @Test
    public void widebandMultimediaCoderRoundTrip() {
        roundTrip(16000, false);
    }

    @Test
    public void preprocessorRunsOverWholeFrames() {
        SpeexIMEInterface speex = new SpeexIMEInterface();
        byte[] dsp = new byte[64];
        speex.dspOpen(0, dsp);
        // 400 samples give 320, so the samples past the last whole frame are dropped.
        assertEquals(320, speex.getDspDestSize(400, dsp));
        short[] in = tone(8000);
        short[] out = new short[400];
        assertEquals(320, speex.startSpeexdsp(java.util.Arrays.copyOf(in, 400), out, dsp));
        assertTrue(rms(java.util.Arrays.copyOf(out, 320), 0) > 0);
        speex.dspClose(dsp);
        assertEquals(0, speex.startSpeexdsp(in, out, dsp));
    }
}
