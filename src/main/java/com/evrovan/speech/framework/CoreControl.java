/*
 * Coordinates speech recognition for client code: it holds the session settings, starts a
 * SpeechSession on a new thread and later controls it by calling it or posting messages to its
 * handler. The constructor copies all settings, looks up the telephony and connectivity services
 * and shows a warning toast when the audio directory is empty or the shared network-error file
 * path stays unset. startListening checks connectivity first and reports ERROR_NETWORK_UNAVAILABLE
 * to the listener instead of starting. stopListening, cancelListening and destroy act on the most
 * recently started session. The error codes are shared; SpeexEncodeThread sends several of them.
 */
package com.evrovan.speech.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.evrovan.speech.encode.NetworkHelper;
import com.evrovan.speech.listener.OutsideCallListener;
import com.evrovan.speech.utils.CommonUtils;

/**
 * The managing class of the speech recognizer, which
 * handles the coordination between user and the speech
 * recognizer.
 */

public class CoreControl {
    // -----------------------
    // ----- Error code -----
    // -----------------------

    /**
     * Network timeout error.
     */
    public final static int ERROR_NETWORK_TIMEOUT = 1;
    /**
     * Server error.
     */
    public final static int ERROR_NETWORK_STATUS_CODE = 2;
    /**
     * Audio error.
     */
    public final static int ERROR_AUDIO = 3;
    /**
     * Server error
     */
    public final static int ERROR_SERVER = 4;
    public final static int ERROR_CLIENT = 5;

    /**
     * SpeexEncodeThread sends this when the detector's pending count exceeds 300 without activity,
     * or when preprocessing fails on a chunk with negative arg1.
     */
    public final static int ERROR_SPEECH_TIMEOUT = 6;
    public final static int ERROR_NO_MATCH = 7;
    public final static int ERROR_RECOGNIZER_BUSY = 8;
    /**
     * Insufficient permission error.
     */
    public final static int ERROR_INSUFFICIENT_PERMISSIONS = 9;
    /**
     * SpeexEncodeThread.sendError always puts this in arg1 and the specific code, such as
     * ERROR_SERVER, in arg2.
     */
    public final static int ERROR_PREPROCESS = 10;
    /**
     * Network unavailable.
     */
    public final static int ERROR_NETWORK_UNAVAILABLE = 11;
    /**
     * Network protocol error.
     */
    public final static int ERROR_NETWORK_PROTOCOL = 12;
    /**
     * Network IO error.
     */
    public final static int ERROR_NETWORK_IO = 13;

    public final static int ERROR_NETWORK_CONN = 14;

    /**
     * SpeexEncodeThread sends this when the pending count exceeds 100 without activity before any
     * non-zero sample has arrived.
     */
    public final static int ERROR_AUDIO_FORBIDDEN = 15;

    // ---------------------------
    // ----- Private members -----
    // ---------------------------

    private String audioDirPath = "";
    /**
     * These settings are copied from the constructor and passed unchanged to each SpeechSession
     * made by startListening.
     */
    private Context context;
    private int audioSource;
    private int noSpeechTimeout;
    private int maxDuration;
    private int bufferCount;
    private int retryCount;
    private int speechThreshold;
    private int volumeThreshold;
    private int silenceThreshold;
    private String appKey;
    private boolean networkAllowed;
    private boolean debugEnabled;
    private int sampleRateMode;

    private int audioLimit;

    private boolean saveAudioEnabled = false;
    private boolean enableVad = true;

    // Speech session run on a separate thread
    private SpeechSession listeningTask;
    private Handler mainProcessHandler;

    /**
     * Both are looked up from the context in the constructor; destroy clears telephonyManager but
     * not connectivityManager.
     */
    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;

    // OutsideCallListener for external outlet
    private OutsideCallListener recognizingListener;

