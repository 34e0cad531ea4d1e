package com.evrovan.speech.utils;

public class VoiceActivityDetector {
	int frameLength;
	int frameStep;

	double smoothing;
	double threshold;
	double minEnergy;
	double windowSize;

	double energy;
	double noiseFloor;
	double savedEnergy;
	double savedNoiseFloor;

	boolean initialized;
	boolean speech;

	int noiseCount;
	double noiseSum;

	int energyCount;
	double energySum;

	FrameBuffer owner;

	/**
	 * windowSize weights the previous energy in the running average; smoothing is the fraction of
	 * a rise the noise floor follows.
	 */
	VoiceActivityDetector(int frameLength, int frameStep, double smoothing,
			double threshold, double minEnergy, double windowSize,FrameBuffer owner) {
		this.frameLength = frameLength;
		this.frameStep =frameStep;
		this.smoothing= smoothing;
		this.threshold = threshold;
		this.minEnergy = minEnergy;
		this.windowSize = windowSize;
		this.owner = owner;

		initState();
	}
	/*****************************************************************
	 * purpose: 使用短时能量和短时过零率检测输入的音频数据是否为语音 parameters: data: 需要检测的音频数据 start:
	 * 需要检测的音频数据的起始位置 size: 需要检测的音频数据的结束位置 numFrames: 用于检测输入语音的帧数目 returns:
	 * 判定为语音的帧数目
	 *****************************************************************/
	int detectSpeech(short[] data, int start, int size, int numFrames) {
		boolean lowZeroCrossing;
		boolean speech;
		int currentCount;
		int lowZeroCrossingCount = 0;
		int speechCount = 0;
		int noSpeech = 0;

		// Mode 1 restores the saved energy and noise floor, so this batch is measured from the
		// same starting state as the last one.
		if (owner.getMode() == 1) {
			energy = savedEnergy;
			noiseFloor = savedNoiseFloor;
		} else {
			savedEnergy = energy;
			savedNoiseFloor = noiseFloor;
		}

		// Frames step by frameStep but each reads up to frameLength samples, so frames overlap
		// when frameStep is less than frameLength.
		for (int i = 0; i < numFrames; i++, start += frameStep) {
			currentCount = start;

			lowZeroCrossing = isLowZeroCrossing(data, currentCount, size);

			if (lowZeroCrossing)
				lowZeroCrossingCount++;

			speech = isSpeech(data, currentCount, size);
			if (speech) {
				speechCount++;
			} else {
				noSpeech++;
			}
		}

		// Half is rounded down by integer division, e.g. 5 frames need only 2 low-crossing frames.
		lowZeroCrossing = (lowZeroCrossingCount >= ((noSpeech + speechCount) / 2));
		owner.setMode(lowZeroCrossing ? 1 : 0);

		return speechCount;
	}

	void initState() {
		energy = 0;
		// The noise floor starts at 300 in the same dB scale as computeEnergy.
		noiseFloor = 300;

		savedEnergy = 0;
		savedNoiseFloor = 300;

		initialized = false;
		speech = false;

		resetCounters();
	}

	void updateStats(boolean isVoice) {
		if (isVoice) {
			energySum += energy;
			energyCount++;
		} else {
			noiseSum += noiseFloor;
			noiseCount++;
		}
	}

	/*****************************************************************
	 * purpose: returns whether or not the specified frame of audio has an
	 * suitably low number of zero crossings
	 *
	 * parameters: data: audio sample data for the current frame start: beginning
	 * offset within the data that represents the current frame size: end
	 * offset (exclusive) of the data
	 *****************************************************************/
	boolean isLowZeroCrossing(short[] data, int start, int size) {
		boolean lowZeroCrossing;
		// With no samples counted or no data, the frame is treated as low-crossing.
		if (owner.getSampleCount() == 0 || data == null) {
			return true;
		} else {
			double zeroCrossings = 0;
			double lastf = 0;
			double currentf = 0;

			int index = start;

			while ((index < size)
					&& ((index - start) < frameLength)) {
				currentf = data[index];// short 转double

				// A sign change between neighbours counts as a crossing; a zero sample never
				// counts.
				if (lastf * currentf < 0) {
					zeroCrossings++;
				}

				index++;
				lastf = currentf;
			}

			// Divides by the full frameLength even when the frame is cut short by size.
			lowZeroCrossing = (zeroCrossings / frameLength) < 0.025;
		}

		return lowZeroCrossing;
	}

	/*****************************************************************
	 * purpose: returns the energy of the specified frame of audio.
	 *
	 * parameters: data: audio sample data for the current frame start: beginning
	 * offset within the data that represents the current frame size: end
	 * offset (exclusive) of the data
	 *****************************************************************/
	double computeEnergy(short[] data, int start, int size) {
		double energy = 0;
		int index = start;

		while (index < size && (index - start) < frameLength) {
			// The int product of two shorts is at most 2^30, so it cannot overflow.
			energy += data[index] * data[index];// short 转double

			index++;
		}
		energy /= frameLength;

		// Clamps to 1 so the logarithm is never negative or undefined; a silent frame gives 0 dB.
		if (!(energy > 1)) {
			energy = 1;
		}

		return Math.log10(energy) * 10;
	}

	void resetCounters() {
		// Counts start at 1 so an average taken from them never divides by zero.
		energyCount = noiseCount = 1;
		energySum = noiseSum = 0;
	}

	void updateEnergy(short[] data, int start, int size) {
		// Gets the energy of the specified frame.
		double frmEnergy = computeEnergy(data, start, size);

		double frmNoiseFloor = 0;
		speech = false;

		// Frames at or below minEnergy leave the energy and noise floor unchanged and count as
		// non-speech.
		if (frmEnergy > minEnergy) {
			if (initialized) {
				energy = (windowSize * energy + frmEnergy) / (windowSize + 1);
			} else {
				energy = frmEnergy;
			} // Smooth the energy over the window.
			// The floor drops at once to a quieter frame but rises only by the smoothing fraction,
			// e.g. 300 to 400 with smoothing 0.1 gives 310.
			if (frmEnergy < noiseFloor) {
				frmNoiseFloor = frmEnergy;
			} else if (frmEnergy > noiseFloor) {
				frmNoiseFloor = noiseFloor + (frmEnergy - noiseFloor) * smoothing;
			} else {
				frmNoiseFloor = noiseFloor;
			}
			noiseFloor = frmNoiseFloor;
			// The energy never falls below the noise floor.
			if (energy < noiseFloor) {
				energy = noiseFloor;
			}

			if ((energy - noiseFloor) > threshold) {
				speech = true;
			}
		}

		// Set even for quiet frames, so the first loud frame afterwards is averaged, not taken
		// as-is.
		initialized = true;
		updateStats(speech);
	}

	boolean isSpeech(short[] data, int start, int size) {
		updateEnergy(data, start, size);
		return speech;
	}
}
