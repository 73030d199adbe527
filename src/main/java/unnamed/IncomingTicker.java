/*
 * In mode 0, a self-reposting loop for the incoming-call screen that animates the level bars,
 * shows elapsed talk time and closes the screen on timeouts. Any other mode refreshes the UI once.
 */
package unnamed;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import app.britetro.talk.TalkIncomingActivity;

import java.util.ArrayList;

public final class IncomingTicker implements Runnable {
  public final byte mode;
  public final TalkIncomingActivity activity;

  public IncomingTicker(TalkIncomingActivity a, byte mode) {
    this.mode = mode;
    activity = a;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        long now = SystemClock.uptimeMillis();
        TalkIncomingActivity self = activity;
        ArrayList<View> bars =
            self.barViews;
        if (self.wasTalking) {
          for (int i = 0; i < bars.size();
               i++) {
            View v = bars.get(i);
            ViewGroup.LayoutParams lp =
                v.getLayoutParams();
            // Bar height is abs(sin(i*1.1 + now/150)) * 30 + 6 dp, so it ranges from 6 to 36 dp.
            // Each bar is offset by 1.1 rad; for example, bar 0 at now=0 is 6 dp.
            lp.height = self.dp((float)
                (Math.abs(Math.sin(i * 1.1 + now / 150.0)) * 30.0)
                + 6.0F);
            v.setLayoutParams(lp);
          }
          // Elapsed talk time next to the status text.
          if (self.talkStartMs > 0L) {
            // Elapsed time is measured in whole seconds; 65000 ms gives 65, which is passed to
            // formatDuration.
            self.detailView.setText(self.getStatusText()
                + " \u00b7 "
                + Base64Util.formatDuration(
                    (int) ((now
                        - self.talkStartMs)
                    / 1000L)));
          }
        }
        boolean talking = self.wasTalking;
        if (!talking && !self.answered) {
          long ended = self.endedMs;
          // After a release sets endedMs, the screen closes 10 s later unless talk has resumed
          // or the call is answered again.
          if (ended > 0L && now - ended > 10000L) {
            self.finish();
            return;
          }
        }
        // If the call is not answered, endedMs is still 0 and 30 s have passed since start
        // without talking, the screen finishes. Otherwise the loop reposts itself every 90 ms.
        // Finishing stops the loop because nothing is reposted.
        if (!talking && !self.answered
            && self.endedMs == 0L
            && now - self.startedMs
                > 30000L) {
          self.finish();
        } else {
          self.handler.postDelayed(this, 90L);
        }
        return;
      }
      default: {
        activity.refreshUi();
        return;
      }
    }
  }
}
