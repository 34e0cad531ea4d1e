/*
 * Tests CoreControl end to end against the speech server and error log receiver started before
 * each test, feeding synthetic microphone samples built by phrase. Each scenario starts listening
 * with a PrintingListener, waits on its done latch and checks the recorded event strings. The
 * scenarios cover the normal event order, stopping, cancelling, destroying and the error codes.
 * They also cover the error log written after a failed request and sent with a later successful
 * one, and one test drives FrameBuffer directly.
 */
package com.evrovan.speech.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrovan.speech.example.SpeechExample;
import com.evrovan.speech.example.SpeechExample.PrintingListener;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.utils.FrameBuffer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.ErrorLogReceiver;
import stubs.SpeechServer;

@RunWith(RobolectricTestRunner.class)
public class CoreControlTest {
    private SpeechServer server;
    private ErrorLogReceiver receiver;

    /** 0.3 s of low noise, then seconds of a voiced, syllable-modulated signal at 16000 Hz. */
    static short[] phrase(double seconds, double amplitude) {
        // The fixed seed makes calls with equal arguments return equal samples. lead is 4800
        // samples, 0.3 s at 16000 Hz, of noise only. After it, the envelope |sin(4πt)| gives four
        // humps per second over partials at 310, 1230 and 2570 Hz, weighted 1, 0.6 and 0.3. With
        // amplitude 8000, the peaks stay under 1.9 × 8000 = 15200 and the noise has a standard
        // deviation of 40.
        Random random = new Random(3);
        int lead = 4800;
        short[] s = new short[lead + (int) (seconds * 16000)];
        for (int i = 0; i < s.length; i++) {
            double t = i / 16000.0;
            double voice = i < lead ? 0 : Math.abs(Math.sin(Math.PI * 4 * t))
                    * (Math.sin(2 * Math.PI * 310 * t) + 0.6 * Math.sin(2 * Math.PI * 1230 * t)
                    + 0.3 * Math.sin(2 * Math.PI * 2570 * t));
            s[i] = (short) (amplitude * voice + random.nextGaussian() * amplitude / 200);
        }
        return s;
    }

    @Before
    public void startServers() throws Exception {
        server = SpeechServer.start();
        receiver = ErrorLogReceiver.start();
        // Clears the static path so that each test reads only the path set during its own run.
        CommonUtils.sNetworkAudioErrFilePath = null;
    }

    /** Starts listening with a new PrintingListener. */
    private static CoreControl start(short[] microphone, double speed) {
        // The listener is set before startListening so that no early event is missed.
        CoreControl control = SpeechExample.newCoreControl(SpeechExample.host(microphone, speed));
        control.setRecognizingListener(new PrintingListener());
        control.startListening();
        return control;
    }

    private PrintingListener listen(short[] microphone, double speed, long stopAfterMs) throws Exception {
        // A stopAfterMs of 0 or less lets the input play out. The test fails if done is not
        // counted down within 30 s.
        CoreControl control = start(microphone, speed);
        PrintingListener listener = (PrintingListener) control.getRecognizingListener();
        if (stopAfterMs > 0) {
            Thread.sleep(stopAfterMs);
            control.stopListening();
        }
        assertTrue(listener.done.await(30, TimeUnit.SECONDS));
        return listener;
    }

    private static List<String> starting(List<String> events, String prefix) {
        List<String> found = new ArrayList<String>();
        for (String e : events) {
            if (e.startsWith(prefix)) {
                found.add(e);
            }
        }
        return found;
    }

    @Test
    public void recognisesPhraseWithPartialResultsInPacketOrder() throws Exception {
        // Speed 2 with no stop. Partial results must be numbered from packet 1 upward without
        // gaps, and end of speech must come before the final results.
        List<String> events = listen(phrase(2, 8000), 2, 0).events;
        assertEquals("ready for speech", events.get(0));
        assertEquals("beginning of speech", events.get(1));
        List<String> partial = starting(events, "partial results");
        assertTrue(partial.size() >= 3);
        for (int i = 0; i < partial.size(); i++) {
            assertTrue(partial.get(i), partial.get(i).startsWith("partial results [[packet " + (i + 1) + ": "));
        }
        String last = events.get(events.size() - 1);
        assertTrue(last, last.matches("results \\[\\[\\d+ packets: \\d+ ms, level \\d+\\]\\]"));
        // For "results [[12 packets: 2000 ms, level 40]]" this gives 12.
        int packets = Integer.parseInt(last.replaceAll("results \\[\\[(\\d+) packets.*", "$1"));
        assertTrue(packets > partial.size());
        assertTrue(events.indexOf("end of speech") < events.size() - 1);
    }

