/*
 * Smooths a buffer of 16-bit samples in place with a three-tap weighted average.
 */
package com.OBDELIN.android.PBGM;

/**
 * Small FIR low-pass filter (taps 1/4, 1/2, 1/4) that WaveDecoder runs over each received chunk
 * before its thresholds. It takes the edge off single-sample spikes while a bit pulse, tens of
 * samples long, keeps its level and its zero crossings.
 */
public class SignalFilter {

    /**
     * Filters the first count samples in place; the samples at both ends reuse themselves as the
     * missing neighbour.
     */
    public static void filter(short[] samples, int count) {
        if (count <= 0)
            return;
        // previous keeps the unfiltered value of the sample before, because samples[i-1] has
        // already been overwritten when sample i is computed.
        int previous = samples[0];
        for (int i = 0; i < count; i++) {
            int current = samples[i];
            int next = (i + 1 < count) ? samples[i + 1] : current;
            // Example: for samples 0, 8, 0 the middle one becomes (0 + 16 + 0) / 4 = 4. The
            // weights sum to four, so the result always stays within short range.
            samples[i] = (short) ((previous + 2 * current + next) / 4);
            previous = current;
        }
    }
}
