/*
 * Contract between the recorder that supplies audio samples and the decoder that turns them into
 * codes and messages for a listener.
 */
package com.OBDELIN.android.PBGM;

/**
 * Turns received audio samples into byte codes. WaveDecoder implements it; CommandSender feeds it
 * the recorded samples and collects the codes through a ResultListener.
 */
public interface SignalProcessor {

    void setListener(ResultListener listener);

    void feed(short[] data, int dataCount);

    /**
     * Callbacks through which a decoder reports its results.
     */
    interface ResultListener {
        /**
         * A decoded byte, 0 to 0xFF, or a code above 0xFF for a frame that could not be read.
         */
        void onCode(int code);

        void onMessage(String message);
    }
}
