/*
 * Computes the 320-coefficient MDCT of a 640-sample block with a 160-point complex FFT. transform
 * takes an already-folded 320-value frame and pre-rotates mirrored sample pairs into 160 complex
 * values. It then runs a mixed-radix FFT using FftTables' permutation, factor list and sine/cosine
 * tables, and post-rotates and scales the result. The static tables are built once and shared by
 * all instances. The instance arrays and the FftTables temporaries are scratch space, so one
 * instance must not run two transforms at once.
 */
package unnamed;

public final class Mdct {
    /**
     * The half-sample offset makes the window symmetric and nonzero at both ends, for example w[0]
     * = sin(π/1280).
     */
    public static final float[] SINE_WINDOW = new float[640];
    public static final float[] PRE_COS = new float[160];
    public static final float[] PRE_SIN = new float[160];
    public static final float[] POST_COS = new float[160];
    public static final float[] POST_SIN = new float[160];
    /**
     * 0.00625 is 1/160, so SCALE is about 0.0791, normalising the 160-point FFT.
     */
    public static final float SCALE = (float) Math.sqrt(0.00625d);
    public final FftTables fft = new FftTables();
    public final float[] windowed = new float[320];
    public final float[] spectrumReal = new float[160];
    public final float[] spectrumImag = new float[160];

    static {
        int i;
        for (i = 0; i < 640; i++) {
            SINE_WINDOW[i] = (float) Math.sin((i + 0.5d) * Math.PI / 640.0d);
        }
        for (i = 0; i < 160; i++) {
            // Pre-rotation angle −π(4i+1)/1280: −π/1280 for i=0, −637π/1280 for i=159.
            double angle = ((i * 4) + 1) * -Math.PI / 1280.0d;
            PRE_COS[i] = (float) Math.cos(angle);
            PRE_SIN[i] = (float) Math.sin(angle);
            // Post-rotation angle −πi/320, growing by π/320 per bin.
            angle = i * -Math.PI / 320.0d;
            POST_COS[i] = (float) Math.cos(angle);
            POST_SIN[i] = (float) Math.sin(angle);
        }
    }

