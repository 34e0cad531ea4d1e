/*
 * Declares the callbacks a speech session reports through: partial and final lists of candidate
 * strings, level changes, error codes, speech start and end, raw sample buffers and a quiet exit
 * code.
 */
package com.evrovan.speech.listener;

import android.os.Bundle;

import java.util.List;

public interface OutsideCallListener {

	public void onPartResults(List<List<String>> results);

	public void onResults(List<List<String>> results);

	public void onRmsChanged(float rms);

	public void onError(int error);

	public void onBeginningOfSpeech();

	public void onEndOfSpeech(String info);

	public void onReadyForSpeech(Bundle params);

	public void onBufferReceived(short[] sound);

	public void onEndOfSpeech(byte[] sound);
	
	public void onQuitQuietly(int info);
}
