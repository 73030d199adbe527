/*
 * Produces replacement audio frames when real ones are missing. concealFrame builds spectrum from
 * lastSpectrum scaled by a fading gain, then synthesize runs the Mdct transform, unfolds the result
 * into a 640-sample windowed block and overlap-adds its first half with the tail kept from the
 * previous call. decodeLevels separately unpacks a mixed-radix integer from a BitReader into
 * quantized. overlap and rngState persist between calls, so frames must be produced in stream
 * order.
 */
package unnamed;

import java.util.Arrays;

public final class ConcealmentSynth {
    public final Mdct synth = new Mdct();
    public final float[] spectrum = new float[320];
    public final float[] lastSpectrum = new float[320];
    public final float[] mdctBuf = new float[640];
    public final float[] overlap = new float[320];
    public final int[] bandShift = new int[BandTables.BAND_COUNT];
    public final int[] bandLevels = new int[BandTables.BAND_COUNT];
    public final int[] quantized = new int[320];
    /**
     * Starts at the 1000 cap, so the gain stays zero until concealCount is lowered; the capped
     * increment never overflows.
     */
    public int concealCount = 1000;
    public int rngState = 0x01234567;
    public final int[] groupBins = new int[64];
    public final int[] groupRadices = new int[64];
    public short[] concealFrame() {
        if (concealCount < 1000) concealCount++;
        // Gain drops by 0.2 per frame: index 0 gives 1.0, 1 gives 0.8, 4 gives 0.2, and anything
        // above 4 gives 0, which makes spectrum all zeros.
        float gain = concealCount > 4 ? 0f : 1f - concealCount * 0.2f;
        // Repeat the previous frame with a fading gain; from index 40 on,
        // random sign flips break up the repetition.
        if (gain <= 0f) {
            Arrays.fill(spectrum, 0);
        } else {
            for (int i = 0; i < 320; i++) {
                float v = lastSpectrum[i] * gain;
                if (i >= 40) {
                    // Linear congruential step; the int multiply wraps modulo 2^32 by Java rules,
                    // and bit 30 of the new state picks the sign.
                    rngState = rngState * 1103515245 + 12345;
                    if ((rngState & 0x40000000) != 0) v = -v;
                }
                spectrum[i] = v;
            }
        }
        return synthesize();
    }
    public void decodeLevels(BitReader reader, long packed, int[] positions, int[] levelCounts, int count) {
        // Reads a mixed-radix number and splits it into one level per position.
        int bitCount = BandTables.bitWidth(packed);
        long value = 0;
        while (bitCount > 30) {
            value = (value << 30) | reader.readBits(30);
            bitCount -= 30;
        }
        value = (value << bitCount) | reader.readBits(bitCount);
        for (int i = 0; i < count; i++) {
            quantized[positions[i]] = (int) (value % levelCounts[i]);
            value /= levelCounts[i];
        }
    }
    public short[] synthesize() {
        // synth.windowed serves as the transform's output buffer, so its contents are only valid
        // until the next transform call.
        float[] coeffs = synth.windowed;
        synth.transform(spectrum, coeffs);
        int halfSize = 160;
        // Rebuilds 640 time samples from 320 coefficients using the MDCT's quarter symmetries.
        // Each quarter takes a forward or reversed half of coeffs, and three of the four quarters
        // are negated.
        for (int i = 0; i < halfSize; i++) {
            mdctBuf[i] = coeffs[halfSize + i];
            mdctBuf[halfSize + i] = -coeffs[320 - 1 - i];
            mdctBuf[320 + i] = -coeffs[halfSize - 1 - i];
            mdctBuf[320 + halfSize + i] = -coeffs[i];
        }
        for (int i = 0; i < 640; i++) mdctBuf[i] *= Mdct.SINE_WINDOW[i];
        short[] output = new short[320];
        for (int i = 0; i < 320; i++) {
            float sample = mdctBuf[i] + overlap[i];
            // Rounds half away from zero, then clamps to the 16-bit PCM range.
            int rounded = sample >= 0 ? (int) (sample + 0.5f) : (int) (sample - 0.5f);
            if (rounded > 32767) rounded = 32767;
            else if (rounded < -32768) rounded = -32768;
            output[i] = (short) rounded;
            // Keeps the second windowed half as the overlap that the next call adds to its first
            // half.
            overlap[i] = mdctBuf[320 + i];
        }
        return output;
    }

}
