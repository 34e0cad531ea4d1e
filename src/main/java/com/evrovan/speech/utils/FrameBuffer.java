/*
 * Finds speech in a stream of short samples by running a VoiceActivityDetector over overlapping
 * frames, and copies the speech into an output buffer that readers drain in fixed-size chunks.
 * Each process call first puts the unconsumed tail kept in ring in front of the new input, then
 * removes the running mean and classifies the frames in batches. Once a batch is mostly speech, it
 * copies the pre-speech history and every later batch into outBuf, and it finishes with
 * pushSamples, which stores the new tail for the next call. writePos and historyLen link these
 * steps, so prependHistory must run before removeMean and flushHistory, and pushSamples must run
 * last. readChunk hands out what process wrote, and its read position is shared by all instances.
 */
package com.evrovan.speech.utils;

import java.util.ArrayList;

public class FrameBuffer {
    /**
     * Static, so every FrameBuffer shares it, and reset() on any instance sets it back to 0 for
     * all of them.
     */
    static public int readPos = 0;
    /**
     * In mode 1, process never counts a batch as speech and rolls the mean statistics back after
     * each batch.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
    int bitsPerSample;
    int sampleRate;
    int windowFrames;
    int bufferSize;
    int frameSize;
    int hopSize;
    int batchSize;
    int accumLen;
    double smoothing;
    double threshold;
    double minEnergy;
    int windowSize;
    int bytesPerSecond;
    int writePos;
    int capacity;
    int pending;
    int matchCount;
    int prevPos;
    int nextPos;
    int counter;
    int outPos;
    int gate;
    int silentCount;
    boolean finished;
    double rmsAcc;
    int historyLen;
    boolean active;
    /**
     * Samples carried between process calls: the unconsumed frame tail while speech is active, or
     * up to windowLen recent samples before it.
     */
    short[] ring;
    short[] outBuf;
    int windowLen;
    VoiceActivityDetector processor;
    int lastStart = -1;
    int lastEnd = -1;
    boolean isPending = false;
    String tag = "";
    int sampleCount;
    private boolean stopEarly;
    private boolean ready;
    long sampleSum;
    double noiseEst = 0;
    int mode;
    /**
     * Byte offsets into outBuf (outPos * 2), recorded once per batch; reset() does not clear this
     * list.
     */
    ArrayList<Integer> markers = new ArrayList<Integer>();
    double minRatio = 2;
    public int getPending(){
        return pending;
    }
    public void setReady(boolean r){
        ready = r;
    }
    public boolean isReady(){
        return ready;
    }
    /**
     * True when the detector has seen more than minRatio times as many noise frames as speech
     * frames.
     */
    public boolean isNoiseDominant(){
        // The cast makes this a floating division, so zero energyCount gives Infinity (true) for a
        // positive noiseCount, or NaN (false) when both are zero.
        noiseEst = (double) processor.noiseCount / processor.energyCount;
        return noiseEst > minRatio;
    }
    public FrameBuffer(int bitsPerSample, int sampleRate, int windowFrames, int bufferSize, int frameSize, int hopSize, int batchSize, double smoothing,
                       double threshold, double minEnergy, int windowSize, int seconds, boolean stopEarly){
        this.bitsPerSample = bitsPerSample;
        this.sampleRate = sampleRate;
        this.windowFrames = windowFrames;
        this.bufferSize = bufferSize;
        this.frameSize = frameSize;
        this.hopSize = hopSize;
        this.batchSize = batchSize;
        this.smoothing = smoothing;
        this.threshold = threshold;
        this.minEnergy = minEnergy;
        this.windowSize = windowSize;
        // e.g. 16 bits * 16000 Hz / 8 = 32000 bytes per second.
        bytesPerSecond = this.bitsPerSample * this.sampleRate / 8;
        // The detector must exist before reset() runs below, because reset() calls
        // processor.initState().
        processor = new VoiceActivityDetector(this.frameSize, this.hopSize, this.smoothing, this.threshold, this.minEnergy, this.windowSize, this);
        pending = 0;
        matchCount = 0;
        prevPos = -1;
        nextPos = -1;
        counter = 0;
        outPos = 0;
        gate = 2;
        rmsAcc = 0;
        silentCount = 0;
        active = false;
        finished = false;
        accumLen = 0;
        // capacity is in bytes and outBuf holds capacity / 2 shorts; e.g. 32000 bytes/s over 10 s
        // gives 320000 bytes, which is 160000 samples.
        capacity = bytesPerSecond * seconds;
        outBuf = new short[capacity / 2];
        // Span of windowFrames overlapping frames; e.g. 5 frames with hop 160 and frame 400 give 4
        // * 160 + 400 = 1040 samples.
        windowLen = (this.windowFrames - 1) * this.hopSize + this.frameSize;
        ring = new short[windowLen];
        this.stopEarly = stopEarly;
        ready = false;
        reset();
    }

