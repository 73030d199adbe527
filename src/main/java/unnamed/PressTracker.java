/*
 * Tracks the press, release and double-tap state for one tap, which consumeTap turns into a
 * result.
 */
package unnamed;

public final class PressTracker {
    public boolean pressed;
    public boolean released;
    public boolean armed;
    public long lastTime;
    public boolean doubleTap;
    public long talkStartedAt;
    public boolean allowDouble;

    /**
     * Clears the whole press, armed and double-tap state, so the next press starts fresh.
     */
    public final void reset() {
        pressed = false;
        released = false;
        armed = false;
        doubleTap = false;
    }

    public final void release() {
        if (pressed && armed) doubleTap = true;
        pressed = false;
        released = false;
    }

    /**
     * Returns 2 for a completed single tap and 0 otherwise. The tap needs armed and pressed, and
     * either a release, double taps disallowed, or at least 400 ms since lastTime. A pending
     * double tap suppresses it and is cleared.
     */
    public final int consumeTap(long now) {
        if (!armed) return 0;
        armed = false;
        if (doubleTap) {
            doubleTap = false;
            return 0;
        }
        if (pressed && (released || !allowDouble || now - lastTime >= 400)) {
            pressed = false;
            released = false;
            return 2;
        }
        return 0;
    }

}
