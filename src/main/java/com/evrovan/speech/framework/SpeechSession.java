/*
 * Runs one recognition session as a hub between worker threads. run() builds a Handler on a fresh
 * Looper, waits on a latch until the encoder thread registers its Handler, and only then starts
 * the recorder, so every later message is handled in order on this one thread. Recorded chunks are
 * relayed to the encoder, and each encoded chunk becomes a numbered upload on a new thread. The
 * volatile fields are state that those threads read and write through the getters and setters.
 * Each ending message calls finish(), which stops the encoder, drops queued messages and quits the
 * Looper, so the one callback that follows is the last.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.encode.NetworkHelper;
import com.evrovan.speech.encode.SpeexEncodeThread;
import com.evrovan.speech.encode.VoiceRecorder;
import com.evrovan.speech.encode.VoiceUploader;
import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.utils.DeviceInfo;
import com.evrovan.speech.utils.ResultParser;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * One recognition, run on its own Looper thread: it starts the VoiceRecorder and the
 * SpeexEncodeThread on their own threads, passes each recorded chunk to the encoder, uploads each
 * encoded chunk with its own VoiceUploader, and turns the messages of all three into the
 * listener's callbacks. It ends once, on final results, an error, a status, cancel or destroy.
 *
 * Messages: 1 recording started, 2 recording up, 3 cancel, 4 recorded chunk, 5 encoded chunk,
 * 6 final results, 7 error, 8 destroy, 9 partial results, 10 status.
 */
public class SpeechSession implements Runnable {
    /**
     * Number of result alternatives requested with each upload, and the capacity given to every
     * ResultParser.
     */
    private static final int RESULT_AMOUNT = 5;

    private final CoreControl control;
    private final int sampleRateMode;
    private final int noSpeechTimeout;
    private final int maxDuration;
    private final String appKey;
    private final Context context;
    private final TelephonyManager telephonyManager;
    private final ConnectivityManager connectivityManager;
    private final boolean enableVad;

    /**
     * Created in run() on the session thread, so getHandler() returns null to a caller that asks
     * before run() has started.
     */
    private Handler handler;
    /**
     * Written by the encoder thread through setEncodeHandler and read on the session thread, hence
     * volatile; both chunks and the stop message go through it.
     */
    private volatile Handler encodeHandler;
    /**
     * Opened by the first non-null setEncodeHandler call; run() waits on it before it starts the
     * recorder.
     */
    private final CountDownLatch encoderStarted = new CountDownLatch(1);

    private volatile boolean running;
    /**
     * Set by stopRecording() or finish() and reported as getStopFlag(); resetRecordState() clears
     * it.
     */
    private volatile boolean stopRequested;
    private volatile boolean recordingStopped;
    private volatile boolean noiseDominant;
    private volatile int errorCode;
    private volatile boolean uploading;
    private volatile int responseCode;

    private String imei;
    private String startTime;
    private String networkName;
    private int networkKind;
    private int sampleRateType;
    private String deviceParams;
    private volatile String cookie;

    private ResultParser[] resultParsers;
    private volatile boolean partialResult;
    /**
     * Written by other threads through the setters below; resetSequenceState() starts the
     * numbering at 0 with nextSequenceNo 1.
     */
    private volatile int lastSequenceNo;
    private volatile int currentSequenceNo;
    private volatile int nextSequenceNo;
    private volatile int sequenceCount;

    /**
     * Only stores the configuration; nothing starts until run() executes on a thread of its own.
     */
    public SpeechSession(CoreControl control, int sampleRateMode, int audioSource, int noSpeechTimeout,
                         int maxDuration, int bufferCount, int retryCount, int speechThreshold,
                         int volumeThreshold, int silenceThreshold, String appKey, Context context,
                         TelephonyManager telephonyManager, ConnectivityManager connectivityManager,
                         boolean networkAllowed, boolean debugEnabled, String audioDirPath, int audioLimit,
                         boolean saveAudioEnabled, boolean enableVad) {
        this.control = control;
        this.sampleRateMode = sampleRateMode;
        this.noSpeechTimeout = noSpeechTimeout;
        this.maxDuration = maxDuration;
        this.appKey = appKey;
        this.context = context;
        this.telephonyManager = telephonyManager;
        this.connectivityManager = connectivityManager;
        this.enableVad = enableVad;
    }

