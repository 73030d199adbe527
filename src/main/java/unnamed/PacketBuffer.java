/*
 * Byte buffer with a position bitPos whose meaning depends on use. As a FrameSource, bitPos
 * is a byte index that walks length-prefixed chunks and hands each out into another PacketBuffer.
 * For writeBits, bitPos is a bit index at which fields are ORed in MSB first. The type-2
 * constructor starts at 0 (an empty array for null), and other types start at 8.
 */
package unnamed;

public final class PacketBuffer implements FrameSource {
   public byte[] buf;
   public int bitPos;

   public PacketBuffer() {
   }

   public PacketBuffer(byte[] initial, byte type) {
      switch (type) {
         case 2:
            // Only type 2 replaces a null array with an empty one; other types keep null.
            this.buf = initial == null ? new byte[0] : initial;
            break;
         default:
            this.buf = initial;
            this.bitPos = 8;
      }
   }

   @Override
   public void close() {
      // Moving to the end makes every later nextFrame call report end of data (3).
      this.bitPos = this.buf.length;
   }

   // Takes the next length-prefixed chunk; 1 = chunk, 2 = empty chunk, 3 = end of data.
   @Override
   public int nextFrame(long now, int bufferedMs, PacketBuffer out) {
      if (this.bitPos >= this.buf.length) {
         return 3;
      } else {
         // Each chunk is one length byte followed by that many bytes; for example, 2,a,b,0 yields
         // {a,b}, then an empty chunk, then 3.
         int len = this.buf[this.bitPos] & 255;
         if (len == 0) {
            ++this.bitPos;
            out.buf = null;
            out.bitPos = 1;
            return 2;
         } else if (this.bitPos + 1 + len > this.buf.length) {
            this.bitPos = this.buf.length;
            return 3;
         } else {
            byte[] slice = new byte[len];
            System.arraycopy(this.buf, this.bitPos + 1, slice, 0, len);
            this.bitPos += 1 + len;
            out.buf = slice;
            out.bitPos = 1;
            return 1;
         }
      }
   }

   @Override
   public boolean needsPadding() {
      return false;
   }

   public void writeBits(int val, int n) {
      while(n > 0) {
         int idx = this.bitPos / 8;
         int used = this.bitPos % 8;
         int firstFree = 8 - used;
         int take = n < firstFree ? n : firstFree;
         int shift = n - take;
         int mask = (1 << take) - 1;
         int resultMask = (val >>> shift & mask) << firstFree - take;
         // Bits are ORed into existing bytes, so target bytes must start zeroed; bits past the
         // array end are dropped while the position still advances.
         if (idx < this.buf.length) {
            this.buf[idx] = (byte)(this.buf[idx] | resultMask);
         }

         this.bitPos += take;
         n -= take;
      }
   }

   public void writeBitsLong(long val, int n) {
      // Long values are split into 30-bit pieces so each fits writeBits' int mask; for example, n
      // = 40 writes the top 30 bits, then the low 10.
      while(n > 30) {
         n -= 30;
         long shifted = val >>> n;
         int mask = 1073741823;
         int less = (int)(shifted & mask);
         this.writeBits(less, 30);
      }

      this.writeBits((int)(val & (1L << n) - 1L), n);
   }
}
