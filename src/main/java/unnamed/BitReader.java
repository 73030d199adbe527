/*
 * Reads bit fields MSB first from a byte array; bitPos persists, so consecutive readBits calls
 * continue where the last one stopped.
 */
package unnamed;

public final class BitReader {
   public final byte[] data;
   public int bitPos;
   public final int bitLimit;

   public BitReader(byte[] data, int offset, int endByte) {
      this.data = data;
      this.bitPos = offset * 8;
      this.bitLimit = endByte * 8;
   }

   // Reads n bits MSB first; bits past the limit read as zero.
   public final int readBits(int n) {
      int value = 0;

      while(n > 0) {
         int cur = this.bitPos / 8;
         int bitsDoneInByte = this.bitPos % 8;
         int bitsLeftInByte = 8 - bitsDoneInByte;
         int take = n < bitsLeftInByte ? n : bitsLeftInByte;
         int b = this.bitPos < this.bitLimit ? this.data[cur] & 255 : 0;
         // With bitPos 3 and n 4, bitsLeftInByte is 5 and take is 4, so chunk = (b >>> 1) & 15, the
         // four bits after the first three; wider reads loop across bytes.
         int chunk = b >>> bitsLeftInByte - take & (1 << take) - 1;
         value = value << take | chunk;
         this.bitPos += take;
         n -= take;
      }

      return value;
   }
}
