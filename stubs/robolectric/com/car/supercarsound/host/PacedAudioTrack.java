/*
 * Stand-in for the audio output device's timing, registered for every test and the start through
 * robolectric.properties. Robolectric's AudioTrack returns at once from a blocking write, so the
 * players' audio loops would spin unpaced; here a blocking write takes as long as its samples
 * would play, and reports them all written.
 */
package com.car.supercarsound.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;

    @Implementation
    protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
        return play(size, blocking);
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        return play(size, blocking);
    }

    private int play(int samples, boolean blocking) {
        if (blocking) {
            long nanos = samples * 1_000_000_000L / ((long) track.getSampleRate() * track.getChannelCount());
            try {
                Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return samples;
    }
}