    // keeps the samples not yet consumed by a whole frame for the next call
    public int pushSamples(short[] input){
        int totalLen;
        int frameCnt;
        int leftover;
        int dropped;
        int srcIdx;
        // Before speech, the ring keeps a rolling window of at most windowLen recent samples for
        // flushHistory to emit later; the input here is process's joined array, whose first
        // historyLen samples repeat the ring tail.
        if(!active){
            totalLen = input.length + writePos;
            if(input.length >= windowLen){
                writePos = windowLen;
                int startIdx = input.length - windowLen;
                for(int i = 0;i < writePos;i++){
                    ring[i] = input[startIdx + i];
                }
                return 0;
            }
            if(totalLen >= windowLen){
                frameCnt = Math.max(0, (writePos - frameSize + hopSize) / hopSize);
                leftover = totalLen - (writePos - frameCnt * hopSize);
                // Moves the windowLen - input.length ring samples that end at frameCnt * hopSize
                // to the front, then appends all of input, which leaves writePos equal to
                // windowLen.
                if(leftover > windowLen){
                    dropped = windowLen - input.length;
                    srcIdx = frameCnt * hopSize - dropped;
                    writePos = 0;
                    while(writePos < dropped){
                        ring[writePos] = ring[writePos + srcIdx];
                        writePos++;
                    }
                    for(int i = 0;i < input.length;i++){
                        ring[writePos++] = input[i];
                    }
                    return 0;
                }
                // srcIdx equals the historyLen that prependHistory computed, so the samples it
                // already copied in front of input are skipped rather than stored twice.
                srcIdx = writePos - frameCnt * hopSize;
                dropped = input.length - srcIdx;
                for(int i = 0;i < dropped;i++)
                    ring[writePos++] = input[srcIdx + i];
            }
            else{
                frameCnt = Math.max(0, (writePos - frameSize + hopSize) / hopSize);
                srcIdx = 0;
                if(writePos != 0)
                    srcIdx = writePos - frameCnt * hopSize;
                for(int i = 0;i < input.length - srcIdx;i++){
                    ring[writePos++] = input[i + srcIdx];
                }
            }
        }
        else{
            // While active, only the samples after the last whole frame's hops are kept; e.g. 1000
            // samples with frame 400 and hop 160 give 4 frames, so the last 1000 - 640 = 360
            // samples stay, starting where the next frame begins.
            frameCnt = (input.length - frameSize + hopSize) / hopSize;
            writePos = input.length - frameCnt * hopSize;
            srcIdx = input.length - writePos;
            for(int i = 0;i < writePos;i++)
                ring[i] = input[srcIdx + i];
        }
        return 0;
    }
    public short[] prependHistory(short[] buffer, int inputLen){
        int keep;
        // Keeps the ring samples from the first unprocessed frame start, or all of them when there
        // are fewer than frameSize; e.g. writePos 1040 with frame 400 and hop 160 gives 5 consumed
        // hops (800), so 240 are kept.
        if(frameSize > writePos){
            keep = writePos;
        }
        else{
            int consumed = (writePos - frameSize + hopSize) / hopSize * hopSize;
            keep = writePos - consumed;
        }
        int startIdx = writePos - keep;
        short[] out = new short[keep + inputLen];
        // Tells removeMean and flushHistory how many leading samples of the returned array repeat
        // ring samples.
        historyLen = keep;
        for(int i = 0; i < keep; i++){
            out[i] = ring[startIdx + i];
        }
        for(int i = 0; i < inputLen; i++){
            out[keep + i] = buffer[i];
        }
        return out;
    }
    // subtracts the running mean of all new samples seen so far
    public short[] removeMean(short[] in, int len){
        // Returns null when there is nothing beyond the history, the array is null, or len exceeds
        // its length.
        if(len <= historyLen ||in==null|| len > in.length){
            return null;
        }
        // Only samples after historyLen are added, so history is never counted twice; the mean is
        // truncated, e.g. a sum of 350 over 100 samples gives 3, and it is subtracted from all len
        // samples, history included.
        sampleCount += len - historyLen;
        for(int i = historyLen; i < len; i++){
            sampleSum += in[i];
        }
        int mean = (int) (sampleSum / sampleCount);
        short[] out = new short[len];
        for(int i = 0; i < len; i++){
            out[i] = (short)(in[i] - mean);
        }
        return out;
    }
    public short[] readChunk(int length){
        if(!active || length <= 0){
            return null;
        }
        int available = outPos - readPos;
        if(available < 0){
            return null;
        }
        // Until finished, only whole multiples of length are released and the rest waits; e.g.
        // 1000 unread with length 320 releases 960, and after finishing the last 40 come back
        // padded to 320 with 280 zeros.
        if(!finished){
            available -= (available % length);
        }
        if(available <= 0){
            return null;
        }
        if(readPos + available >= outBuf.length){
            available = outBuf.length - readPos;
        }
        int remainder = available % length;
        int totalLen = (available % length) == 0 ? available : available + length - remainder;
        short[] chunk = new short[totalLen];
        int i = 0;
        while(i < available){
            chunk[i] = outBuf[readPos + i];
            i++;
        }
        while(i < totalLen){
            chunk[i++] = 0;
        }
        readPos += available;
        return chunk;
    }
    boolean flushHistory(short[] buffer, int offset){
        // Emits every ring sample except the last historyLen, which already lead joined; e.g.
        // writePos 1040 and historyLen 240 emit ring[0..800).
        int available = historyLen;
        if(available >= writePos){
            available = 0;
        }
        else{
            available = writePos - available;
        }
        for(int i = 0; i < available; i++){
            outBuf[outPos++] = ring[i];
        }
        // True only if outBuf was empty before this call; then the joined samples before the
        // current batch follow, so output continues without a gap from the ring, and the ring is
        // emptied.
        if(outPos == available){
            for(int i = 0; i < offset; i++){
                outBuf[outPos++] = buffer[i];
            }
            writePos = 0;
            return true;
        }
        return false;
    }
    boolean appendToOutput(short[] buffer, int offset, int hops){
        // e.g. 8 hops of 160 copy 1280 samples; copying stops without error at the end of outBuf.
        int count = hops * hopSize;
        for(int i = 0; i < count; i++){
            if(outPos >= outBuf.length){
                break;
            }
            outBuf[outPos++] = buffer[offset + i];
        }
        return true;
    }

