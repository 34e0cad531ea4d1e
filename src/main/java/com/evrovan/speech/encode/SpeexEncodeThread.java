/*
 * Preprocesses and Speex-encodes audio chunks on a looper thread for a SpeechSession. The
 * constructor picks 8 kHz or 16 kHz, builds a FrameBuffer detector and opens the native encoder
 * and DSP state. run() then publishes an EncodeHandler to the session and blocks in the loop. Each
 * what=0 message carries a short[] chunk through preprocess and encodeSamples; encoded bytes
 * return to the session handler as message 5 and errors as message 7. Once end of speech is seen,
 * the thread queues what=1 for itself, which quits the loop and closes the native state.
 */
package com.evrovan.speech.encode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrovan.speech.framework.CoreControl;
import com.evrovan.speech.framework.SpeechSession;
import com.evrovan.speech.utils.FrameBuffer;
import com.evrovan.speech.utils.ProcessResult;
import com.sohu.inputmethod.voice.encode.SpeexIMEInterface;

public class SpeexEncodeThread implements Runnable {

    /** The working Handler of this task */
    private Handler workerHandler;

    /** Reference to the running speech session */
    private SpeechSession engine;

    /** Reference to callback Handler */
    private Handler callbackHandler;

    /** Audio sample rate */
    private int sampleRate;

    /** Frame size of one encoding block */
    private int frameSize;

    /** Flag on preprocessFailed, speexFailed and encodeFailed */
    private boolean preprocessFailed = false;
    /**
     * processAndEncode clears all three flags at the start of each call, so they describe only the
     * latest chunk.
     */
    private boolean speexFailed = false;
    private boolean encodeFailed = false;

    SpeexIMEInterface speexInterface = null;

    /**
     * Neither handle is passed to a later call; release resets both to zero.
     */
    private long dspHandle = 0;
    private long encodeHandle = 0;

    /**
     * Set true only in run(); a what=1 message clears it, after which handleMessage drops every
     * message.
     */
    private boolean running = false;

    private FrameBuffer detector;
    /**
     * Holds the latest detector.process result; only its ready, stopped and active fields are
     * read.
     */
    private ProcessResult vadResult;

    /** Flag on end of speech */
    private boolean endOfSpeech;

    /** Flag on leading silence */
    private boolean leadingSilence = true;

    private boolean narrowband = false;

    private int dspMode;
    /**
     * Both 64-byte buffers are passed to open or dspOpen and then to every later native call on
     * the same encoder or DSP.
     */
    byte[] encodeState = new byte[64];
    byte[] dspState = new byte[64];

    /**
     * A sampleRateMode other than 0 selects 16 kHz. The session's handler is captured here, so
     * setCallbackHandler is needed only to replace it.
     */
    public SpeexEncodeThread(int sampleRateMode, SpeechSession engine) {
        this.engine = engine;

        this.callbackHandler = engine.getHandler();
        speexInterface = new SpeexIMEInterface();

        if (sampleRateMode == 0) {
            sampleRate = 8000;
        } else {
            sampleRate = 16000;
        }
        // 20 ms of samples: 8000 * 0.02 = 160, or 16000 * 0.02 = 320; preprocess reads frames of
        // this size.
        frameSize = (int) (sampleRate * 0.02);

        endOfSpeech = false;

        // The two computed arguments are 30 ms and 10 ms of samples, 240 and 80 at 8 kHz or 480
        // and 160 at 16 kHz; the last two come from the session's VAD settings.
        detector = new FrameBuffer(16,
                sampleRate,
                30,
                50,
                (int) (sampleRate * 0.03),
                (int) (sampleRate * 0.01),
                13,
                0.0025,
                10.0,
                0.0,
                8,
                this.engine.getVadStartSetting(), this.engine.getVadEndSetting()
        );

        encodeHandle = speexInterface.open(SpeexIMEInterface.DEFAULT_SPEECH_REC_QUALITY,
                SpeexIMEInterface.DEFAULT_SPEECH_REC_MODE, SpeexIMEInterface.DEFAULT_MULTIMEDIA_QUALITY,
                SpeexIMEInterface.DEFAULT_MULTIMEDIA_MODE, encodeState);
        dspMode = 1;
        if (8000 == sampleRate) {
            dspMode = 0;
            narrowband = true;
        }
        dspHandle = speexInterface.dspOpen(dspMode, dspState);
        running = false;
    }

