/*
 * Runs the library end to end on the JVM. main passes its arguments through a system property to a
 * JUnit run of the single test. The test fakes a device with Wi-Fi, granted permissions and a WAV
 * microphone, starts SpeechServer and ErrorLogReceiver, then waits for the listener to report an
 * end, optionally stopping first. The exit status is 0 only when the test passes.
 */
package com.evrovan.speech.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.evrovan.speech.framework.CoreControl;
import com.evrovan.speech.listener.OutsideCallListener;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.ErrorLogReceiver;
import stubs.SpeechServer;

/**
 * The speech library's example: builds CoreControl with the app's Context inside Robolectric,
 * feeds a WAV file (16-bit mono, 16000 Hz) as the microphone, and prints every listener callback.
 * Arguments: WAV file, then optional stop=MS (stopListening after MS ms).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechExample {

    public static void main(String[] args) {
        // JUnit creates the test class itself, so arguments can only reach the test through static
        // state such as this property.
        System.setProperty("example.args", String.join(" ", args));
        // Exits with 1 on any failure, including the 60-second timeout.
        System.exit(new JUnitCore().run(SpeechExample.class).wasSuccessful() ? 0 : 1);
    }

    /** Wi-Fi up, the permissions a device grants, the WAV as microphone. */
    public static Application host(short[] microphone, double speed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes getActiveNetworkInfo report a connected Wi-Fi network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Every AudioRecord created after this point reads the WAV samples at speed times real
        // time.
        ShadowAudioRecord.setSourceProvider(new WavMicrophone(microphone, speed));
        return app;
    }

    public static CoreControl newCoreControl(Application app) {
        return new CoreControl(1, 1, 5000, 30, 10, 3, 0, 0, 0, "example", app, true,
                new File(app.getFilesDir(), "errors").getPath(), false, app.getCacheDir().getPath(), 0, false, true);
    }

    /** Prints each callback; done counts down on results, an error or a quiet quit. */
    public static class PrintingListener implements OutsideCallListener {
        /**
         * Each of the three ending callbacks counts down; the first releases run(), and later ones
         * have no effect.
         */
        public final CountDownLatch done = new CountDownLatch(1);
        /**
         * A concurrent list, because callbacks arrive on the session thread while the test thread
         * may read it.
         */
        public final List<String> events = new CopyOnWriteArrayList<String>();

        void print(String line) {
            events.add(line);
            System.out.println("listener: " + line);
        }

        public void onReadyForSpeech(Bundle params) {
            print("ready for speech");
        }

        public void onBeginningOfSpeech() {
            print("beginning of speech");
        }

        /**
         * RMS values arrive with every chunk and are not printed.
         */
        public void onRmsChanged(float rms) {
        }

        public void onBufferReceived(short[] sound) {
            print("buffer of " + sound.length + " samples");
        }

        public void onEndOfSpeech(String info) {
            print("end of speech");
        }

        public void onEndOfSpeech(byte[] sound) {
            print("end of speech");
        }

        public void onPartResults(List<List<String>> results) {
            print("partial results " + results);
        }

        public void onResults(List<List<String>> results) {
            print("results " + results);
            done.countDown();
        }

        public void onError(int error) {
            print("error " + error);
            done.countDown();
        }

        public void onQuitQuietly(int info) {
            print("quit quietly " + info);
            done.countDown();
        }
    }

    @Test
    public void run() throws Exception {
        // An empty property gives the array {""}, so reading the WAV then fails.
        String[] args = System.getProperty("example.args", "").trim().split("\\s+");
        Application app = host(WavMicrophone.readWav(new File(args[0])), 1);
        SpeechServer.start();
        ErrorLogReceiver.start();
        CoreControl control = newCoreControl(app);
        PrintingListener listener = new PrintingListener();
        // The listener is set before startListening so that it receives the first callbacks.
        control.setRecognizingListener(listener);
        control.startListening();
        // Each stop=MS sleeps MS ms after the previous step and then stops listening; other
        // arguments are ignored. For example, stop=2000 stops about 2 s after startListening.
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            if (arg.startsWith("stop=")) {
                Thread.sleep(Long.parseLong(arg.substring(5)));
                System.out.println("example: stopListening");
                control.stopListening();
            }
        }
        // A timeout fails the test instead of hanging the run.
        if (!listener.done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("no end of recognition within 60 s");
        }
        // destroy is only reached after an end has been reported.
        control.destroy();
    }
}