    @Test
    public void speechOnsetKeepsEverySampleBeforeIt() {
        // Feeds the phrase in 4000-sample chunks and, after each chunk, drains readChunk(320)
        // until it returns null. The output must then be one unbroken copy of the input from some
        // offset, and longer than one second at 16000 Hz.
        short[] input = phrase(2, 8000);
        FrameBuffer buffer = new FrameBuffer(16, 16000, 30, 50, 480, 160, 13, 0.0025, 10.0, 0.0, 8, 30, true);
        short[] out = new short[input.length];
        int n = 0;
        for (int at = 0; at < input.length; at += 4000) {
            short[] chunk = Arrays.copyOfRange(input, at, Math.min(at + 4000, input.length));
            buffer.process(chunk, chunk.length);
            for (short[] read; (read = buffer.readChunk(320)) != null; n += read.length) {
                System.arraycopy(read, 0, out, n, read.length);
            }
        }
        int start = 0;
        // Finds the first input offset whose next 64 samples equal the first 64 output samples.
        while (!Arrays.equals(Arrays.copyOfRange(input, start, start + 64), Arrays.copyOf(out, 64))) {
            start++;
        }
        assertTrue(n > 16000);
        assertArrayEquals(Arrays.copyOfRange(input, start, start + n), Arrays.copyOf(out, n));
    }

    @Test
    public void stopInMidPhraseStillEndsInResults() throws Exception {
        // A 20 s phrase stopped after 1500 ms of real time must still end in results, and those
        // results must cover under 3000 ms of audio.
        List<String> events = listen(phrase(20, 8000), 1, 1500).events;
        String last = events.get(events.size() - 1);
        assertTrue(last, last.startsWith("results [["));
        int ms = Integer.parseInt(last.replaceAll(".*packets: (\\d+) ms.*", "$1"));
        assertTrue("heard " + ms + " ms", ms < 3000);
    }

    @Test
    public void cancelAndDestroyEndWithoutResults() throws Exception {
        // The 3 s server delay keeps any answer from arriving before the cancel at 1 s. The later
        // 2 s wait checks that no answer turns up after the cancel, and the server must count
        // exactly one cancel.
        server.setDelay(3000);
        CoreControl control = start(phrase(20, 8000), 1);
        PrintingListener listener = (PrintingListener) control.getRecognizingListener();
        Thread.sleep(1000);
        control.cancelListening();
        assertTrue(listener.done.await(5, TimeUnit.SECONDS));
        assertEquals("quit quietly 0", listener.events.get(listener.events.size() - 1));
        Thread.sleep(2000);
        assertTrue(starting(listener.events, "results").isEmpty());
        assertTrue(starting(listener.events, "partial").isEmpty());
        assertEquals(1, server.getCancels());

        // The same control is reused with a new listener. After destroy, that listener's done
        // latch must stay open for 4 s with no results.
        PrintingListener second = new PrintingListener();
        control.setRecognizingListener(second);
        control.startListening();
        Thread.sleep(1000);
        control.destroy();
        assertFalse(second.done.await(4, TimeUnit.SECONDS));
        assertTrue(starting(second.events, "results").isEmpty());
    }

    @Test
    public void errorsReachOnError() throws Exception {
        Application app = SpeechExample.host(phrase(1, 8000), 2);
        // There is no active network, and both Wi-Fi and mobile are disconnected. The error must
        // already be the first event when startListening returns, since nothing is awaited.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        CoreControl control = SpeechExample.newCoreControl(app);
        PrintingListener offline = new PrintingListener();
        control.setRecognizingListener(offline);
        control.startListening();
        assertEquals("error " + CoreControl.ERROR_NETWORK_UNAVAILABLE, offline.events.get(0));

        // Empty input, ten seconds of noise with a standard deviation of 30, and a phrase at
        // amplitude 60 must each end in their own error code.
        assertEquals("error " + CoreControl.ERROR_AUDIO_FORBIDDEN, last(listen(new short[0], 4, 0)));
        short[] noise = new short[16000 * 10];
        Random random = new Random(5);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = (short) (random.nextGaussian() * 30);
        }
        assertEquals("error " + CoreControl.ERROR_SPEECH_TIMEOUT, last(listen(noise, 4, 0)));
        assertEquals("error " + CoreControl.ERROR_NO_MATCH, last(listen(phrase(2, 60), 2, 0)));
    }

    private static String last(PrintingListener listener) {
        return listener.events.get(listener.events.size() - 1);
    }

    @Test
    public void serverFailureIsLoggedAndLogIsSentOnWifi() throws Exception {
        // Status 500 makes the request fail. The log line must then carry a tab-separated 2 and
        // the retry message.
        server.setStatus(500);
        assertEquals("error " + CoreControl.ERROR_NETWORK_STATUS_CODE, last(listen(phrase(2, 8000), 2, 0)));
        File log = new File(CommonUtils.sNetworkAudioErrFilePath);
        String lines = new String(Files.readAllBytes(log.toPath()));
        assertTrue(lines, lines.contains("\t2\t") && lines.contains("status code:500 and send again over 3times"));

        server.setStatus(200);
        // Whole copies of the log are appended until it reaches at least 10 × 1024 bytes. The next
        // successful run must send it byte for byte and delete it within 50 × 100 ms = 5 s.
        StringBuilder big = new StringBuilder(lines);
        while (big.length() < 10 * 1024) {
            big.append(lines);
        }
        Files.write(log.toPath(), big.toString().getBytes());
        assertTrue(last(listen(phrase(2, 8000), 2, 0)).startsWith("results"));
        for (int i = 0; i < 50 && log.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(log.exists());
        assertEquals(big.toString(), new String(receiver.getReceived()));
    }
}
