/*
 * Captures microphone PCM audio on its own thread and hands it to the session's Handler in chunks.
 * The constructor stores the network name and kind on the SpeechSession and resets its record,
 * upload, result and sequence state. It then picks a sample rate from recordType or the network
 * generation and builds an AudioRecord, possibly recording stereo to downmix into mono. run reads
 * into audioBuffer until a stop request, the maxSeconds limit or a bad read, posting each chunk as
 * message 4 with a running package number that is negated on the final one. Failures are posted as
 * message 7 with ERROR_AUDIO and a code of -100 or -101.
 */
package com.evrovan.speech.encode;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evrovan.speech.framework.CoreControl;
import com.evrovan.speech.framework.SpeechSession;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.utils.SampleRateMapper;

public class VoiceRecorder implements Runnable {
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	private Handler handler;
	private AudioRecord recorder;
	private int recordType;
	private NetworkHelper networkHelper;
	private int bufferSize;
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int sampleRate = 16000;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	private short[] audioBuffer;
	private int readCount;
	private boolean initialized = false;
	/**
	 * When true, the recorder captures stereo frames that run averages pairwise into mono samples,
	 * and audioBuffer holds twice as many shorts.
	 */
	private boolean downmixStereo = false;
	/**
	 * Replaced by the session's value in the constructor; run stops once the mono sample count
	 * reaches maxSeconds * sampleRate.
	 */
	private int maxSeconds = 30;
	private SpeechSession session;

	private boolean active = true;
	
