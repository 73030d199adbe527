/*
 * TalkPlayer's audio focus state, which AudioFocusListener sets and playStep reads: paused since
 * pausedSince after any loss, lost since lostSince after a permanent loss, and ducked while the
 * volume is to be lowered.
 */
package unnamed;

public final class FocusState {
   public boolean ducked;
   public long pausedSince;
   public long lostSince;
   public boolean lost;
   public boolean paused;
}
