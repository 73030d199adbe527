/*
 * Tables and bit allocation of the "rv1" codec (16 kHz, 20 ms frames of 320 MDCT bins of 25 Hz).
 * BAND_EDGES splits the bins into 18 bands up to 7 kHz. A frame of mode m is PACKET_SIZES[m] bytes;
 * after the header byte, the 6-bit peak shift and 5 bits per band, thresholdFor(m) bits are left
 * for the level digits. A band's shift s (3 dB steps of mean energy) gives its RMS STEP_TABLE[s];
 * its level index picks SYMBOL_COUNTS symmetric levels spaced LEVEL_SCALE times that RMS, and index
 * 0 means no digits (noise fill). applyLevel depends only on the shifts and the budget, so
 * FrameEncoder and the decoder in AudioDecoder reach the same levels.
 */
package unnamed;

import java.util.Arrays;

public final class BandTables {
    public static final int[] BAND_EDGES = {0, 4, 8, 12, 16, 20, 24, 28, 32, 40, 48, 56, 68, 80, 96, 120, 152, 200, 280};
    public static final int BAND_COUNT = BAND_EDGES.length - 1;
    /** Bytes per frame, header included: 0.4, 8, 12, 16, 24 and 32 kbit/s. */
    public static final int[] PACKET_SIZES = {1, 20, 30, 40, 60, 80};
    /** Odd level counts, about half a bit more per index step. */
    public static final int[] SYMBOL_COUNTS = {1, 3, 5, 7, 9, 13, 17, 25, 33};
    /** Quantiser step as a fraction of the band RMS, per level index. */
    public static final float[] LEVEL_SCALE = {0f, 1.20f, 0.90f, 0.72f, 0.60f, 0.45f, 0.36f, 0.26f, 0.20f};
    /** Band RMS per shift: 2^((s-3)/2); shift 0 is an empty band. */
    public static final float[] STEP_TABLE = new float[64];
    /** Levels wanted for choosing the mode: the loudest band gets index 7, one less per 3 dB below. */
    static final int TARGET_OFFSET = 7;
    /** Bands below this shift (about -55 dBFS per bin) are not wanted when choosing the mode. */
    static final int FLOOR_SHIFT = 16;
    static final int MAX_OFFSET = 24;
    /** The mixed-radix groups flush before their range passes 2^50, as FrameEncoder writes them. */
    static final long GROUP_LIMIT = 1L << 50;

    static {
        for (int s = 1; s < 64; s++) STEP_TABLE[s] = (float) Math.pow(2.0, (s - 3) / 2.0);
    }

    /** Bits that hold the values 0 .. range-1; range 1 needs none. */
    public static int bitWidth(long range) {
        return range <= 1 ? 0 : 64 - Long.numberOfLeadingZeros(range - 1);
    }

    public static int thresholdFor(int mode) {
        return mode <= 0 ? 0 : (PACKET_SIZES[mode] - 1) * 8 - 6 - 5 * BAND_COUNT;
    }

    /** The bits FrameEncoder writes for these level indexes. */
    public static int totalBits(int[] levels) {
        long range = 1;
        int bits = 0;
        for (int band = 0; band < BAND_COUNT; band++) {
            long count = SYMBOL_COUNTS[levels[band]];
            if (count == 1) continue;
            for (int j = BAND_EDGES[band]; j < BAND_EDGES[band + 1]; j++) {
                if (range * count > GROUP_LIMIT) {
                    bits += bitWidth(range);
                    range = 1;
                }
                range *= count;
            }
        }
        return bits + bitWidth(range);
    }

    public static void fillLevels(int[] shift, int[] levels) {
        assign(shift, TARGET_OFFSET, FLOOR_SHIFT, levels);
    }

    /** The finest allocation whose bits fit the budget; all zero if none does. */
    public static void applyLevel(int[] shift, int budget, int[] levels) {
        for (int offset = MAX_OFFSET; offset >= 0; offset--) {
            assign(shift, offset, 1, levels);
            if (totalBits(levels) <= budget) return;
        }
        Arrays.fill(levels, 0, BAND_COUNT, 0);
    }

    // Level index = shift - loudest shift + offset, clamped to the table; empty or too quiet bands get 0.
    static void assign(int[] shift, int offset, int floor, int[] levels) {
        int max = 0;
        for (int band = 0; band < BAND_COUNT; band++) max = Math.max(max, shift[band]);
        for (int band = 0; band < BAND_COUNT; band++) {
            int index = shift[band] == 0 || shift[band] < floor ? 0 : shift[band] - max + offset;
            levels[band] = Math.max(0, Math.min(index, SYMBOL_COUNTS.length - 1));
        }
    }
}
