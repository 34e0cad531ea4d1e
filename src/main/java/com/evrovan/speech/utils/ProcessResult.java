/*
 * Holds one FrameBuffer.process outcome: process always sets ready, copies active, and sets
 * stopped on an early stop.
 */
package com.evrovan.speech.utils;

public class ProcessResult {
    final FrameBuffer owner;

    public boolean ready;
    public boolean active;
    public boolean stopped;

    public ProcessResult(FrameBuffer buffer) {
        owner = buffer;
        ready = false;
        active = false;
        stopped = false;
    }

}