    public final void transform(float[] frame, float[] outputSpectrum) {
        int n;
        for (n = 0; n < 160; n++) {
            int even = n * 2;
            // Pairs the sample at 2n with its mirror at 319−2n: n=0 pairs 0 with 319, and n=159
            // pairs 318 with 1.
            float first = frame[even];
            float last = frame[319 - even];
            // Complex product of (first + j·last) with (cos θ + j sin θ), where θ is the
            // pre-rotation angle.
            this.spectrumReal[n] = (PRE_COS[n] * first) - (PRE_SIN[n] * last);
            this.spectrumImag[n] = (first * PRE_SIN[n]) + (last * PRE_COS[n]);
        }
        float[] sin = this.fft.sinTable;
        float[] cos = this.fft.cosTable;
        int[] factors = this.fft.factors;
        float[] tmpIm = this.fft.tmpIm;
        float[] tmpRe = this.fft.tmpRe;
        float[] twiddleRe = this.fft.twiddleRe;
        float[] twiddleIm = this.fft.twiddleIm;
        for (n = 0; n < 160; n++) {
            // Inputs are read through FftTables.bitReverse, so the in-place stages below leave
            // their results in natural order.
            int src = this.fft.bitReverse[n];
            tmpRe[n] = this.spectrumReal[src];
            tmpIm[n] = this.spectrumImag[src];
        }
        int L = 1;
        int step = 160;
        int stage = factors.length - 1;
        // Factors are used from last to first. Each stage merges q transforms of length L into one
        // of length L·q, and step shrinks so that p·wn·step stays within the 160-entry tables. For
        // example, a first factor of 4 takes L from 1 to 4 and step from 160 to 40.
        while (stage >= 0) {
            int q = factors[stage];
            int ls = L * q;
            step /= q;
            for (int base = 0; base < 160; base += ls) {
                for (int wn = 0; wn < L; wn++) {
                    for (int p = 0; p < q; p++) {
                        int idx = (p * L) + (base + wn);
                        int twIdx = p * wn * step;
                        float re = tmpRe[idx];
                        float im = tmpIm[idx];
                        // Each butterfly input is multiplied by its twiddle factor first, so the
                        // radix cases below only combine the products.
                        twiddleRe[p] = (re * cos[twIdx]) - (im * sin[twIdx]);
                        twiddleIm[p] = (re * sin[twIdx]) + (im * cos[twIdx]);
                    }
                    int base2;
                    float s0;
                    if (q == 2) {
                        base2 = base + wn;
                        tmpRe[base2] = twiddleRe[0] + twiddleRe[1];
                        tmpIm[base2] = twiddleIm[0] + twiddleIm[1];
                        tmpRe[base2 + L] = twiddleRe[0] - twiddleRe[1];
                        tmpIm[base2 + L] = twiddleIm[0] - twiddleIm[1];
                    } else if (q == 4) {
                        s0 = twiddleRe[0] + twiddleRe[2];
                        float t0 = twiddleIm[0] + twiddleIm[2];
                        float d0 = twiddleRe[0] - twiddleRe[2];
                        float e0 = twiddleIm[0] - twiddleIm[2];
                        float s1 = twiddleRe[1] + twiddleRe[3];
                        float t1 = twiddleIm[1] + twiddleIm[3];
                        float d1 = twiddleRe[1] - twiddleRe[3];
                        float e1 = twiddleIm[1] - twiddleIm[3];
                        base2 = base + wn;
                        tmpRe[base2] = s0 + s1;
                        tmpIm[base2] = t0 + t1;
                        tmpRe[base2 + L] = d0 + e1;
                        tmpIm[base2 + L] = e0 - d1;
                        tmpRe[base2 + (L * 2)] = s0 - s1;
                        tmpIm[base2 + (L * 2)] = t0 - t1;
                        tmpRe[base2 + (L * 3)] = d0 - e1;
                        tmpIm[base2 + (L * 3)] = e0 + d1;
                    } else {
                        // Any other factor uses a direct q-point DFT: ((p·orow) mod q)·(160/q)
                        // picks the root of unity from the shared tables, so q=5 uses entries 0,
                        // 32, 64, 96 and 128.
                        int row = 160 / q;
                        for (int orow = 0; orow < q; orow++) {
                            s0 = 0.0f;
                            float s1 = 0.0f;
                            for (int p = 0; p < q; p++) {
                                int twIdx = ((p * orow) % q) * row;
                                s0 += (twiddleRe[p] * cos[twIdx]) - (twiddleIm[p] * sin[twIdx]);
                                s1 += (twiddleRe[p] * sin[twIdx]) + (twiddleIm[p] * cos[twIdx]);
                            }
                            int out = (orow * L) + (base + wn);
                            tmpRe[out] = s0;
                            tmpIm[out] = s1;
                        }
                    }
                }
            }
            L = ls;
            stage--;
        }
        System.arraycopy(tmpRe, 0, this.spectrumReal, 0, 160);
        System.arraycopy(tmpIm, 0, this.spectrumImag, 0, 160);
        for (n = 0; n < 160; n++) {
            float zr = this.spectrumReal[n];
            float zi = this.spectrumImag[n];
            int even = n * 2;
            // The real part of the rotated value goes to index 2n and the negated imaginary part
            // to 319−2n, so n=0 fills 0 and 319 and all 320 slots are written.
            outputSpectrum[even] = SCALE * ((zr * POST_COS[n]) - (zi * POST_SIN[n]));
            outputSpectrum[319 - even] = -(SCALE * ((zi * POST_COS[n]) + (zr * POST_SIN[n])));
        }
    }
}