    /**
     * context must be non-null, because toasts and system-service lookups use it at once. An empty
     * or null dirPathOfAudio is stored as given and only triggers a warning toast.
     */
    public CoreControl(int sampleRateMode,
                       int audioSource,
                       int noSpeechTimeout,
                       int maxDuration,
                       int bufferCount,
                       int retryCount,
                       int speechThreshold,
                       int volumeThreshold,
                       int silenceThreshold,
                       String appKey,
                       Context context,

                       boolean networkAllowed,
                       String networkAudioErrFileDir,
                       boolean debugEnabled,
                       String dirPathOfAudio,
                       int audioLimit,
                       boolean saveAudioEnabled,
                       boolean enableVad) {
        this.sampleRateMode = sampleRateMode;
        this.audioSource = audioSource;
        this.noSpeechTimeout = noSpeechTimeout;
        this.maxDuration = maxDuration;
        this.bufferCount = bufferCount;
        this.retryCount = retryCount;
        this.speechThreshold = speechThreshold;
        this.volumeThreshold = volumeThreshold;
        this.silenceThreshold = silenceThreshold;
        this.appKey = appKey;
        this.context = context;

        this.audioLimit = audioLimit;
        this.saveAudioEnabled =  saveAudioEnabled;
        this.enableVad = enableVad;

        this.audioDirPath = dirPathOfAudio;

        if (dirPathOfAudio == null || dirPathOfAudio.length() == 0) {
            Toast.makeText(this.context, "Please set dirPathOfAudio", Toast.LENGTH_SHORT).show();
        }

        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The path is a static shared by all instances, so networkAudioErrFileDir is used only
        // while it is unset; later instances keep the first path.
        if (CommonUtils.sNetworkAudioErrFilePath == null) {
            CommonUtils.setDirPathForNetworkAudioErrFile(networkAudioErrFileDir, this.context.getPackageName());
        }

        // Read again after the setter; if it is still null, only a toast is shown and construction
        // continues.
        if (CommonUtils.sNetworkAudioErrFilePath == null) {
            Toast.makeText(this.context, "Please set network_audio_err_file_dir",
                    Toast.LENGTH_SHORT).show();
        }

        this.networkAllowed = networkAllowed;
        this.debugEnabled = debugEnabled;
    }

    /**
     * Cancels current voice recognition session.
     */
    public void cancelListening() {
        // Acts only on a session that exists, has a handler and is running. If recording is still
        // on, it is stopped and the calling thread sleeps one second before message 3 is posted.
        if (listeningTask != null && listeningTask.getHandler() != null && listeningTask.isRunning()) {
            if (!listeningTask.isRecordingStopped()) {
                listeningTask.stopRecording();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Re-checked after the sleep, since the session may have stopped running or been
            // replaced meanwhile.
            if (listeningTask != null && listeningTask.getHandler() != null && listeningTask.isRunning()) {
                listeningTask.getHandler().obtainMessage(3).sendToTarget();
            }
        }
    }

    /**
     * Destroys the instance.
     */
    public void destroy() {
        // Pending callbacks and messages are removed first, so message 8 is not queued behind
        // earlier work.
        if (listeningTask != null && listeningTask.getHandler() != null && listeningTask.isRunning()) {
            listeningTask.getHandler().removeCallbacksAndMessages(null);
            listeningTask.getHandler().obtainMessage(8).sendToTarget();
        }
        // References are dropped even when no session was running.
        listeningTask = null;
        mainProcessHandler = null;
        telephonyManager = null;
    }

    /**
     * Returns the user's recognizing listener.
     * @return recognizer_listener Recognizer callback/feedback listener for
     *                             client side API callers.
     */
    public OutsideCallListener getRecognizingListener() {
        return recognizingListener;
    }

    /**
     * For the engine handler from inside the UI thread.
     */
    public void setMainProcessHandler(Handler mainHandler) {
        this.mainProcessHandler = mainHandler;
    }

    /**
     * Sets the user's recognizing listener.
     */
    public void setRecognizingListener(OutsideCallListener recognizingListener) {
        this.recognizingListener = recognizingListener;
    }

    /**
     * With no connection, onError is called synchronously and no session starts, so the listener
     * must be set before this call.
     */
    public void startListening() {
        if (!NetworkHelper.isNetworkConnected(connectivityManager)) {
            recognizingListener.onError(ERROR_NETWORK_UNAVAILABLE);
        } else {
            listeningTask = new SpeechSession(this, sampleRateMode, audioSource, noSpeechTimeout, maxDuration, bufferCount, retryCount, speechThreshold, volumeThreshold, silenceThreshold, appKey, context, telephonyManager, connectivityManager, networkAllowed, debugEnabled, audioDirPath, audioLimit, saveAudioEnabled, enableVad);
            try {
                // The session runs on a new thread and this method returns at once.
                new Thread(listeningTask).start();
            } catch (IllegalThreadStateException itse) {
                itse.printStackTrace();
            }
        }
    }

    public void stopListening() {
        // Unlike cancelListening, it neither checks that the session is running nor waits.
        if (listeningTask != null) {
            listeningTask.stopRecording();
        }
    }
}
