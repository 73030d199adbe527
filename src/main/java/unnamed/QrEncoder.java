/*
 * Turns a string into a QR symbol: a square boolean matrix in which true means a dark module, or
 * null when the text is null or too long. encode does the whole job in one pass. It picks the
 * smallest of six sizes and packs the bytes into a bit stream with appendBits. It then splits that
 * stream into blocks, adds Reed-Solomon check bytes using gfMultiply and the static GF tables, and
 * interleaves them. Finally it draws the fixed patterns, places the bits in a zigzag, and keeps
 * whichever of the eight masks scores the lowest penalty. The static tables are filled once at
 * class load and are only read after that.
 */
package unnamed;

/**
 * Every member is static: encode is the entry point, and the other methods are helpers it calls or
 * that callers can use on their own.
 */
public abstract class QrEncoder {
    // per version: { total codewords, data codewords, ECC codewords per block, block count }
    public static final int[][] ECC_BLOCK_TABLE = {
        { 26, 16, 10, 1 },
        { 44, 28, 16, 1 },
        { 70, 44, 26, 1 },
        { 100, 64, 18, 2 },
        { 134, 86, 24, 2 },
        { 172, 108, 16, 4 }
    };
    /**
     * Uses the same index as ECC_BLOCK_TABLE, and each row gives centre coordinates for both rows
     * and columns. encode pairs every entry with every other, and any pair that contains the 6
     * lands on a finder and is skipped, so the first row being empty yields no alignment pattern.
     */
    public static final int[][] ALIGNMENT_POSITIONS = {
        {},
        { 6, 18 },
        { 6, 22 },
        { 6, 26 },
        { 6, 30 },
        { 6, 34 }
    };
    // GF(256) exponent and logarithm tables for Reed-Solomon
    public static final int[] GF_EXP = new int[512];
    /**
     * GF_EXP has 512 entries: 255 powers followed by a repeat, so a sum of two logarithms (at most
     * 508) indexes it with no reduction modulo 255. GF_LOG[0] is never set and stays 0, which is
     * why gfMultiply tests for zero first.
     */
    public static final int[] GF_LOG = new int[256];

    static {
        // Walks the powers of 2 in the field. Each step doubles the value, and when bit 8 becomes
        // set it XORs with 285 to bring the value back under 256. For example, 128 doubles to 256,
        // and 256 ^ 285 is 29, so GF_EXP[8] is 29 and GF_LOG[29] is 8.
        int value = 1;

        int index;
        for(index = 0; index < 255; ++index) {
            GF_EXP[index] = value;
            GF_LOG[value] = index;
            value <<= 1;
            if ((value & 256) != 0) {
                value ^= 285;
            }
        }

        // Copies entries 0 to 254 into 255 to 511, so GF_EXP[i] equals GF_EXP[i - 255] throughout
        // the upper half.
        while(index < 512) {
            GF_EXP[index] = GF_EXP[index - 255];
            ++index;
        }

    }

    /**
     * Bit 0 is the least significant; encode uses this to read the 15 format bits one at a time.
     */
    public static boolean getBit(int value, int bit) {
        return (value >>> bit & 1) != 0;
    }