    /**
     * Encodes an audio chunk
     */
    void handleMessage(Message message) {
        if (!running) return;

        short[] audioBuffer;
        byte[] encoded;

        switch (message.what) {
            case 0:
                if (endOfSpeech) {
                    break;
                }

                audioBuffer = (short[]) message.obj;

                encoded = processAndEncode(audioBuffer);
                // Runs after processAndEncode, so the first chunk holding a non-zero sample is
                // still preprocessed as leading silence; only later chunks see the flag cleared.
                if (leadingSilence) {
                    for (int i = 0; i < audioBuffer.length; i++) {
                        if (audioBuffer[i] != 0) {
                            leadingSilence = false;
                            break;
                        }
                    }
                }

                // Encoded bytes go out only while the session runs. Otherwise at most one error is
                // sent: a preprocess failure on a chunk with negative arg1 becomes a speech
                // timeout, then a speex or encode failure becomes ERROR_SERVER.
                if (encoded != null && callbackHandler != null && engine != null && engine.isRunning()) {
                    Message engine_msg = callbackHandler.obtainMessage(5);
                    engine_msg.obj = encoded;
                    engine_msg.arg1 = message.arg1;
                    // A positive arg1 on the chunk that ended speech is negated, e.g. 7 goes out
                    // as -7; later chunks are skipped, so no chunk is sent after it.
                    if (engine_msg.arg1 > 0 && endOfSpeech) {
                        engine_msg.arg1 = -engine_msg.arg1;
                    }
                    engine_msg.sendToTarget();
                } else if (preprocessFailed && message.arg1 < 0) {
                    sendSpeechTimeout();
                } else if (speexFailed) {
                    sendError(CoreControl.ERROR_SERVER);
                } else if (encodeFailed) {
                    sendError(CoreControl.ERROR_SERVER);
                }

                // Queued chunks are dropped and what=1 is queued so the thread shuts itself down.
                if (endOfSpeech) {
                    workerHandler.removeMessages(0);
                    workerHandler.obtainMessage(1).sendToTarget();

                }
                break;

            case 1:
                // Quitting lets run() return; release then closes native state and detaches the
                // handler from the session.
                Looper.myLooper().quit();
                running = false;
                release();
                break;

            default:
                // Ignore any other messages.
                break;
        }
    }

    /**
     * Perform preprocess and encoding of an audio chunk
     */
    private byte[] processAndEncode(short[] audioBuffer) {
        short[] preprocessedAudio;
        byte[] encodedAudio = null;

        preprocessFailed = false;
        speexFailed = false;
        encodeFailed = false;

        // A null buffer returns null without setting any flag.
        if (audioBuffer != null) {
            preprocessedAudio = preprocess(audioBuffer);
            if (preprocessedAudio == null) {
                preprocessFailed = true;
            } else {
                // Encode data
                encodedAudio = encodeSamples(preprocessedAudio, preprocessedAudio.length);
                if (encodedAudio == null) {
                    encodeFailed = true;
                }
            }
        }
        return encodedAudio;
    }

    /**
     * The actual raw encoding of audio
     */
    private byte[] encodeSamples(short[] audioBuffer, int offset) {
        byte[] encodedAudio;

        // offset receives the frame's sample count; a zero count yields null, which
        // processAndEncode records as encodeFailed.
        if (audioBuffer == null || offset == 0) {
            encodedAudio = null;
        } else {
            encodedAudio = new byte[speexInterface.getDestSize(narrowband, offset, encodeState)];
            speexInterface.encodeToRaw(audioBuffer, encodedAudio, narrowband, encodeState);
        }
        return encodedAudio;
    }

