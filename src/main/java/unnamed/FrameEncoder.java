/*
 * Encodes one 320-sample PCM frame into a packet. A 640-sample sliding window is folded and
 * windowed into 320 values for the Mdct transform, and each band gets a scale shift from its
 * energy. The smallest mode whose bit budget fits is chosen, then bands are quantized to symmetric
 * levels and packed as mixed-radix integers. The first half of inputBuf carries over from the
 * previous call, so frames must arrive in stream order.
 */
package unnamed;

public final class FrameEncoder {
    public final Mdct mdct = new Mdct();
    public final float[] inputBuf = new float[640];
    public final float[] mdctBuf = new float[320];
    public final int[] bandShift = new int[BandTables.BAND_COUNT];
    public final int[] bandLevels = new int[BandTables.BAND_COUNT];
    public final int[] quantized = new int[320];
    public byte[] encodeFrame(short[] samples) {
        // Slides the window: the old newest half becomes the oldest half, and a short input is
        // padded with zeros.
        System.arraycopy(inputBuf, 320, inputBuf, 0, 320);
        for (int i = 0; i < 320; i++) {
            inputBuf[320 + i] = i < samples.length ? samples[i] : 0f;
        }
        int half = 160;
        float[] folded = mdct.windowed;
        // Folds the four 160-sample quarters into 320 values with the sine window applied. This
        // lets a 320-point transform act as the 640-sample MDCT that ConcealmentSynth unfolds.
        for (int n = 0; n < half; n++) {
            float a = inputBuf[480 - 1 - n];
            float b = inputBuf[480 + n];
            folded[n] = -a * Mdct.SINE_WINDOW[480 - 1 - n] - b * Mdct.SINE_WINDOW[480 + n];
            float c = inputBuf[320 - 1 - n];
            float d = inputBuf[n];
            folded[half + n] = d * Mdct.SINE_WINDOW[n] - c * Mdct.SINE_WINDOW[320 - 1 - n];
        }
        mdct.transform(folded, mdctBuf);

        int maxShift = 0;
        boolean hasSignal = false;
        for (int band = 0; band < BandTables.BAND_COUNT; band++) {
            double energy = 0;
            for (int i = BandTables.BAND_EDGES[band]; i < BandTables.BAND_EDGES[band + 1]; i++) {
                energy += (double) mdctBuf[i] * mdctBuf[i];
            }
            energy /= BandTables.BAND_EDGES[band + 1] - BandTables.BAND_EDGES[band];
            int shift = 0;
            if (energy > 0) {
                double logEnergy = Math.log(energy) / Math.log(2.0);
                // Shift is round(log2(mean energy) + 3), clamped to 63. For example, mean energy
                // 16 gives log2 = 4 and floor(4 + 3.5) = 7. Results below 1 become 0, which marks
                // an empty band.
                shift = (int) Math.floor(logEnergy + 3.0 + 0.5);
                if (shift > 63) shift = 63;
                if (shift < 1) shift = 0;
            }
            bandShift[band] = shift;
            if (shift != 0) hasSignal = true;
        }
        for (int band = 0; band < BandTables.BAND_COUNT; band++) {
            if (bandShift[band] > maxShift) maxShift = bandShift[band];
        }
        for (int band = 0; band < BandTables.BAND_COUNT; band++) {
            // Bands 31 or more below the loudest are dropped, because the 5-bit difference field
            // reserves 31 to mean empty.
            if (bandShift[band] != 0 && maxShift - bandShift[band] >= 31) bandShift[band] = 0;
        }

        int mode = 0;

        if (hasSignal) {
            BandTables.fillLevels(bandShift, bandLevels);
            int bits = BandTables.totalBits(bandLevels);
            mode = 1;
            while (mode < 5 && bits > BandTables.thresholdFor(mode)) mode++;
            BandTables.applyLevel(bandShift, BandTables.thresholdFor(mode), bandLevels);
        }

        byte[] frame = new byte[BandTables.PACKET_SIZES[mode]];
        // The header keeps the mode in its low bits with 0x10 set. Mode 0, a frame with no band
        // energy, is sent as the header alone.
        frame[0] = (byte) (mode | 0x10);
        if (mode == 0) return frame;

        PacketBuffer buffer = new PacketBuffer(frame, (byte) 0);
        buffer.writeBits(maxShift, 6);
        for (int band = 0; band < BandTables.BAND_COUNT; band++) {
            // Shifts are sent relative to maxShift in 5 bits, so any kept band's difference is 0
            // to 30.
            int diff = bandShift[band] == 0 ? 31 : maxShift - bandShift[band];
            buffer.writeBits(diff, 5);
        }
        for (int band = 0; band < BandTables.BAND_COUNT; band++) {
            int levels = BandTables.SYMBOL_COUNTS[bandLevels[band]];
            if (levels == 1) continue;
            // Values are offset by mid so they become non-negative digits. For example, 5 levels
            // give mid 2, q is clamped to -2..2 and stored as 0..4.
            int mid = levels >> 1;
            float inv = 1.0f / (BandTables.STEP_TABLE[bandShift[band]] * BandTables.LEVEL_SCALE[bandLevels[band]]);
            for (int j = BandTables.BAND_EDGES[band]; j < BandTables.BAND_EDGES[band + 1]; j++) {
                int q = Math.round(mdctBuf[j] * inv);
                if (q > mid) q = mid;
                else if (q < -mid) q = -mid;
                quantized[j] = q + mid;
            }
        }
        long code = 0;
        long range = 1;
        for (int band = 0; band < BandTables.BAND_COUNT; band++) {
            long levels = BandTables.SYMBOL_COUNTS[bandLevels[band]];
            if (levels == 1) continue;
            for (int j = BandTables.BAND_EDGES[band]; j < BandTables.BAND_EDGES[band + 1]; j++) {
                // Flushes once range would exceed 2^50, so code stays inside a long. Digits go
                // lowest first, which matches the modulo order in decodeLevels.
                if (range * levels > BandTables.GROUP_LIMIT) {
                    buffer.writeBitsLong(code, BandTables.bitWidth(range));
                    code = 0;
                    range = 1;
                }
                code += quantized[j] * range;
                range *= levels;
            }
        }
        // Writes the remaining partial code in the bit width its range needs.
        buffer.writeBitsLong(code, BandTables.bitWidth(range));
        return frame;
    }

}