    /**
     * Returns a new matrix on each call, indexed [row][col]. The result is null for null text or
     * for more than 106 bytes: the largest row holds 108 data codewords, and two of them are used
     * by the header and terminator.
     */
    public static boolean[][] encode(String text) {
        if (text == null) {
            return null;
        } else {
            byte[] data;
            try {
                // Each character becomes one byte. If this charset lookup throws, the platform
                // default encoding is used instead, which may give a different byte count.
                data = text.getBytes("ISO-8859-1");
            } catch (Throwable e) {
                data = text.getBytes();
            }

            // Picks the first row whose data codewords fit the text plus two bytes, which cover
            // the 4-bit mode, the 8-bit length and the 4-bit terminator. For example, 20 bytes
            // need 22 codewords: that is too many for 16 but fits in 28, so the version index is 1
            // and the matrix is 25 by 25.
            int version = 0;

            while(true) {
                if (version >= ECC_BLOCK_TABLE.length) {
                    version = -1;
                    break;
                }

                if (data.length + 2 <= ECC_BLOCK_TABLE[version][1]) {
                    break;
                }

                ++version;
            }

            if (version < 0) {
                return null;
            } else {
                // In every row, total = data + ECC per block × block count. For example, 108 + 16
                // × 4 = 172; the interleaving below fills codewords exactly because of this.
                int[] blockInfo = ECC_BLOCK_TABLE[version];
                int totalCodewords = blockInfo[0];
                int dataCodewords = blockInfo[1];
                int eccPerBlock = blockInfo[2];
                int blockCount = blockInfo[3];
                int size = (version + 1) * 4 + 17;
                // Starts zeroed, which appendBits relies on because it only ORs in one bits.
                byte[] dataBytes = new byte[dataCodewords];
                // byte mode indicator followed by the 8-bit length
                int bitPos = appendBits(dataBytes, 0, 4, 4);
                // The length fits in one byte because at most 106 bytes reach this point; the mode
                // nibble 4 has already been written.
                bitPos = appendBits(dataBytes, bitPos, data.length, 8);

                for(int i = 0; i < data.length; ++i) {
                    bitPos = appendBits(dataBytes, bitPos, data[i] & 255, 8);
                }

                // The terminator is up to four zero bits, shortened when fewer remain. Zeros need
                // no writing, so these calls only advance bitPos; the next step then rounds bitPos
                // up to a byte boundary.
                int capacityBits = dataCodewords * 8;
                bitPos = appendBits(dataBytes, bitPos, 0, Math.min(4, capacityBits - bitPos));
                if (bitPos % 8 != 0) {
                    bitPos = appendBits(dataBytes, bitPos, 0, 8 - bitPos % 8);
                }

                // alternating pad bytes 0xEC / 0x11
                for(int pad = 1; bitPos < capacityBits; pad ^= 1) {
                    // Fills the remaining bytes, starting with 236. For 20 bytes in 28 codewords,
                    // header and data end at bit 172 and the terminator brings it to 176, which is
                    // 22 bytes. That leaves six pad bytes: 236, 17, 236, 17, 236, 17.
                    bitPos = appendBits(dataBytes, bitPos, pad != 0 ? 236 : 17, 8);
                }

                // The last (data % blockCount) blocks get one extra byte each. Every row of the
                // table divides exactly (for example, 86 / 2 = 43 and 108 / 4 = 27), so here all
                // blocks have equal length.
                int shortLength = dataCodewords / blockCount;
                int longBlocks = dataCodewords % blockCount;
                byte[][] dataBlocks = new byte[blockCount][];
                byte[][] eccBlocks = new byte[blockCount][];
                int offset = 0;

                for(int block = 0; block < blockCount; ++block) {
                    int blockLength = shortLength + (block >= blockCount - longBlocks ? 1 : 0);
                    byte[] blockData = new byte[blockLength];
                    System.arraycopy(dataBytes, offset, blockData, 0, blockLength);
                    offset += blockLength;
                    dataBlocks[block] = blockData;
                    // Reed-Solomon generator polynomial
                    int[] generator = new int[eccPerBlock + 1];
                    // Builds the product of (x + 2^d) for d from 0 to eccPerBlock - 1, with
                    // generator[j] as the coefficient of x^j, so generator[eccPerBlock] ends as 1.
                    // With a single check byte the result is [1, 1]: generator[1] becomes 1 ^ 0,
                    // and generator[0] stays 1 × 1.
                    generator[0] = 1;

                    for(int degree = 0; degree < eccPerBlock; ++degree) {
                        for(int j = degree + 1; j > 0; --j) {
                            generator[j] = generator[j - 1] ^ gfMultiply(generator[j], GF_EXP[degree]);
                        }

                        generator[0] = gfMultiply(generator[0], GF_EXP[degree]);
                    }

                    // Holds the block followed by eccPerBlock zeros, which is the message
                    // multiplied by x^eccPerBlock.
                    int[] remainder = new int[blockLength + eccPerBlock];

                    for(int j = 0; j < blockLength; ++j) {
                        remainder[j] = blockData[j] & 255;
                    }

                    // Long division by the generator. Each nonzero leading coefficient scales the
                    // generator and XORs it in, and the k = 0 term uses the leading 1 to clear
                    // remainder[j]. Zero coefficients would add nothing and are skipped. What
                    // remains in the last eccPerBlock slots are the check bytes.
                    for(int j = 0; j < blockLength; ++j) {
                        int coefficient = remainder[j];
                        if (coefficient != 0) {
                            for(int k = 0; k <= eccPerBlock; ++k) {
                                remainder[j + k] ^= gfMultiply(generator[eccPerBlock - k], coefficient);
                            }
                        }
                    }

                    byte[] ecc = new byte[eccPerBlock];

                    for(int j = 0; j < eccPerBlock; ++j) {
                        ecc[j] = (byte)remainder[blockLength + j];
                    }

                    eccBlocks[block] = ecc;
                }

                // Interleaves column by column: byte i of each block in block order, then the
                // check bytes in the same way. With two blocks A and B the order is A0 B0 A1 B1
                // and so on. Shorter blocks are skipped once they run out.
                byte[] codewords = new byte[totalCodewords];
                int maxLength = 0;

                for(int block = 0; block < blockCount; ++block) {
                    maxLength = Math.max(maxLength, dataBlocks[block].length);
                }

                int pos = 0;

                for(int i = 0; i < maxLength; ++i) {
                    for(int block = 0; block < blockCount; ++block) {
                        byte[] blockData = dataBlocks[block];
                        if (i < blockData.length) {
                            codewords[pos] = blockData[i];
                            ++pos;
                        }
                    }
                }

                for(int i = 0; i < eccPerBlock; ++i) {
                    for(int block = 0; block < blockCount; ++block) {
                        codewords[pos] = eccBlocks[block][i];
                        ++pos;
                    }
                }

                // modules holds the colours; reserved marks function modules that data placement
                // and masking must leave alone. Every function module is marked before any data
                // bit is placed.
                boolean[][] modules = new boolean[size][size];
                boolean[][] reserved = new boolean[size][size];
                int farCorner = size - 7;
                // Each origin is {row, col}: the top-left, bottom-left and top-right corners.
                int[][] finderOrigins = new int[][] { { 0, 0 }, { farCorner, 0 }, { 0, farCorner } };

                for(int finder = 0; finder < 3; ++finder) {
                    int originRow = finderOrigins[finder][0];
                    int originCol = finderOrigins[finder][1];

                    // Covers the 7-by-7 finder plus a one-module light border, clipped at the
                    // matrix edge. A cell is dark on the outer ring (an offset of 0 or 6) or in
                    // the central 3-by-3 block (offsets 2 to 4). Offsets -1 and 7 form the light
                    // separator.
                    for(int dr = -1; dr <= 7; ++dr) {
                        for(int dc = -1; dc <= 7; ++dc) {
                            int row = originRow + dr;
                            int col = originCol + dc;
                            if (row >= 0 && col >= 0 && row < size && col < size) {
                                boolean dark;
                                if ((dr < 0 || dr > 6 || dc != 0 && dc != 6) && (dc < 0 || dc > 6 || dr != 0 && dr != 6) && (dr < 2 || dr > 4 || dc < 2 || dc > 4)) {
                                    dark = false;
                                } else {
                                    dark = true;
                                }

                                modules[row][col] = dark;
                                reserved[row][col] = true;
                            }
                        }
                    }
                }

                // Marks the row of the single always-dark module beside the bottom-left finder.
                // The timing lines stop just before this index, because that is where that
                // finder's separator begins.
                int darkModuleRow = size - 8;

                // timing patterns
                for(int i = 8; i < darkModuleRow; ++i) {
                    // Dark on even indices along both row 6 and column 6, running between the
                    // finder separators.
                    modules[6][i] = (i % 2 == 0);
                    reserved[6][i] = true;
                    modules[i][6] = (i % 2 == 0);
                    reserved[i][6] = true;
                }

                int[] alignment = ALIGNMENT_POSITIONS[version];

                // Every pair of listed coordinates is a candidate centre. Pairs with both
                // coordinates at most 8 sit on the top-left finder and fail the first test, and
                // the inner test drops the corners next to the other two finders. For version
                // index 1 (size 25), only (18, 18) is drawn.
                for(int i = 0; i < alignment.length; ++i) {
                    for(int j = 0; j < alignment.length; ++j) {
                        int centerRow = alignment[i];
                        int centerCol = alignment[j];
                        if (centerRow > 8 || centerCol > 8) {
                            // skip positions overlapping the finder patterns
                            if (centerRow <= 8 && centerCol >= size - 9 || centerRow >= size - 9 && centerCol <= 8) {
                                continue;
                            }

                            for(int dr = -2; dr <= 2; ++dr) {
                                for(int dc = -2; dc <= 2; ++dc) {
                                    boolean dark;
                                    // The 5-by-5 pattern is a dark outer ring and a dark centre,
                                    // with the ring between them light.
                                    if (Math.abs(dr) != 2 && Math.abs(dc) != 2 && (dr != 0 || dc != 0)) {
                                        dark = false;
                                    } else {
                                        dark = true;
                                    }

                                    int row = centerRow + dr;
                                    int col = centerCol + dc;
                                    modules[row][col] = dark;
                                    reserved[row][col] = true;
                                }
                            }
                        }
                    }
                }

                modules[darkModuleRow][8] = true;
                // Reserved so that masking never flips it.
                reserved[darkModuleRow][8] = true;

                // reserve the format information areas
                for(int i = 0; i < 9; ++i) {
                    // Reserves row 8 and column 8 up to index 8 beside the top-left finder. The
                    // reserved check keeps the timing modules at (6, 8) and (8, 6) from being
                    // cleared.
                    if (!reserved[8][i]) {
                        reserved[8][i] = true;
                        modules[8][i] = false;
                    }

                    if (!reserved[i][8]) {
                        reserved[i][8] = true;
                        modules[i][8] = false;
                    }
                }

                // Reserves the second format copy: the last eight cells of row 8 and of column 8.
                // The column part includes the dark module, which keeps its colour because only
                // reserved is set here.
                for(int i = 0; i < 8; ++i) {
                    reserved[8][size - 1 - i] = true;
                    reserved[size - 1 - i][8] = true;
                }

                int totalBits = totalCodewords * 8;
                int last = size - 1;
                int upward = 1;
                int bitIndex = 0;

                // zigzag placement of the codeword bits in column pairs
                for(int right = last; right >= 1; right -= 2) {
                    // Column 6 holds the timing line, so the pairs shift left past it. For size 21
                    // the pairs are 20/19 down to 8/7, then 5/4, 3/2 and 1/0. The direction
                    // alternates per pair, starting upward from the bottom row, and the right
                    // column of a pair comes first in each row.
                    if (right == 6) {
                        right = 5;
                    }

                    for(int step = 0; step < size; ++step) {
                        int row;
                        if (upward != 0) {
                            row = last - step;
                        } else {
                            row = step;
                        }

                        for(int k = 0; k < 2; ++k) {
                            int col = right - k;
                            // Reserved cells are skipped without using up a bit.
                            if (!reserved[row][col]) {
                                boolean dark;
                                // Reads bits most significant first. Once all totalBits are
                                // placed, any leftover free cells stay light.
                                if (bitIndex < totalBits && (codewords[bitIndex >>> 3] >>> 7 - (bitIndex & 7) & 1) != 0) {
                                    dark = true;
                                } else {
                                    dark = false;
                                }

                                modules[row][col] = dark;
                                ++bitIndex;
                            }
                        }
                    }

                    upward ^= 1;
                }

                boolean[][] best = null;
                int bestScore = Integer.MAX_VALUE;

                // try every mask and keep the one with the lowest penalty
                for(int mask = 0; mask < 8; ++mask) {
                    // Each mask works on its own copy, so modules stays unmasked for the next mask
                    // and the winning candidate is returned as is.
                    boolean[][] candidate = new boolean[size][size];

                    for(int row = 0; row < size; ++row) {
                        System.arraycopy(modules[row], 0, candidate[row], 0, size);

                        for(int col = 0; col < size; ++col) {
                            if (!reserved[row][col]) {
                                boolean flip;
                                // The labelled block lets a match jump past flip = false, so flip
                                // is true only when this mask's condition holds for the cell. For
                                // example, mask 0 at (1, 1) gives (1 + 1) % 2 == 0, so that cell
                                // flips.
                                maskCheck: {
                                    switch(mask) {
                                        case 0:
                                            if ((row + col) % 2 == 0) {
                                                flip = true;
                                                break maskCheck;
                                            }
                                            break;
                                        case 1:
                                            if (row % 2 == 0) {
                                                flip = true;
                                                break maskCheck;
                                            }
                                            break;
                                        case 2:
                                            if (col % 3 == 0) {
                                                flip = true;
                                                break maskCheck;
                                            }
                                            break;
                                        case 3:
                                            if ((row + col) % 3 == 0) {
                                                flip = true;
                                                break maskCheck;
                                            }
                                            break;
                                        case 4:
                                            if ((row / 2 + col / 3) % 2 == 0) {
                                                flip = true;
                                                break maskCheck;
                                            }
                                            break;
                                        case 5:
                                            if (row * col % 2 + row * col % 3 == 0) {
                                                flip = true;
                                                break maskCheck;
                                            }
                                            break;
                                        case 6:
                                            if ((row * col % 2 + row * col % 3) % 2 == 0) {
                                                flip = true;
                                                break maskCheck;
                                            }
                                            break;
                                        default:
                                            if (((row + col) % 2 + row * col % 3) % 2 == 0) {
                                                flip = true;
                                                break maskCheck;
                                            }
                                    }

                                    flip = false;
                                }

                                if (flip) {
                                    candidate[row][col] ^= true;
                                }
                            }
                        }
                    }

                    // BCH code of the format information
                    int bch = mask;

                    // Shift-and-reduce: each of ten steps doubles bch and, when bit 9 was set,
                    // XORs in 1335, whose bit 10 cancels the overflow. This leaves the 10-bit
                    // remainder of mask × x^10 modulo 1335, and mask 0 stays 0 throughout.
                    for(int i = 0; i < 10; ++i) {
                        bch = (bch >>> 9) * 1335 ^ bch << 1;
                    }

                    // The top five bits hold only the mask number, so their upper two are always
                    // 0. The full 15 bits are then XORed with a fixed constant.
                    int formatBits = (mask << 10 | bch) ^ 21522;

                    // The first copy wraps the top-left finder. Bits 0 to 5 go down column 8,
                    // skipping row 6; bits 6 to 8 turn the corner; bits 9 to 14 run leftward along
                    // row 8 from column 5 to 0, skipping column 6.
                    for(int i = 0; i <= 5; ++i) {
                        candidate[i][8] = getBit(formatBits, i);
                    }

                    candidate[7][8] = getBit(formatBits, 6);
                    candidate[8][8] = getBit(formatBits, 7);
                    candidate[8][7] = getBit(formatBits, 8);

                    for(int i = 9; i <= 14; ++i) {
                        candidate[8][14 - i] = getBit(formatBits, i);
                    }

                    // The second copy puts bits 0 to 7 along row 8 from the right edge inward,
                    // then bits 8 to 14 down column 8 from row size - 7 to the bottom, just below
                    // the dark module.
                    for(int i = 0; i <= 7; ++i) {
                        candidate[8][last - i] = getBit(formatBits, i);
                    }

                    for(int i = 8; i <= 14; ++i) {
                        candidate[size - 15 + i][8] = getBit(formatBits, i);
                    }

                    candidate[darkModuleRow][8] = true;
                    // Lower is better. Each row or column run of five or more same-colour modules
                    // adds its length minus 2, so a run of 7 adds 5. One loop scans row i and
                    // column i together, and the checks after the inner loop close runs that reach
                    // the edge.
                    int penalty = 0;

                    for(int i = 0; i < size; ++i) {
                        int rowRun = 1;
                        int colRun = 1;

                        for(int j = 1; j < size; ++j) {
                            if (candidate[i][j] == candidate[i][j - 1]) {
                                ++rowRun;
                            } else {
                                if (rowRun >= 5) {
                                    penalty += rowRun - 2;
                                }

                                rowRun = 1;
                            }

                            if (candidate[j][i] == candidate[j - 1][i]) {
                                ++colRun;
                            } else {
                                if (colRun >= 5) {
                                    penalty += colRun - 2;
                                }

                                colRun = 1;
                            }
                        }

                        if (rowRun >= 5) {
                            penalty += rowRun - 2;
                        }

                        if (colRun >= 5) {
                            penalty += colRun - 2;
                        }
                    }

                    // Each 2-by-2 block of one colour adds 3. Overlapping blocks count separately,
                    // so a solid 3-by-3 area adds 12.
                    for(int i = 0; i < last; ++i) {
                        for(int j = 0; j < last; ++j) {
                            if (candidate[i][j] == candidate[i][j + 1] && candidate[i][j] == candidate[i + 1][j] && candidate[i][j] == candidate[i + 1][j + 1]) {
                                penalty += 3;
                            }
                        }
                    }

                    // Each dark-light-dark-dark-dark-light-dark run of seven, horizontal or
                    // vertical, adds 40, and the bounds tests keep matchesFinderRun inside the
                    // matrix. The three reserved finders match in every mask, so they add the same
                    // amount to each score.
                    for(int i = 0; i < size; ++i) {
                        for(int j = 0; j < size; ++j) {
                            if (j + 6 < size && matchesFinderRun(candidate, i, j, true)) {
                                penalty += 40;
                            }

                            if (i + 6 < size && matchesFinderRun(candidate, i, j, false)) {
                                penalty += 40;
                            }
                        }
                    }

                    int darkCount = 0;

                    for(int i = 0; i < size; ++i) {
                        for(int j = 0; j < size; ++j) {
                            if (candidate[i][j]) {
                                ++darkCount;
                            }
                        }
                    }

                    // The dark percentage is truncated, and its distance from 50 is counted in
                    // steps of 5, each worth 10. For example, 260 dark modules of 441 gives 58,
                    // and 8 / 5 = 1, so 10 points; 230 dark gives 52, so 0.
                    int score = Math.abs(darkCount * 100 / (size * size) - 50) / 5;
                    score = penalty + score * 10;
                    // The strict comparison keeps the lower mask number on a tie. Any first score
                    // is below Integer.MAX_VALUE, so best is set on the first pass.
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                }

                return best;
            }
        }
    }

