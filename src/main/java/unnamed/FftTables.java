/*
 * Precomputes tables for a 160-point mixed-radix FFT: the radix sequence, a digit-reversed index
 * permutation, and the cosine and sine of -2πk/160. It also allocates scratch arrays.
 */
package unnamed;

import java.util.Arrays;

public final class FftTables {
    public final int[] factors;
    public final int[] bitReverse;
    public final float[] cosTable;
    public final float[] sinTable;
    public final float[] tmpRe;
    public final float[] tmpIm;
    public final float[] twiddleRe = new float[16];
    public final float[] twiddleIm = new float[16];
    public FftTables() {
        int[] tmp = new int[32];
        int n = 160;
        int depth = 0;
        // Takes factors of 4 first, then 2, 5 and 3. For 160 this gives 4, 4, 2, 5, and any
        // leftover is kept as a single factor.
        while (n % 4 == 0) { tmp[depth++] = 4; n /= 4; }
        while (n % 2 == 0) { tmp[depth++] = 2; n /= 2; }
        while (n % 5 == 0) { tmp[depth++] = 5; n /= 5; }
        while (n % 3 == 0) { tmp[depth++] = 3; n /= 3; }
        if (n != 1) tmp[depth++] = n;
        factors = Arrays.copyOf(tmp, depth);

        bitReverse = new int[160];
        fillBitReverse(0, 0, 1, 160, 0);

        cosTable = new float[160];
        sinTable = new float[160];
        for (int i = 0; i < 160; i++) {
            double theta = -2 * Math.PI * i / 160;
            cosTable[i] = (float) Math.cos(theta);
            sinTable[i] = (float) Math.sin(theta);
        }
        tmpRe = new float[160];
        tmpIm = new float[160];
    }
    /**
     * Each level splits the range into factors[level] blocks. Block i adds i times stride to base,
     * and leaves store base. For example, bitReverse[40] is 1, because 40 is block 1 at the first
     * level and block 0 below.
     */
    public void fillBitReverse(int offset, int base, int stride, int size, int level) {
        if (size == 1) { bitReverse[offset] = base; return; }
        int sub = size / factors[level];
        for (int i = 0; i < factors[level]; i++) {
            fillBitReverse(offset + i * sub, base + i * stride, stride * factors[level], sub, level + 1);
        }
    }

}
