/*
 * Tells a short tap from a hold on a push-to-talk key. ACTION_DOWN arms the handler and schedules
 * longPressTask 350 ms later. ACTION_UP cancels it, and then either ends talking, if longPressFired
 * was set, or runs the short action. Repeats and extra downs while armed are swallowed.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import app.britetro.talk.TalkService;

public final class PttKeyHandler {
    public final String tag;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean armed, longPressFired, consumed;
    public Runnable shortAction;
    public final ActionRunnable longPressTask = new ActionRunnable(this, (byte) 5);

    public PttKeyHandler(String t) {
        tag = t;
    }

    /**
     * Clears all press state; if a long press was active, talking is ended first so it cannot stay
     * on.
     */
    public final void reset() {
        handler.removeCallbacks(longPressTask);
        if (longPressFired) TalkService.triggerTalk(tag, false);
        armed = false;
        longPressFired = false;
        consumed = false;
        shortAction = null;
    }

    public final boolean onKey(KeyEvent event, Runnable onShort) {
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() > 0 || armed) {
                // A repeat or extra down is consumed while armed, unless the press was marked
                // consumed, in which case it passes through.
                if (!consumed && armed) return true;
                return false;
            }
            armed = true;
            longPressFired = false;
            consumed = false;
            shortAction = onShort;
            handler.removeCallbacks(longPressTask);
            handler.postDelayed(longPressTask, 350);
            return true;
        }
        if (action != KeyEvent.ACTION_UP) return true;
        if (!armed) return false;
        armed = false;
        handler.removeCallbacks(longPressTask);
        // A consumed press returns false so the up event reaches other handlers, and the short
        // action is not run.
        if (consumed) {
            consumed = false;
            shortAction = null;
            return false;
        }
        if (longPressFired) {
            longPressFired = false;
            TalkService.triggerTalk(tag, false);
        } else if (shortAction != null) {
            TalkUtils.tapCount++;
            shortAction.run();
        }
        shortAction = null;
        return true;
    }
}
