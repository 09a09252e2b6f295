/*
 * Splits one channel out of interleaved 16-bit PCM as little-endian bytes, and measures the RMS
 * level of such bytes on a 0 to 1 scale.
 */
package com.talrenia.mirrorbear;

public final class Pcm {
    private Pcm() {}

    public static byte[] channel(short[] samples, int count, int channels, int selected) {
        if (channels < 1 || selected < 0 || selected >= channels
                || count > samples.length || count % channels != 0) {
            throw new IllegalArgumentException("Invalid PCM channel layout");
        }
        // Example: count 8 with 2 channels gives 4 frames, so 8 output bytes.
        byte[] output = new byte[(count / channels) * 2];
        int out = 0;
        for (int index = selected; index < count; index += channels) {
            short sample = samples[index];
            // Low byte first, which is the byte order level() reads.
            output[out++] = (byte) sample;
            output[out++] = (byte) (sample >> 8);
        }
        return output;
    }

    /**
     * Expects an even byte count, as channel() produces. A full-scale square wave at -32768 gives
     * exactly 1.0.
     */
    public static double level(byte[] bytes) {
        if (bytes.length == 0) return 0;
        double total = 0;
        for (int index = 0; index < bytes.length; index += 2) {
            int sample = (short) ((bytes[index] & 0xff) | ((bytes[index + 1] & 0xff) << 8));
            total += sample * (double) sample;
        }
        return Math.sqrt(total / (bytes.length / 2)) / 32768.0;
    }
}
