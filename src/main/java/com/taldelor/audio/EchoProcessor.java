package com.taldelor.audio;

/**
 * The echo step between capture and the encoder.
 */
public interface EchoProcessor {
    /** Takes one captured frame; true when out holds a whole block for the encoder. */
    Boolean process(short[] pcm, short[] out, boolean aecEnabled);

    void reset();

    void bufferFarend(short[] pcm);

    void clear();
}
