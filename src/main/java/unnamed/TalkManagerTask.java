/*
 * Runs on behalf of a TalkManager, and kind chooses one of five actions. Every kind except 3 holds
 * the manager's monitor, so they run one at a time with the manager's other synchronized code.
 * Kind 1 polls the press state and reschedules itself every 200 ms while a press lasts. Kind 2
 * publishes status only when it has changed, and kind 0 clears scanTask and drains the streams.
 */
package unnamed;

import android.os.SystemClock;

public final class TalkManagerTask implements Runnable {
    public final byte kind;
    public final TalkManager owner;

    public TalkManagerTask(TalkManager manager, byte kind) {
        this.kind = kind;
        this.owner = manager;
    }

    /**
     * pollTask is cleared first and set again only when the poll reschedules itself, so a non-null
     * pollTask means a poll is still pending.
     */
    private final void pollPress() {
        synchronized (this.owner) {
            this.owner.pollTask = null;
            PressTracker pt = this.owner.pressTracker;
            if (!pt.pressed) return;
            this.owner.host.getClass();
            long now = SystemClock.uptimeMillis();
            if (pt.pressed) {
                // An armed press that is not yet released counts as released once 400 ms have
                // passed since lastTime.
                if (pt.armed && !pt.released && now - pt.lastTime >= 400) pt.released = true;
                // Hard limit: after 60000 ms since pt.talkStartedAt, the press is cleared, status 3
                // "limit" is set and the talk is ended. Example: talkStartedAt 1000 and now 61000 meet
                // the limit.
                if (now - pt.talkStartedAt >= 60000) {
                    pt.pressed = false;
                    pt.released = false;
                    if (pt.armed) pt.doubleTap = true;
                    this.owner.host.handleCommand(3, "limit");
                    this.owner.endTalk();
                }
            }
            // Status is published on every tick, including the one that ends the talk.
            this.owner.publishStatus();
            if (this.owner.pressTracker.pressed) {
                this.owner.host.postDelayed(200L, this);
                this.owner.pollTask = this;
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: this.clearPending(); return;
            case 1: this.pollPress(); return;
            case 2: this.tick(); return;
            // Kind 3 sets status 12 without taking the manager's monitor.
            case 3: this.owner.host.handleCommand(12, null); return;
            default: {
                synchronized (this.owner) {
                    this.owner.publishStatus();
                }
                return;
            }
        }
    }

    private final void clearPending() {
        synchronized (this.owner) {
            this.owner.scanTask = null;
            this.owner.drainStreams();
        }
    }

    private final void tick() {
        synchronized (this.owner) {
            // If status state, incomingPeer, speakerName and sentAt all match the last published values, the task
            // only schedules another check. Any difference is published.
            this.owner.tickTask = null;
            EngineStatus status = this.owner.buildStatus();
            if (status.state == this.owner.state && java.util.Objects.equals(status.incomingPeer, this.owner.statusPeerId) && java.util.Objects.equals(status.speakerName, this.owner.statusPeerName)) {
                if (status.sentAt == this.owner.statusSentAt) {
                    this.owner.scheduleTick();
                    return;
                }
            }
            this.owner.publishStatus();
        }
    }
}