    /**
     * Reached only from what=1. It closes the DSP before the encoder, then nulls every reference,
     * so each send method finds callbackHandler null and sends nothing.
     */
    private void release() {
        detector = null;
        vadResult = null;

        speexInterface.dspClose(dspState);
        dspState = null;
        dspHandle = 0;

        speexInterface.close(encodeState);

        encodeState = null;
        encodeHandle = 0;
        speexInterface = null;

        engine.setEncodeHandler(null);
        engine = null;
        callbackHandler = null;
        workerHandler = null;
    }

    /**
     * Runs voice activity detection on the samples and returns the next
     * frame to encode, or null when no frame is available.
     */
    private short[] preprocess(short[] audioBuffer) {
        short[] preprocessedAudio = null;
        if (audioBuffer != null) {
            int read = audioBuffer.length;
            // Every chunk is fed to the detector, but a frame is returned only when the result is
            // ready; otherwise null comes back, which processAndEncode records as
            // preprocessFailed.
            vadResult = detector.process(audioBuffer, read);
            if (vadResult.ready) {
                endOfSpeech = vadResult.stopped;
                if (endOfSpeech) {
                    engine.setErrorCode(0);
                    engine.stopRecording();
                }

                if (!vadResult.active) {
                    // && binds before ||: pending 350 always reports a timeout; pending 150
                    // reports audio-forbidden while leadingSilence is true, but reads a frame
                    // after speech. Both error cases return null.
                    if (detector.getPending() > 300
                            || detector.getPending() > 100 && leadingSilence) {

                        // Noise-dominant input also ends speech and stops recording before the
                        // error is sent.
                        if (detector.isNoiseDominant()) {
                            engine.setNoiseDominant(true);
                            endOfSpeech = true;
                            engine.setErrorCode(0);
                            engine.stopRecording();
                        }

                        if (detector.getPending() > 300) {
                            sendSpeechTimeout();
                        } else {
                            sendAudioForbidden();
                        }
                    } else {
                        preprocessedAudio = detector.readChunk(frameSize);
                    }

                } else {
                    preprocessedAudio = detector.readChunk(frameSize);
                }
            }
        }
        return preprocessedAudio;
    }

    /**
     * All three senders post message 7 to the session handler, and only while the session is
     * running.
     */
    private void sendSpeechTimeout() {
        if (callbackHandler != null && engine != null && engine.isRunning()) {
            Message error_msg = callbackHandler.obtainMessage(7);
            error_msg.arg1 = CoreControl.ERROR_SPEECH_TIMEOUT;
            error_msg.sendToTarget();
        }
    }

    private void sendAudioForbidden() {
        if (callbackHandler != null && engine != null && engine.isRunning()) {
            Message error_msg = callbackHandler.obtainMessage(7);
            error_msg.arg1 = CoreControl.ERROR_AUDIO_FORBIDDEN;
            error_msg.sendToTarget();
        }
    }

    /**
     * arg1 is always ERROR_PREPROCESS; the given code travels in arg2.
     */
    public void sendError(int errNo) {
        if (callbackHandler != null && engine != null && engine.isRunning()) {
            Message error_msg = callbackHandler.obtainMessage(7);
            error_msg.arg1 = CoreControl.ERROR_PREPROCESS;
            error_msg.arg2 = errNo;
            error_msg.sendToTarget();
        }
    }

    public void setCallbackHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // Order matters: the looper is prepared before the EncodeHandler is created on it, and the
        // handler is given to the session before loop() blocks until what=1 quits it.
        running = true;
        Looper.prepare();
        workerHandler = new EncodeHandler(this, Looper.myLooper());
        engine.setEncodeHandler(workerHandler);
        Looper.loop();
    }
}
