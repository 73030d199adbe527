/*
 * Turns coded audio streams from the owning TalkManager into a list of 320-sample PCM frames
 * for playback. The buffered level is counted in units of 16 samples, so one frame counts 20.
 * fillBuffers first drains the cues queued by addCue, then takes the current
 * FrameSource, or fetches the next one, and asks it for frames through the shared scratch. It
 * decodes each packed frame with the per-stream ConcealmentSynth state, and conceals lost or malformed
 * frames. finish ends the current stream early. Both paths report the ended stream through
 * onStreamDone.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

public final class AudioDecoder {

   public final TalkManager owner;
   public FrameSource currentStream;
   public ConcealmentSynth frameState;
   public final ArrayDeque pending = new ArrayDeque<>();
   public boolean draining;
   public volatile boolean stopped;
   public boolean silenced;
   public boolean heardAny;
   public boolean dropCounted;
   public int concealedFrames;
   public int dropCount;
   public final PacketBuffer scratch = new PacketBuffer();
   public static volatile boolean incomingSoundsOn = true;
   public static volatile boolean pressSoundsOn = true;


   public AudioDecoder(TalkManager owner) {
      this.owner = owner;
   }

   /**
    * Returns how many buffer units were appended to out, starting from the level the caller passes
    * in.
    */
   public final int fillBuffers(long now, int buffered, List out) {
      int added = 0;
      while(!this.pending.isEmpty()) {
         short[] cue = (short[])this.pending.poll();
         out.add(cue);
         // For example, a 480-sample cue adds 30 units to both the buffered level and the returned
         // count.
         buffered += cue.length / 16;
         added += cue.length / 16;
      }

      int rounds = 0;
      // Work per call is bounded: decoding stops once 120 units are buffered, or after 64 rounds.
      while(buffered < 120) {
         int nextRound = rounds + 1;
         if(rounds >= 64) {
            break;
         }

         if(this.currentStream == null) {
            // A pending request takes priority. No new stream starts while playback is stopped,
            // and otherwise the owner is polled for the next stream due.
            FrameSource source = this.owner.pendingReplay;
            if(source != null) {
               this.owner.pendingReplay = null;
            } else if(this.owner.playback.stopped) {
               source = null;
            } else {
               source = this.owner.lookupStream(now);
            }

            if(source == null) {
               return added;
            }

            this.currentStream = source;
            this.frameState = new ConcealmentSynth();
            this.heardAny = false;
            this.dropCounted = false;
            // When stopped is set, a jitter-buffer stream still gets consumed, but its frames come
            // out as zeros of the same length.
            this.silenced = this.stopped && source instanceof JitterBuffer;
            if(source instanceof JitterBuffer) {
               ((JitterBuffer)source).begun = true;
            }
         }

         FrameSource stream = this.currentStream;
         int result = stream.nextFrame(now, buffered, this.scratch);
         // Result 3 means the stream is finished. If it produced any frames, needs padding and is
         // not being silenced, the end chirp follows it.
         if(result == 3) {
            if(this.heardAny && stream.needsPadding() && !this.silenced && incomingSoundsOn) {
               short[] tail = Chirps.generate(1);
               out.add(tail);
               buffered = tail.length / 16 + buffered;
               added = tail.length / 16 + added;
            }

            this.currentStream = null;
            this.draining = this.silenced;
            this.owner.onStreamDone(stream, this.heardAny);
         } else {
            if(result == 0) {
               // Result 0 means nothing is ready yet. If the stream has played and the buffer has
               // run dry, one drop is counted per gap, and dropCounted blocks repeats until the
               // next frame arrives.
               if(this.heardAny && !this.dropCounted && buffered <= 0) {
                  this.dropCounted = true;
                  ++this.dropCount;
                  return added;
               }

               return added;
            }

            this.dropCounted = false;
            boolean silent = this.silenced;
            // Before the first frames of a padded stream, the three-note incoming chime is added.
            if(!this.heardAny && stream.needsPadding() && !silent && incomingSoundsOn) {
               short[] lead = Chirps.generate(3);
               out.add(lead);
               buffered += lead.length / 16;
               added += lead.length / 16;
            }

            this.heardAny = true;
            if(result == 1) {
               int frame = 0;
               int offset = 0;
               while(true) {
                  PacketBuffer current = this.scratch;
                  if(frame >= current.bitPos) {
                     break;
                  }

                  // A negative length marks a malformed frame. One concealed or zero frame is
                  // emitted for it, and the loop stops because the offset of the next frame is
                  // unknown.
                  int length = AudioMath.frameLength(offset, current.buf);
                  short[] pcm;
                  if(silent) {
                     pcm = new short[320];
                  } else {
                     ConcealmentSynth decoder = this.frameState;
                     if(length < 0) {
                        pcm = decoder.concealFrame();
                     } else {
                        byte[] data = this.scratch.buf;
                        int[] allocation = decoder.bandLevels;
                        int[] gains = decoder.bandShift;
                        float[] coeffs = decoder.lastSpectrum;
                        int expected;
                        // The header's high nibble must be 1 and its low nibble, the mode, must be
                        // below 6 to index PACKET_SIZES; anything else is concealed.
                        if(data != null && offset >= 0 && offset < data.length) {
                           byte header = data[offset];
                           if((header & 0xff) >> 4 == 1) {
                              int mode = header & 0xf;
                              int[] sizes = BandTables.PACKET_SIZES;
                              if(mode < 6) {
                                 expected = sizes[mode];
                              } else {
                                 expected = -1;
                              }
                           } else {
                              expected = -1;
                           }
                        } else {
                           expected = -1;
                        }

                        // The frame must hold at least the expected bytes and fit inside data.
                        // Extra bytes past the expected size are not decoded, but offset still
                        // advances by the full length.
                        if(expected >= 0 && length >= expected) {
                           int end = offset + expected;
                           if(end <= data.length) {
                              int mode = data[offset] & 0xf;
                              // the noise fill is seeded with a hash of the frame bytes
                              int seed = 19088743;
                              for(int index = 0; index < expected; index++) {
                                 seed = seed * 31 + data[offset + index];
                              }

                              // Storing the seed on the decoder makes identical frame bytes
                              // produce identical noise fill.
                              decoder.rngState = seed;
                              // Mode 0 gives an all-zero spectrum that is still synthesized, and
                              // it still counts as a good frame.
                              if(mode == 0) {
                                 Arrays.fill(coeffs, 0.0F);
                              } else {
                                 BitReader reader = new BitReader(data, offset + 1, end);
                                 int peak = reader.readBits(6);
                                 for(int band = 0; band < BandTables.BAND_COUNT; band++) {
                                    int drop = reader.readBits(5);
                                    // The gain is peak minus drop, and 0 when drop is 31 or not
                                    // below the peak: peak 40 with drop 12 gives 28, while drop 40
                                    // gives 0.
                                    gains[band] = drop != 31 && drop < peak ? peak - drop : 0;
                                 }

                                 BandTables.applyLevel(gains, BandTables.thresholdFor(mode), allocation);
                                 int[] positions = decoder.groupBins;
                                 int[] radices = decoder.groupRadices;
                                 // The quantized levels of consecutive bins are read as one
                                 // mixed-radix number whose radix product is tracked here. For
                                 // example, two bins with 3 and 5 levels form one value below 15.
                                 long product = 1L;
                                 int queued = 0;
                                 for(int band = 0; band < BandTables.BAND_COUNT; band++) {
                                    int levelCount = BandTables.SYMBOL_COUNTS[allocation[band]];
                                    // Bands with a single level carry no bits and are noise-filled
                                    // further down.
                                    if(levelCount != 1) {
                                       for(int bin = BandTables.BAND_EDGES[band]; bin < BandTables.BAND_EDGES[band + 1]; bin++) {
                                          long radix = levelCount;
                                          // flush before the combined value would overflow the reader
                                          if(product * radix > BandTables.GROUP_LIMIT) {
                                             decoder.decodeLevels(reader, product, positions, radices, queued);
                                             product = 1L;
                                             queued = 0;
                                          }

                                          positions[queued] = bin;
                                          radices[queued] = levelCount;
                                          queued++;
                                          product *= radix;
                                       }
                                    }
                                 }

                                 // The last partial group is read here; the loop below then takes
                                 // each bin's level from decoder.quantized.
                                 decoder.decodeLevels(reader, product, positions, radices, queued);
                                 for(int band = 0; band < BandTables.BAND_COUNT; band++) {
                                    int alloc = allocation[band];
                                    int levelCount = BandTables.SYMBOL_COUNTS[alloc];
                                    int gain = gains[band];
                                    float scale = BandTables.STEP_TABLE[gain];
                                    if(gain == 0) {
                                       for(int bin = BandTables.BAND_EDGES[band]; bin < BandTables.BAND_EDGES[band + 1]; bin++) {
                                          coeffs[bin] = 0.0F;
                                       }
                                    } else if(levelCount == 1) {
                                       float noise = scale * 0.25F;
                                       for(int bin = BandTables.BAND_EDGES[band]; bin < BandTables.BAND_EDGES[band + 1]; bin++) {
                                          // Each bin steps the linear congruential seed, and bit
                                          // 30 picks the sign of a value at a quarter of the band
                                          // scale.
                                          coeffs[bin] = ((decoder.rngState = decoder.rngState * 1103515245 + 12345) & 0x40000000) != 0 ? noise : -noise;
                                       }
                                    } else {
                                       int middle = levelCount >> 1;
                                       float step = scale * BandTables.LEVEL_SCALE[alloc];
                                       for(int bin = BandTables.BAND_EDGES[band]; bin < BandTables.BAND_EDGES[band + 1]; bin++) {
                                          // Levels are centred on the middle: with 5 levels the
                                          // middle is 2, so level 4 gives (2 - 0.05) * step, level
                                          // 2 gives 0, and level 0 gives -1.95 * step.
                                          int value = decoder.quantized[bin] - middle;
                                          if(value == 0) {
                                             coeffs[bin] = 0.0F;
                                          } else if(value > 0) {
                                             coeffs[bin] = (value - 0.05F) * step;
                                          } else {
                                             coeffs[bin] = (value + 0.05F) * step;
                                          }
                                       }
                                    }
                                 }
                              }

                              System.arraycopy(coeffs, 0, decoder.spectrum, 0, 320);
                              // A good frame resets concealCount to 0 before synthesis.
                              decoder.concealCount = 0;
                              pcm = decoder.synthesize();
                           } else {
                              pcm = decoder.concealFrame();
                           }
                        } else {
                           pcm = decoder.concealFrame();
                        }
                     }
                  }

                  out.add(pcm);
                  // Every emitted frame counts 20 units, whether it was decoded, concealed or
                  // zeroed.
                  buffered += 20;
                  added += 20;
                  if(length < 0) {
                     break;
                  }

                  offset += length;
                  frame++;
               }
            } else {
               // Result 2 asks for scratch.bitPos concealed frames with no data, and concealedFrames
               // tallies them.
               for(int index = 0; index < this.scratch.bitPos; index++) {
                  out.add(this.frameState.concealFrame());
                  buffered += 20;
                  added += 20;
                  ++this.concealedFrames;
               }
            }
         }

         rounds = nextRound;
      }

      return added;
   }

   /**
    * Does nothing when no stream is active. During the callback, draining is forced on if the stream
    * was interrupted or silenced, and finally restores it even if the callback throws.
    */
   public final void finish(boolean interrupted) {
      FrameSource stream = this.currentStream;
      if(stream == null) {
         return;
      }

      stream.close();
      this.currentStream = null;
      boolean saved = this.draining;
      this.draining = interrupted || this.silenced;

      try {
         this.owner.onStreamDone(stream, this.heardAny);
      } finally {
         this.draining = saved;
      }
   }

   public final void addCue(int kind) {
      // Kinds 0 and 1 (the press cues) are queued only while pressSoundsOn is on, and other kinds always are.
      // Empty results are skipped, and the next fillBuffers call drains what was queued.
      if(kind != 0 && kind != 1 || pressSoundsOn) {
         short[] frames = Chirps.generate(kind);
         if(frames.length > 0) {
            this.pending.add(frames);
         }
      }
   }
}