    public int getSampleCount(){
        return sampleCount;
    }
    public int getMode(){
        return mode;
    }
    /**
     * Clears per-utterance state and the detector, but not markers, accumLen, ready or noiseEst.
     */
    public void reset(){
        pending = 0;
        matchCount = 0;
        prevPos = -1;
        nextPos = -1;
        counter = 0;
        outPos = 0;
        readPos = 0;
        historyLen = 0;
        gate = 2;
        rmsAcc = 0;
        silentCount = 0;
        writePos = 0;
        active = false;
        finished = false;
        lastStart = -1;
        lastEnd = -1;
        isPending = false;
        sampleCount = 0;
        sampleSum = 0;
        mode = 0;
        processor.initState();
    }
    public ProcessResult process(short[] buffer, int len){
        ProcessResult result = new ProcessResult(this);
        // The snapshot lets mode 1 undo removeMean's update, and prevMode decides whether the ring
        // history is flushed when speech starts.
        int prevMode = mode, prevCount = sampleCount;
        long prevSum = sampleSum;
        short[] joined = prependHistory(buffer, len);
        len = joined.length;
        short[] centered = removeMean(joined, len);
        result.ready = true;
        result.stopped = false;
        // e.g. 3440 samples with frame 400 and hop 160 give (3440 - 400 + 160) / 160 = 20 frames;
        // with batchSize 8 that is 3 batches of 8, 8 and 4.
        int count = (len - frameSize + hopSize) / hopSize;
        int batches = (count + batchSize - 1) / batchSize;
        int cursor = 0;
        for(int b = 0; b < batches; b++){
            int batchLen = count - batchSize * b;
            if(batchLen >= batchSize){
                batchLen = batchSize;
            }
            int speechCount = processor.detectSpeech(centered, cursor, len, batchLen);

            // in mode 1 the mean statistics are not accumulated
            if(mode == 1) {
                sampleSum = prevSum;
                sampleCount = prevCount;
            }
            // A batch is speech when more than half of its frames are, e.g. 5 of 8, and only in
            // mode 0.
            if(speechCount * 2 > batchLen && mode == 0){
                markers.add(outPos * 2);
                accumLen += hopSize * batchLen * 2;
                pending = 0;
                matchCount += speechCount;
                if(!active){
                    active = true;
                    if(prevMode == 0){
                        flushHistory(joined, cursor);
                    }
                    appendToOutput(joined, cursor, batchLen);
                }
                else{
                    appendToOutput(joined, cursor, batchLen);
                }
            }
            else{
                // Silence after speech is still appended, so trailing audio stays in the output.
                if(active){
                    appendToOutput(joined, cursor, batchLen);
                }
                pending += batchLen;
                markers.add(outPos * 2);
                // after a long enough silence: drop a too short segment, or stop
                if(active && pending >= 117 && !isReady()){
                    setReady(true);
                    // Fewer than 20 speech frames are discarded: reset() empties the output and
                    // the shared read position, while writePos and pending are restored; cursor is
                    // advanced here because continue skips the advance at the loop end.
                    if(matchCount < 20){
                        active = false;
                        int tmpPending = pending;
                        cursor += batchLen * hopSize;
                        int tmpWrite = writePos;
                        reset();
                        writePos = tmpWrite;
                        pending = tmpPending;
                        continue;
                    }
                    else if(stopEarly){
                        result.stopped = true;
                        break;
                    }
                }
            }
            cursor += batchLen * hopSize;
            prevMode = mode;
        }
        result.active = active;
        // A stopped result lets readChunk release the zero-padded tail.
        finished = result.stopped;
        // Runs last because it relies on writePos and historyLen as this call left them.
        pushSamples(joined);
        return result;
    }
}
