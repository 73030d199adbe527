/*
 * A click that runs a prepared job. Mode 0 runs the target Runnable (the verify screen's Cancel).
 * Mode 1 is the "update available" row of settings: the target is the DispatchTask that carries the
 * update info (first) and the ScheduledTask whose owner is the activity (second), and the click
 * starts the update.
 */
package unnamed;

import android.view.View;

import app.britetro.talk.TalkActivity;

public final class ActionClickListener implements View.OnClickListener {
    public final Object target;
    public final byte mode;

    public ActionClickListener(Object target, byte mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                ((Runnable) target).run();
                return;
            default: {
                DispatchTask d = (DispatchTask) target;
                ((TalkActivity) ((ScheduledTask) d.second).owner).startUpdate((UpdateInfo) d.first);
            }
        }
    }
}
