/*
 * Wraps a native Speex library for encoding, decoding and DSP preprocessing; the library is loaded
 * once in the static initializer. Each native method takes a byte array argument (chKey, paraByte
 * or dsp) that the wrappers pass through unchanged. The public wrappers check their arrays for
 * null, and sizes for being positive, before calling native code. They catch any Exception, print
 * it and return 0, so 0 is their failure result. isMand selects the speech entry points and
 * HIGH_BAND; otherwise the wrappers use the multimedia entry points and LOW_BAND.
 */
package com.sohu.inputmethod.voice.encode;

import android.util.Log;

public class SpeexIMEInterface {

	private static final String TAG = "Speex";
	private static final boolean DEBUG = false;

	public static final int HIGH_BAND = 1;
	public static final int LOW_BAND = 0;

	public static final int DEFUALT_SPEECH_CHANNAL = 1;
	public static final int DEFUALT_MULTIMEDIA_CHANNAL = 1;

	public static final int LOW_SPEECH_REC_QUALITY = 4;
	public static final int DEFAULT_SPEECH_REC_QUALITY = 4;
	public static final int LOW_MULTIMEDIA_QUALITY = 4;
	public static final int DEFAULT_MULTIMEDIA_QUALITY =7;

	public static final int DEFAULT_BAND = HIGH_BAND;

	public static final int DEFAULT_SPEECH_REC_MODE = LOW_BAND;
	public static final int DEFAULT_MULTIMEDIA_MODE = DEFAULT_BAND;

	static {
		// A load failure is only printed, so class initialization still completes. Later native
		// calls then throw UnsatisfiedLinkError, an Error that the wrappers' catch (Exception)
		// blocks do not catch.
		load();
		LOGD("speex opened");
	}
	
	private static void load() {
		try {
			System.loadLibrary("speex_sogou_v42");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void LOGD(String log){
		// DEBUG is a compile-time false constant, so this never logs.
		if (DEBUG){
			Log.d(TAG, log);
		}
	}

	public native long open(int speechQuality, int speechMode, int multimediaQuality, int multimediaMode, byte[] paraByte);
	public native int encodeSpeech(short[] data, int speexQuality, byte[] encoded, int framesize, byte[] chKey);
	public native int encodeMultimedia(short[] data, int speexQuality, byte[] encoded, int framesize, byte[] chKey);

	public native int getEncFrameSizeSpeech(byte[] chKey);
	public native int getEncFrameSizeMultimedia(byte[] chKey);

	public native int decodeSpeech(byte[] encoded, short[] data, int samplenum, byte[] paraByte);
	public native int decodeMultimedia(byte[] encoded, short[] data, int samplenum, byte[] paraByte);
	public native int getDecFrameSizeSpeech(byte[] chKey);
	public native int getDecFrameSizeMultimedia(byte[] chKey);

	public native int destSize(int band, int dataSize, byte[] paraByte);
	public native void close(byte[] chKey);

	public native long dspOpen(int mode, byte[] paraByte);
	public native int dspDestSize(int dataSize, byte[] paraByte);
	public native void dspClose(byte[] paraByte);
	public native int dspPreprocess(short[] in, short[] out, byte[] paraByte);
	
	
	/**
	 * Returns 0 when dataSize is not positive, paraByte is null or the native call throws;
	 * otherwise it returns the native result.
	 */
	public int getDspDestSize(int dataSize,byte[] paraByte){
		int ret=0;
		if (dataSize > 0 && paraByte != null) {
			try {
				ret=dspDestSize(dataSize,paraByte);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	



	public int getDestSize(boolean isMand, int dataSize, byte[] paraByte){
		int destSize = 0;
		if (dataSize > 0 && paraByte != null) {
			try {
				// isMand true passes band 1 (HIGH_BAND), false passes band 0 (LOW_BAND).
				int band = isMand ? HIGH_BAND : LOW_BAND;
				destSize = destSize(band, dataSize, paraByte);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return destSize;
		
	}
	
	// returns 0 on error, otherwise the size of the encoded data
	public int encodeToRaw(short[] data, byte[] encoded, boolean isMand, byte[] chKey) {
		
		int size = 0;
		if (data != null && encoded != null && chKey != null) {
			// The native call receives data.length as the frame size, so the whole array is
			// encoded in one call with quality argument LOW_BAND, which is 0.
			int framesize = data.length;
			
			try {
				if (isMand) {
					size = encodeSpeech(data, LOW_BAND, encoded,framesize, chKey);
				} else {
					size = encodeMultimedia(data, LOW_BAND, encoded,framesize, chKey);
				}
			} catch (ArrayIndexOutOfBoundsException boundsEx) {
				boundsEx.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return size;

	}

	public int decodeToRaw(byte[] encoded, final short[] data, boolean isMand, byte[] chKey) {
		int size = 0;
		if (encoded != null && data != null && chKey != null) {
			// The native sample-count argument receives the encoded byte length. The result is the
			// decoder's return value, or 0 when a check fails or an exception is thrown.
			int enc_size = encoded.length;
			try {
				if (isMand) {
					size = decodeSpeech(encoded, data, enc_size,chKey);
				} else {
					size = decodeMultimedia(encoded, data, enc_size,chKey);
				}
			} catch (ArrayIndexOutOfBoundsException boundsEx) {
				boundsEx.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return size;
	}
	
	/**
	 * Returns 0 for any null array or thrown exception; otherwise it returns dspPreprocess's
	 * result.
	 */
	public int startSpeexdsp(short[] in, short[] out, byte[] dsp) {
		int reti = 0;
		if (in != null && out != null && dsp != null) {
			try {
				reti = dspPreprocess(in, out, dsp);
			} catch (ArrayIndexOutOfBoundsException boundsEx) {
				boundsEx.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return reti;
	}
	
	

}
