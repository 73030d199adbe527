/*
 * Starts the talk service in the foreground under notification id 7, with or without the
 * microphone service type; the shared id means each call replaces the same notification.
 */
package unnamed;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import app.britetro.talk.TalkService;

public abstract class ForegroundNotifier {
   // dataSync | mediaPlayback | microphone
   public static void startForegroundWithMic(TalkService service, Notification n) {
      service.startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
         | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
   }

   // dataSync | mediaPlayback
   public static void startForegroundPlain(TalkService service, Notification n) {
      service.startForeground(7, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
         | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
   }
}