	/**
	 * Posts message 7 with ERROR_AUDIO in arg1 and the code in arg2, and appends it to the audio
	 * error log. This happens only while the session is running; otherwise nothing is reported.
	 */
	private void sendErrorCode(int errorCode) {
		if (handler != null && session != null && session.isRunning()) {
			Message message = handler.obtainMessage(7);
			message.arg1 = CoreControl.ERROR_AUDIO;
			message.arg2 = errorCode;
			
			CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                    message.arg1,
                    session.getImei(),
                    session.getStartTime(),
                    0,
                    "audioErrorCode=" + message.arg2);
			message.sendToTarget();
		}
	}

	public VoiceRecorder(int recordType, TelephonyManager telephonyManager,
			boolean isMono, SpeechSession session,
			ConnectivityManager connectivityManager, Context context) {

		this.recordType = recordType;
		this.telephonyManager = telephonyManager;
		this.connectivityManager = connectivityManager;
		this.networkHelper = new NetworkHelper(this.telephonyManager,
				this.connectivityManager, context);

		this.session = session;
		this.handler = session.getHandler();
		this.maxSeconds = session.getMaxRecordSeconds();
		int netType = 2;

		if (!isMono) {
			channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		}
		
		// recordType 1 forces generation 2 and recordType 2 forces 3; any other value asks
		// NetworkHelper for the live generation.
		if (this.recordType == 1) {
			netType = 2;
		} else if (this.recordType == 2) {
			netType = 3;
		} else {
			netType = networkHelper.getNetworkGeneration();
		}

		String strNetType = networkHelper.getNetworkName();
		
		this.session.setNetworkName(strNetType);
		this.session.setNetworkKind(networkHelper.getNetworkKind(strNetType));
		this.session.resetRecordState();
		this.session.resetUploadState();
		this.session.resetResultState();
		this.session.resetSequenceState();

		// sampleRate must be set before either init method because both size buffers from it;
		// initRecorderWithFallback may lower it to 8000.
		sampleRate = SampleRateMapper.getSampleRate(netType);
        if (Build.MODEL.equals("GT-I9103")) {  // device-specific recorder setup
        	this.initialized = this.initSimpleRecorder();
        } else {
            this.initialized = this.initRecorderWithFallback();	
        }
        
		// Checked after init because the fallback can change sampleRate. A rate other than 16000
		// or 8000 leaves the session's sample rate type untouched.
		if (this.sampleRate == 16000) {
			this.session.setSampleRateType(1);
			
		} else if (this.sampleRate == 8000) {
			this.session.setSampleRateType(0);
			
		}
	}
	
	/**
	 * Mono-only setup that never tries stereo or 8000 Hz and starts recording at once. It posts
	 * -100 and returns false on a bad buffer size or state, and posts -101 if starting fails.
	 */
	private boolean initSimpleRecorder() {
		boolean res = true;
		downmixStereo = false;
		releaseRecorder();
		channelConfig = AudioFormat.CHANNEL_IN_MONO;
		bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		
		if (bufferSize <= 0) {
			sendErrorCode(-100);
			res = false;
		} else {
			// Buffer sizes are in bytes and are raised to at least 4480. The short buffer holds
			// half that many entries, so 4480 bytes gives 2240 shorts.
			if (bufferSize < 4480) {
				bufferSize = 4480;
			}
			
			audioBuffer = new short[bufferSize / 2];
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					sampleRate, AudioFormat.CHANNEL_IN_MONO, audioFormat,
					bufferSize);
			
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				sendErrorCode(-100);
				res = false;
			} else {
				try {
				    recorder.startRecording();
			    } catch (IllegalStateException e) {
			    	e.printStackTrace();
			    	sendErrorCode(-101);
			    	releaseRecorder();
			    	res = false;
			    }
			}
		}
		
		return res;
	}

	/**
	 * Returns false when sampleRate is 0, when no buffer size works at 16000 or 8000 Hz, when no
	 * AudioRecord reaches STATE_INITIALIZED, or when the platform throws IllegalArgumentException.
	 */
	private boolean initRecorderWithFallback() {
		boolean res = false;
		releaseRecorder();
		if (sampleRate != 0) {
			res = true;
			try {
				// For a mono request, stereo is tried first. A positive stereo minimum size turns
				// on downmixStereo; otherwise the mono size is used.
				if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
					bufferSize = AudioRecord.getMinBufferSize(sampleRate,
							AudioFormat.CHANNEL_IN_STEREO, audioFormat);
					if (bufferSize <= 0) {
						bufferSize = AudioRecord.getMinBufferSize(sampleRate,
								channelConfig, audioFormat);
					} else {
						downmixStereo = true;
					}
				} else {
					bufferSize = AudioRecord.getMinBufferSize(sampleRate,
							channelConfig, audioFormat);
				}

				// A failed size at 16000 Hz is retried at 8000 Hz with the same channel setting;
				// any other rate fails outright.
				if (bufferSize <= 0) {
					if (sampleRate == 16000) {
						sampleRate = 8000;
						bufferSize = AudioRecord.getMinBufferSize(sampleRate,
								channelConfig, audioFormat);
						if (bufferSize <= 0) {
							res = false;
						}
					} else {
						res = false;
					}
				}

				if (res) {
					if (bufferSize < 4480) {
						bufferSize = 4480;
					}
					if (downmixStereo) {
						recorder = new AudioRecord(
								MediaRecorder.AudioSource.MIC, sampleRate,
								AudioFormat.CHANNEL_IN_STEREO, audioFormat,
								bufferSize * 2);
						if (recorder == null
								|| recorder.getState() != AudioRecord.STATE_INITIALIZED) {
							releaseRecorder();
							recorder = new AudioRecord(
									MediaRecorder.AudioSource.MIC, sampleRate,
									channelConfig, audioFormat, bufferSize);
							downmixStereo = false;
						}
					} else {
						recorder = new AudioRecord(
								MediaRecorder.AudioSource.MIC, sampleRate,
								channelConfig, audioFormat, bufferSize);
					}
					if (recorder == null
							|| recorder.getState() != AudioRecord.STATE_INITIALIZED) {
						// Second try at 8000 Hz, reusing the buffer size computed for 16000 Hz.
						if (sampleRate == 16000) {
							releaseRecorder();

							sampleRate = 8000;
							recorder = new AudioRecord(
									MediaRecorder.AudioSource.MIC, sampleRate,
									channelConfig, audioFormat, bufferSize);
							if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
								res = false;
							}
						} else {
							res = false;
						}
					}
				}
				if (res) {
					if (downmixStereo) {
						// With downmixing, bufferSize shorts fill the doubled stereo buffer: 4480
						// shorts take 8960 bytes. Mono uses bufferSize/2 shorts, the same byte
						// count as bufferSize.
						audioBuffer = new short[bufferSize];
					} else {
						audioBuffer = new short[bufferSize / 2];
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				res = false;
			}
		}
		return res;
	}

	/**
	 * Posts message 1 while the session runs, or message 7 if a stop is already requested.
	 */
	private void notifyStarted() {
		if (handler != null && session != null && session.isRunning()) {
			if (session.isStopRequested()) {
				handler.obtainMessage(7).sendToTarget();
			} else {
				handler.obtainMessage(1).sendToTarget();
			}
		}
	}

	/**
	 * Posts message 2 while the session runs, or message 7 if a stop is already requested.
	 */
	private void notifyStopped() {
		if (handler != null && session != null && session.isRunning()) {
			if (session.isStopRequested()) {
				handler.obtainMessage(7).sendToTarget();
			} else {
				handler.obtainMessage(2).sendToTarget();
			}
		}
	}

	/**
	 * Synchronized so that concurrent callers cannot both release the same AudioRecord. stop is
	 * called only while recording, and the field is nulled even if stop or release throws.
	 */
	public synchronized void releaseRecorder() {
		if (recorder != null) {
			try {
				if (recorder
						.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					recorder.stop();
				}
				recorder.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			recorder = null;
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Drops the recorder and the telephony references; run calls this when its loop ends.
	 */
	public void resetState() {
		releaseRecorder();
		telephonyManager = null;
		networkHelper = null;
	}

	@Override
	public void run() {

		// The recorder is started only when init succeeded and a handler is set to take its audio.
		if (initialized && handler != null) {
			try {
				recorder.startRecording();
			} catch (IllegalStateException e) {
		    	e.printStackTrace();
		    	sendErrorCode(-101);
		    	releaseRecorder();
		    	return;
		    }
			notifyStarted();
			notifyStopped();

			short[] send;

			int pkgNum = 0;
			int recordedSampleNum = 0;

			// Each pass either sends one chunk or breaks. The stop check before read skips one
			// more read once the caller has asked to stop.
			while (true) {

				if (session == null || audioBuffer == null) {
					break;
				}
				if (session.isStopRequested()) {
					break;
				}
				readCount = recorder.read(audioBuffer, 0, audioBuffer.length);

				// A zero, negative or oversized count ends the loop with error -100. In downmix
				// mode, 640 interleaved shorts read become 320 samples.
				if (audioBuffer != null && readCount > 0
						&& readCount <= audioBuffer.length) {
					if (downmixStereo) {
						// average each stereo pair into one mono sample
						int sendPos = 0;
						send = new short[readCount / 2];
						for (int i = 0; i < readCount; i += 2) {
							send[sendPos] = (short) ((audioBuffer[i] + audioBuffer[i + 1]) / 2);
							sendPos++;
						}
					} else {
						send = new short[readCount];
						System.arraycopy(audioBuffer, 0, send, 0, readCount);
					}
				} else {
					sendErrorCode(-100);
					break;
				}

				pkgNum++;
				if (handler == null) {
					break;
				}
				Message message = handler.obtainMessage(4);
				message.arg1 = pkgNum;
				message.obj = send;

				// Counts mono samples so the limit is in seconds of audio: at 16000 Hz and 30
				// seconds, the loop ends once 480000 samples have been counted.
				if (downmixStereo) {
					recordedSampleNum += readCount / 2;
				} else {
					recordedSampleNum += readCount;
				}

				if (session == null) {
					break;
				}
				// The last chunk is marked by a negated package number, and the session's
				// stopRecording is called before it is sent.
				if (recordedSampleNum >= maxSeconds * sampleRate
						&& session.isRunning()) {
					session.stopRecording();
					message.arg1 = -message.arg1;
					message.sendToTarget();
					break;
				}
				if (session.isStopRequested() && session.isRunning()) {
					// pkgNum is at least 1 here, so this always makes the number negative.
					message.arg1 = message.arg1 > 0 ? -message.arg1 : message.arg1;
					message.sendToTarget();
					break;
				}

				// Chunks read while the session is not running are dropped, but the loop keeps
				// reading until a stop request or an error.
				if (session.isRunning()) {
				    message.sendToTarget();
				}
			}

			// Clearing session and handler makes later sendErrorCode and notify calls on this
			// instance do nothing.
			resetState();
			session = null;
			handler = null;
		} else {
			// Failed init or a missing handler is reported as -100, but only if a handler exists;
			// any partly built recorder is released.
			sendErrorCode(-100);
			releaseRecorder();
		}
	}
}