    @Override
    public void run() {
        // prepare must come before the Handler is created, because the Handler binds to this
        // thread's Looper; it throws on a thread that already has one, so run() needs a fresh
        // thread.
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every message, from whichever thread sent it, is handled here on the Looper
                // thread, so handleMessage never runs concurrently with itself.
                SpeechSession.this.handleMessage(msg);
            }
        };
        // Set before any worker thread starts, so isRunning() is already true when they first
        // check it.
        running = true;
        // The start time in milliseconds, kept as a string, is passed to every uploader and
        // identifies this session.
        startTime = String.valueOf(System.currentTimeMillis());
        imei = new NetworkHelper(telephonyManager, connectivityManager, context).getDeviceId();
        // refreshCookie() builds on deviceParams, so it must not be called before this line has
        // run.
        deviceParams = DeviceInfo.buildQueryParams(context, telephonyManager, connectivityManager);

        // Sample rate modes 0 (8000 Hz) and 1 (16000 Hz) are the recorder's record types 1 and 2.
        VoiceRecorder recorder = new VoiceRecorder(sampleRateMode + 1, telephonyManager, true, this,
                connectivityManager, context);
        // sampleRateType is read once, here; it is 0, the field's default, unless
        // setSampleRateType ran earlier.
        new Thread(new SpeexEncodeThread(sampleRateType, this)).start();
        try {
            // Chunks go to the encoder's Handler, so the recorder starts once the encoder has one.
            encoderStarted.await();
        } catch (InterruptedException e) {
            // On interrupt, run() returns without starting the recorder or the loop, so no
            // listener callback follows.
            return;
        }
        // Started only after the latch opens, so the first recorded chunk already finds
        // encodeHandler set.
        new Thread(recorder).start();
        // Blocks here, dispatching messages, until finish() quits the Looper.
        Looper.loop();
    }

    @SuppressWarnings("unchecked")
    private void handleMessage(Message msg) {
        // Fetched again for each message rather than cached when the session starts.
        OutsideCallListener listener = control.getRecognizingListener();
        switch (msg.what) {
            case 1:
                listener.onReadyForSpeech(new Bundle());
                break;
            case 2:
                listener.onBeginningOfSpeech();
                break;
            case 4:
                short[] chunk = (short[]) msg.obj;
                listener.onRmsChanged(rms(chunk));
                listener.onBufferReceived(chunk);
                Handler encoder = encodeHandler;
                if (encoder != null) {
                    // The chunk's arg1 is passed on unchanged, with the same array that the
                    // listener has just received.
                    encoder.obtainMessage(0, msg.arg1, 0, chunk).sendToTarget();
                }
                break;
            case 5:
                // A negative arg1 marks the encoder's last chunk; upload() then sends a negative
                // sequence number, and recordingStopped turns true only at this point.
                boolean last = msg.arg1 < 0;
                upload((byte[]) msg.obj, last);
                if (last) {
                    recordingStopped = true;
                    listener.onEndOfSpeech((String) null);
                }
                break;
            case 9:
                listener.onPartResults((List<List<String>>) msg.obj);
                break;
            case 6:
                // finish() runs before the callback, so the session already reports not running
                // and the Looper is quitting when the listener learns of the end.
                finish();
                listener.onResults((List<List<String>>) msg.obj);
                break;
            case 7:
                finish();
                // With arg1 0, the end is reported as a quiet quit, so onError never receives 0.
                if (msg.arg1 == 0) {
                    // stopped before recording began
                    listener.onQuitQuietly(0);
                } else {
                    listener.onError(msg.arg1);
                }
                break;
            case 10:
                finish();
                // arg1 is passed through unchanged as the quiet-quit info.
                listener.onQuitQuietly(msg.arg1);
                break;
            case 3:
                finish();
                // tells the server that this recognition is cancelled
                new Thread(newUploader(0, null, "1", true)).start();
                // The cancel upload runs on its own thread, so the listener hears of the quit
                // without waiting for it.
                listener.onQuitQuietly(0);
                break;
            case 8:
                // Destroy ends the session without any listener callback.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sums squares in double so that squares of up to 32768² cannot overflow. For example, samples
     * {3, -4} give sqrt((9 + 16) / 2) ≈ 3.54, and an empty chunk gives 0 instead of NaN.
     */
    private static float rms(short[] chunk) {
        double sum = 0;
        for (short s : chunk) {
            sum += (double) s * s;
        }
        return chunk.length == 0 ? 0 : (float) Math.sqrt(sum / chunk.length);
    }

    /** Uploads numbered 1, 2, 3..., the last one negative. */
    private void upload(byte[] encoded, boolean last) {
        // The pre-increment makes the first upload number 1; with two chunks already uploaded, a
        // last chunk becomes 3 and is sent as -3.
        int sequenceNo = ++sequenceCount;
        new Thread(newUploader(last ? -sequenceNo : sequenceNo, encoded, "0", false)).start();
    }

    private VoiceUploader newUploader(int sequenceNo, byte[] voice, String cancelFlag, boolean finished) {
        // The voice length follows the array, so the cancel path's null voice sends a length of 0.
        return new VoiceUploader(imei, appKey, "0", "0", startTime, sequenceNo, voice == null ? 0 : voice.length,
                String.valueOf(RESULT_AMOUNT), cancelFlag, voice, finished, this, 0);
    }

    /** Ends the session: the recorder, the encoder and this Looper stop. */
    private void finish() {
        running = false;
        // Setting this flag is the same request stopRecording() makes of the recorder.
        stopRequested = true;
        Handler encoder = encodeHandler;
        if (encoder != null) {
            // Message 1 asks the encoder to stop, while its chunks travel as message 0.
            encoder.obtainMessage(1).sendToTarget();
        }
        // Drops queued messages, such as chunks still waiting, so nothing is handled after the
        // ending callback.
        handler.removeCallbacksAndMessages(null);
        // quit() lets the current handleMessage finish, so the callback made after finish() still
        // runs; loop() then returns and the thread ends.
        Looper.myLooper().quit();
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isRecordingStopped() {
        return recordingStopped;
    }

    /** Asks the recorder to stop; it sends what it has read as the last chunk. */
    public void stopRecording() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    /** Seconds of audio the voice activity detector keeps. */
    public int getVadStartSetting() {
        // Returns the same value as getMaxRecordSeconds().
        return maxDuration;
    }

    /** Whether the detector ends the recording after the speech. */
    public boolean getVadEndSetting() {
        return enableVad;
    }

    public int getMaxRecordSeconds() {
        return maxDuration;
    }

    public void setEncodeHandler(Handler encodeHandler) {
        this.encodeHandler = encodeHandler;
        // A null handler is stored but leaves the latch closed, so run() keeps waiting.
        if (encodeHandler != null) {
            encoderStarted.countDown();
        }
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setNoiseDominant(boolean noiseDominant) {
        this.noiseDominant = noiseDominant;
    }

    public String getImei() {
        return imei;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkKind(int networkKind) {
        this.networkKind = networkKind;
    }

    public void setSampleRateType(int sampleRateType) {
        this.sampleRateType = sampleRateType;
    }

    public void resetRecordState() {
        stopRequested = false;
        recordingStopped = false;
        noiseDominant = false;
        errorCode = 0;
    }

    public void resetUploadState() {
        uploading = false;
        responseCode = 0;
    }

    public void resetResultState() {
        // one slot for each possible upload: a chunk holds at least 20 ms of audio
        resultParsers = new ResultParser[maxDuration * 50 + 1];
        for (int i = 0; i < resultParsers.length; i++) {
            resultParsers[i] = new ResultParser(RESULT_AMOUNT);
        }
        partialResult = false;
    }

    public void resetSequenceState() {
        lastSequenceNo = 0;
        currentSequenceNo = 0;
        // nextSequenceNo starts at 1 because upload() numbers from 1.
        nextSequenceNo = 1;
        sequenceCount = 0;
    }

    /** Read timeout of an upload other than the last, in ms. */
    public int getTimeout() {
        return noSpeechTimeout;
    }

    public int getLastSequenceNo() {
        return lastSequenceNo;
    }

    public void setLastSequenceNo(int lastSequenceNo) {
        this.lastSequenceNo = lastSequenceNo;
    }

    public void setCurrentSequenceNo(int currentSequenceNo) {
        this.currentSequenceNo = currentSequenceNo;
    }

    /** The HTTP status of the last upload's answer, 0 before it came. */
    public int getResponseState() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The device's query parameters with a new random id. */
    public void refreshCookie() {
        // Each call makes a new cookie; getCookie() returns null before the first call.
        cookie = DeviceInfo.appendRandomId(deviceParams);
    }

    public String getCookie() {
        return cookie;
    }

    public String getVersion() {
        return DeviceInfo.getVersionName();
    }

    /** 0: narrowband speech coder at 8000 Hz, 1: wideband multimedia coder at 16000 Hz. */
    public int getFormat() {
        return sampleRateType;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public int getStopFlag() {
        // Returns 1 once stopRecording() or finish() has run, and 0 again after
        // resetRecordState().
        return stopRequested ? 1 : 0;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public ResultParser[] getResultParsers() {
        return resultParsers;
    }

    public int getNextSequenceNo() {
        return nextSequenceNo;
    }

    public void setNextSequenceNo(int nextSequenceNo) {
        this.nextSequenceNo = nextSequenceNo;
    }

    public boolean hasPartialResult() {
        return partialResult;
    }

    public void setHasPartialResult(boolean partialResult) {
        this.partialResult = partialResult;
    }

    public int getSequenceCount() {
        return sequenceCount;
    }
}
