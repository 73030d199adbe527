/*
 * Starts the talk service in the foreground under notification id 7, with or without the
 * microphone service type; the shared id means each call replaces the same notification.
 */
package unnamed;

import android.app.Notification;

import app.britetro.talk.TalkService;

public abstract class ForegroundNotifier {
   // dataSync | mediaPlayback | microphone
   public static void startForegroundWithMic(TalkService p, Notification n) {
      p.startForeground(7, n, 131);
   }

   // dataSync | mediaPlayback
   public static void startForegroundPlain(TalkService p, Notification n) {
      p.startForeground(7, n, 3);
   }
}
