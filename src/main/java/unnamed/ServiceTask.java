/*
 * Runs one TalkService action, chosen by mode, when posted: modes 0 and 2 pass a fixed command to
 * TalkService.toggleTalk, and mode 1 asks a running instance for checkAutoUpdate(true).
 */
package unnamed;

import app.britetro.talk.TalkService;

/** Service housekeeping selected by mode; the default mode stops an idle service or checks again in 30 s. */
public final class ServiceTask implements Runnable {

    public final byte mode;

    public ServiceTask(byte mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
            TalkService.toggleTalk("vol-off");
            break;
            case 1: {
            TalkService s = TalkService.instance;
            if (s != null) s.checkAutoUpdate(true);
            break;
            }
            case 2:
            TalkService.toggleTalk("media");
            break;
            default: {
            TalkService s = TalkService.instance;
            if (s == null) return;
            // No instance, an active transmission or listening ends the check without re-posting,
            // so the 30 s loop stops here.
            if (TalkService.transmitting || PairStore.isListening(s)) return;
            TalkManager e = s.engine;
            if (e != null && (e.isTalking() || !e.isIdle())) {
                TalkService.scheduleIdleStop(s);
            } else {
                boolean webPending = s.groupSync != null && s.groupSync.needsPoll;
                if (webPending || TalkService.receiving) {
                    // Re-posts this same object, so the next run takes the default branch again.
                    s.handler.postDelayed(this, 30000L);
                } else {
                    s.stopSelf();
                }
            }
            break;
            }
        }
    }
}