    /**
     * Compares seven modules starting at (row, col), going right or down. There is no bounds
     * check, so callers must make sure six more cells exist in that direction, as encode does with
     * its j + 6 and i + 6 tests.
     */
    public static boolean matchesFinderRun(boolean[][] matrix, int row, int col, boolean horizontal) {
        boolean[] pattern = new boolean[] { true, false, true, true, true, false, true };

        for(int i = 0; i < 7; ++i) {
            boolean module;
            if (horizontal) {
                module = matrix[row][col + i];
            } else {
                module = matrix[row + i][col];
            }

            if (module != pattern[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Multiplies in GF(256) by adding logarithms; for example, 2 × 128 adds logs 1 and 7 to give
     * GF_EXP[8], which is 29. Operands must be in 0 to 255, and a zero operand returns 0 before
     * GF_LOG is read.
     */
    public static int gfMultiply(int x, int y) {
        if (x != 0 && y != 0) {
            int[] log = GF_LOG;
            return GF_EXP[log[x] + log[y]];
        } else {
            return 0;
        }
    }

    /**
     * Writes the low bitCount bits of value, most significant first, from bitPos onward, and
     * returns the position after them. It only sets bits, so the target bits must already be zero.
     * For example, value 4 with 4 bits at position 0 sets just 0x40 in the first byte.
     */
    public static int appendBits(byte[] buffer, int bitPos, int value, int bitCount) {
        for(int bit = bitCount - 1; bit >= 0; --bit) {
            if ((value >>> bit & 1) != 0) {
                buffer[bitPos >>> 3] |= (byte)(128 >>> (bitPos & 7));
            }

            ++bitPos;
        }

        return bitPos;
    }
}
