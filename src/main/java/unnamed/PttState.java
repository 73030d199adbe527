/*
 * Mutable push-to-talk key state that MediaButtonCallback updates on headset presses.
 */
package unnamed;

public final class PttState {
   public boolean pressed;
   public boolean handled;
   public long downTime;
   public long lastPress;
}
