/*
 * Plain mutable holder of press/hold times and flags, with no logic.
 */
package unnamed;

public final class CallFlags {
   public boolean held;
   public long releaseTime;
   public long pressTime;
   public boolean longPressed;
   public boolean enabled;
}
