/*
 * Push-to-talk handling for the incoming-call screen. Pressing answers by selecting the caller's
 * peer in the TalkManager. Releasing or cancelling the press releases talk and records the end time
 * that IncomingTicker uses to close the screen. A press does nothing if the call is already
 * answered or has no callId. A locked secure keyguard or a missing microphone permission blocks
 * the press and shows a status message. Every event returns true so that the UP or CANCEL event
 * for the same gesture reaches this listener.
 */
package unnamed;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkIncomingActivity;
import app.britetro.talk.TalkService;

public final class TalkTouchListener implements View.OnTouchListener {
  public final TalkIncomingActivity activity;
  public final TextView answerButton;

  public TalkTouchListener(
      TalkIncomingActivity a, TextView tv) {
    activity = a;
    answerButton = tv;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent e) {
    TalkIncomingActivity self = activity;
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN: {
        v.setPressed(true);
        if (self.answered
            || self.callId == null) {
          return true;
        }
        try {
          KeyguardManager km =
              (KeyguardManager) self
                  .getSystemService(Context.KEYGUARD_SERVICE);
          // A locked secure keyguard never answers on this press. On API 26 and above it asks for
          // the keyguard to be dismissed; on older versions it only shows text. The user has to
          // press again after unlocking.
          if (km.isKeyguardLocked()
              && km.isKeyguardSecure()) {
            if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.O) {
              SystemHelper.dismissKeyguard(km, self);
            }
            answerButton.setText(
                R.string.in_unlock);
            return true;
          }
        } catch (Throwable ignored) {}
        // Without the microphone permission the answer stops and prompts for it.
        if (self.checkSelfPermission(
                Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
          answerButton.setText(
              R.string.mic_t);
          return true;
        }
        TalkService svc = TalkService.instance;
        TalkManager eng = svc == null
            ? null : svc.engine;
        // If the service or its engine is missing, answered stays false and the press changes
        // nothing.
        if (eng != null) {
          self.answered = true;
          eng.startTalkTo(self.callId);
          answerButton.setText(
              R.string.in_talking);
          // Clearing endedMs stops IncomingTicker's ten-second close timer from firing while
          // this press is active.
          self.endedMs = 0L;
        }
        return true;
      }
      case MotionEvent.ACTION_UP:
      // CANCEL is treated like UP, so a gesture taken by a parent view still ends talking.
      case MotionEvent.ACTION_CANCEL: {
        v.setPressed(false);
        boolean wasAnswered = self.answered;
        if (wasAnswered) {
          // The answered flag is cleared, then talk is released and the release time is stored.
          // IncomingTicker closes the screen ten seconds after this time unless the user presses
          // again.
          self.answered = false;
          TalkService svc =
              TalkService.instance;
          TalkManager eng = svc == null
              ? null : svc.engine;
          if (eng != null)
            eng.releaseTalk();
          self.endedMs =
              SystemClock.uptimeMillis();
        }
        if (wasAnswered) {
          answerButton.setText(
              R.string.in_answer);
          return true;
        }
        return true;
      }
      default:
        return true;
    }
  }
}
