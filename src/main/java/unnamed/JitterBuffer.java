/*
 * Reorders the coded voice packets of one session by sequence number, which are kept in a TreeMap
 * with Integer keys. It hands them to the decoder one per nextFrame call. nextFrame returns 1 for
 * a packet, 2 for a skipped gap (two concealed frames), 0 to wait and 3 when the stream is over.
 * The end is reached after markEnd, close, or a long enough idle period. Every played or skipped
 * frame is also appended to output as a length-prefixed record, capped at 3002 records.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class JitterBuffer implements FrameSource {

   public boolean hasHeader;
   public boolean claimed;
   public int endSeq = -1;
   public final long sessionId;
   public boolean begun;
   public long lastArrival;
   public int receivedCount;
   public int playedCount;
   public int lostCount;
   public long bytesReceived;
   public long sentAt = -1L;
   public int durationMs = -1;
   public long startTime = -1L;
   public final TreeMap packets = new TreeMap<>();
   public long firstFrameAt = -1L;
   public final ByteArrayOutputStream output = new ByteArrayOutputStream();
   public int nextPlay = 1;
   public int outputCount;
   public long waitStart = -1L;
   public boolean skipped;
   public boolean flushed;
   public boolean closed;
   public boolean stored;
   public final String tag;


   public JitterBuffer(long sessionId, String tag) {
      this.sessionId = sessionId;
      this.tag = tag;
   }

   @Override
   public final boolean needsPadding() {
      return true;
   }

   /**
    * This timeout is compared with the time since the last arrival: 10000 when claimed, 2500 for
    * tags starting with g:, and 9000 otherwise.
    */
   public final int idleTimeout() {
      if(this.claimed) {
         return 10000;
      }

      if(this.tag != null && this.tag.startsWith("g:")) {
         return 2500;
      }

      return 9000;
   }

   public final boolean awaitingEnd() {
      return this.claimed && this.endSeq < 0 && !this.flushed;
   }

   public final boolean hasEnd() {
      return this.endSeq >= 0;
   }

   // True while no audio frame has been accepted: firstFrameAt is stamped by the first one.
   public final boolean isEmpty() {
      return this.firstFrameAt < 0L;
   }

   /**
    * The end is set one past the highest sequence seen: with nextPlay 5 and a largest key of 8,
    * endSeq becomes 9. Later calls change nothing.
    */
   public final void markEnd() {
      if(this.endSeq >= 0) {
         return;
      }

      int last = this.nextPlay - 1;
      if(!this.packets.isEmpty()) {
         last = Math.max(last, ((Integer)this.packets.lastKey()).intValue());
      }

      this.endSeq = last + 1;
   }

   public final void recordPacket(byte[] packet) {
      ++this.receivedCount;
      long total = this.bytesReceived;
      int size;
      if(packet == null) {
         size = 0;
      } else {
         size = packet.length;
      }

      // Each packet adds its length plus 32 to bytesReceived, so a null packet still counts 32.
      size += 32;
      this.bytesReceived = total + size;
   }

   @Override
   public final void close() {
      // Packets still waiting are recorded in key order; those without frames are dropped
      // unrecorded.
      Iterator iterator = this.packets.entrySet().iterator();

      while(iterator.hasNext()) {
         Map.Entry entry = (Map.Entry)iterator.next();
         int count = AudioMath.countFrames((byte[])entry.getValue());
         if(count > 0) {
            this.record(count, (byte[])entry.getValue());
         }

         iterator.remove();
      }

      // Once flushed is set, nextFrame always returns 3.
      this.flushed = true;
   }

   @Override
   public final int nextFrame(long now, int buffered, PacketBuffer out) {
      if(!this.flushed) {
         int end = this.endSeq;
         // Play continues only while nextPlay is below endSeq, or while no end is known.
         if(end < 0 || this.nextPlay < end) {
            Integer key = this.nextPlay;
            byte[] packet = (byte[])this.packets.remove(key);
            if(packet != null) {
               ++this.nextPlay;
               this.waitStart = -1L;
               int count = AudioMath.countFrames(packet);
               // A packet holding no frames is treated as lost: it gives two concealed frames and
               // two empty records.
               if(count <= 0) {
                  ++this.lostCount;
                  this.record(2, null);
                  out.buf = null;
                  out.bitPos = 2;
                  return 2;
               }

               ++this.playedCount;
               this.record(count, packet);
               out.buf = packet;
               out.bitPos = count;
               return 1;
            }

            // The buffer is waiting when later packets are queued or the end is known, and
            // waitStart marks when that wait began.
            boolean waiting = !(this.packets.isEmpty() && this.endSeq < 0);
            if(waiting && this.waitStart < 0L) {
               this.waitStart = now;
            }

            // skip the missing packet once the end is known or it is overdue with little audio left
            if(this.endSeq >= 0 && this.packets.isEmpty() || waiting && buffered <= 40 && now - this.waitStart >= 150L) {
               ++this.nextPlay;
               ++this.lostCount;
               this.waitStart = -1L;
               this.record(2, null);
               out.buf = null;
               out.bitPos = 2;
               return 2;
            }

            // Returns 0 while waiting or within the idle timeout of the last arrival, and
            // otherwise falls through to report the end.
            if(waiting || now - this.lastArrival <= this.idleTimeout()) {
               return 0;
            }
         }
      }

      return 3;
   }

   public final void record(int count, byte[] packet) {
      ByteArrayOutputStream stream = this.output;
      int written = 0;
      if(packet != null) {
         int offset = 0;
         // Each frame is written as its length byte followed by its bytes. A malformed or
         // overrunning frame stops the recording of the rest of the packet.
         while(written < count && this.outputCount < 3002) {
            int length = AudioMath.frameLength(offset, packet);
            if(length < 0) {
               return;
            }

            int end = offset + length;
            if(end > packet.length) {
               return;
            }

            stream.write(length);
            stream.write(packet, offset, length);
            ++this.outputCount;
            ++written;
            offset = end;
         }

         return;
      }

      // Lost frames are recorded as a single zero byte each, up to the same 3002-record cap.
      for(int index = 0; index < count && this.outputCount < 3002; index++) {
         stream.write(0);
         ++this.outputCount;
      }
   }
}
