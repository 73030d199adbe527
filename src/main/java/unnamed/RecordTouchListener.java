/*
 * Drives push-to-talk from one view: a press starts talking through the current TalkManager, and a
 * release or cancel hands off to TalkActivity.releaseTouch. The activity's touchGate.pressed flag
 * pairs each down with one up, so repeated downs and stray ups are ignored.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import app.britetro.talk.TalkActivity;

public final class RecordTouchListener implements View.OnTouchListener {

    public final TalkActivity activity;

    public RecordTouchListener(TalkActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                PttState g = activity.touchGate;
                if (!g.pressed) {
                    g.pressed = true; TalkActivity.talkPresses++;
                    // Asks every ancestor not to intercept, so a scrolling parent cannot take over
                    // the gesture and swallow the up event; any failure here is ignored.
                    try { for (ViewParent p = v.getParent(); p != null; p = p.getParent()) p.requestDisallowInterceptTouchEvent(true); } catch (Throwable ig) {}
                    if (!activity.talking && activity.talkTarget != null) {
                        // Without the permission, a press only triggers the request and nothing
                        // starts.
                        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            activity.requestMicPermission();
                        } else {
                            // talking and the indicator are set before the engine lookup, and both
                            // are rolled back when no engine exists, with "offline" shown instead.
                            activity.talking = true;
                            if (activity.talkIndicator != null) { activity.talkIndicator.setState(activity.indicatorTarget, true); }
                            TalkManager engine = TalkActivity.activeSession();
                            if (engine == null) {
                                activity.talking = false;
                                if (activity.talkIndicator != null) { activity.talkIndicator.setState(activity.indicatorTarget, false); }
                                activity.showNotice("offline");
                            } else {
                                engine.startTalkTo(activity.talkTarget);
                            }
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean canceled = ev.getActionMasked() == MotionEvent.ACTION_CANCEL;
                PttState g = activity.touchGate;
                if (g.pressed) {
                    g.pressed = false;
                    if (canceled) { TalkActivity.talkCancels++; }
                    try { for (ViewParent p = v.getParent(); p != null; p = p.getParent()) p.requestDisallowInterceptTouchEvent(false); } catch (Throwable ig) {}
                    activity.releaseTouch();
                }
                break;
            }
        }
        // Consuming every event keeps the up and cancel events of the gesture coming to this
        // listener.
        return true;
    }
}
