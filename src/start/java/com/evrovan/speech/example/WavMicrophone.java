/*
 * Feeds fixed samples to Robolectric's AudioRecord and paces reads against the clock. readWav
 * extracts the data chunk of a WAV file. get gives each read a source that copies the next samples
 * into every channel, then sleeps until the wall clock catches up with the audio position. The
 * position and start time are shared by all sources and reset when a different AudioRecord asks.
 */
package com.evrovan.speech.example;

import android.media.AudioRecord;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The host's microphone for Robolectric's AudioRecord: plays 16-bit mono samples in real time
 * (or faster, by speed), to every channel that the AudioRecord opened, then silence. Each new
 * AudioRecord hears them from their start.
 */
public class WavMicrophone implements ShadowAudioRecord.AudioRecordSourceProvider {
    private final short[] samples;
    private final double speed;
    private AudioRecord current;
    private int next;
    private long started;

    public WavMicrophone(short[] samples, double speed) {
        this.samples = samples;
        this.speed = speed;
    }

    /** Reads the samples of a 16-bit PCM mono WAV file. */
    public static short[] readWav(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.readFully(bytes);
        in.close();
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 12-byte RIFF header; each chunk is a 4-byte id, a little-endian 4-byte size,
        // then its body.
        int pos = 12;
        while (pos + 8 <= bytes.length) {
            String id = new String(bytes, pos, 4, "US-ASCII");
            int size = buf.getInt(pos + 4);
            if (id.equals("data")) {
                // The size is clipped to the bytes present, so a truncated file yields what it
                // holds; for example, size 32000 with 20000 bytes left gives 10000 samples.
                short[] out = new short[Math.min(size, bytes.length - pos - 8) / 2];
                for (int i = 0; i < out.length; i++) {
                    out[i] = buf.getShort(pos + 8 + 2 * i);
                }
                return out;
            }
            // A chunk with an odd size is followed by one pad byte, hence size & 1.
            pos += 8 + size + (size & 1);
        }
        throw new IOException(file + " has no data chunk");
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record) {
        if (record != current) {
            // a new recording plays the samples from their start
            current = record;
            next = 0;
            started = 0;
        }
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                int channels = record.getChannelCount();
                // size counts shorts across all channels; for example, 640 shorts on 2 channels
                // are 320 frames, each taking one sample.
                int frames = size / channels;
                // The clock starts at the first read rather than in get, so setup time does not
                // shorten the pacing.
                if (started == 0) {
                    started = System.nanoTime();
                }
                for (int i = 0; i < frames; i++, next++) {
                    // Once the samples run out, reads return zeros.
                    short s = next < samples.length ? samples[next] : 0;
                    for (int c = 0; c < channels; c++) {
                        data[offset + i * channels + c] = s;
                    }
                }
                // The time by which the position reached is due; for example, next 16000 at 16000
                // Hz is 1 s after the start at speed 1, and half a second at speed 2.
                long due = started + (long) (next * 1e9 / record.getSampleRate() / speed);
                long wait = (due - System.nanoTime()) / 1000000;
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // An interrupted read returns 0 shorts, although next has already
                        // advanced.
                        return 0;
                    }
                }
                return frames * channels;
            }
        };
    }
}
